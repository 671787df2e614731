/*
 * Holds one action entry read from a JSON object, together with the validation messages collected
 * while reading it. The JSON constructor reads each field with a default. It adds a line to the
 * error text when the action type is not allowed or the params string does not parse. Then
 * validate() adds a line for each id that the action type needs but lacks. isValid() depends on
 * whether that text is still empty. The same fields travel through a Parcel, written and read back
 * in one fixed order.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;

public class SaveUserItemAction implements Parcelable {
	private int actionType;
	private int recordId;
	private int tableId;
	private int actionId;
	private int printOutId;
	private int ico;
	private int index;
	private String caption;
	private JSONObject params;
	private boolean start;

	private String error;

	/**
	 * Builds an error-only entry for an element that could not be read at all; the index is kept
	 * so getError() can point back to that element's position.
	 */
	public SaveUserItemAction(int index, String error) {
		actionType = -1;
		recordId = -1;
		tableId = -1;
		actionId = -1;
		printOutId = -1;
		ico = 0;
		this.index = -1;
		caption = "";
		params = new JSONObject();
		start = false;
		this.error = "";

		this.index = index;
		this.error = error;
	}

	public SaveUserItemAction(int index, JSONObject item) {
		actionType = -1;
		recordId = -1;
		tableId = -1;
		actionId = -1;
		printOutId = -1;
		ico = 0;
		this.index = -1;
		caption = "";
		params = new JSONObject();
		start = false;
		error = "";

		this.index = index;
		// Missing fields fall back to -1 (0 for ico); validate() later treats any id of 0 or below
		// as missing.
		actionType = item.optInt("actionType", -1);
		if (!Utils.in(actionType, Const.SaveUserItemActionType.ALLOWED)) {
			error += "Nieprawidłowy typ akcji (" + actionType + ")\n";
		}
		recordId = item.optInt("recordId", -1);
		tableId = item.optInt("tableId", -1);
		actionId = item.optInt("actionId", -1);
		printOutId = item.optInt("printOutId", -1);
		ico = item.optInt("ico", 0);
		caption = item.optString("caption");
		// params arrives as a string holding JSON, not a nested object; when Utils.isEmpty reports
		// it empty, the empty default object stays in place.
		String json = item.optString("params");
		if (!Utils.isEmpty(json)) {
			try {
				this.params = new JSONObject(json);
			} catch (JSONException e) {
				error += "Nieprawidłowy format parametru 'params': " + e.getMessage().trim() + "\n";
			}
		}
		start = item.optBoolean("start");

		// Runs after every field is set, so its checks see the parsed ids; messages accumulate, so
		// one entry can report several problems at once.
		validate();
	}

	public boolean isValid() {
		return Utils.isEmpty(error);
	}

	/**
	 * Checks the ids each action type needs. For example, type 4 with actionId 5, tableId 3 and
	 * recordId 0 gets one record-id message and becomes invalid. Types not listed in the switch
	 * add nothing here.
	 */
	private void validate() {
		switch (actionType) {
		case 0:
			if (tableId <= 0)
				error += "Nieokreślona tabela\n";
			break;
		case 1:
			if (tableId <= 0)
				error += "Nieokreślona tabela\n";
			if (recordId <= 0)
				error += "Nieokreślony identyfikator rekordu\n";
			break;
		case 2:
			if (tableId <= 0)
				error += "Nieokreślona tabela\n";
			if (recordId <= 0)
				error += "Nieokreślony identyfikator rekordu\n";
			break;
		case 3:
			if (tableId <= 0)
				error += "Nieokreślona tabela\n";
			break;
		case 4:
			if (actionId <= 0)
				error += "Nieokreślona akcja\n";
			if (tableId <= 0)
				error += "Nieokreślona tabela\n";
			if (recordId <= 0)
				error += "Nieokreślony identyfikator rekordu\n";
			break;
		case 5:
			if (recordId <= 0)
				error += "Nieokreślony identyfikator rekordu\n";
			if (printOutId <= 0)
				error += "Nieokreślony wydruk\n";
			break;
		case 6:
			if (recordId <= 0)
				error += "Nieokreślony identyfikator rekordu\n";
			if (printOutId <= 0)
				error += "Nieokreślony wydruk\n";
			break;
		case 7:
			if (recordId <= 0)
				error += "Nieokreślony identyfikator rekordu\n";
			if (printOutId <= 0)
				error += "Nieokreślony wydruk\n";
			break;
		default:
			break;
		}

	}

	public int getActionType() {
		return actionType;
	}

	public int getRecordId() {
		return recordId;
	}

	public int getTableId() {
		return tableId;
	}

	public boolean getStart() {
		return start;
	}

	public int getPrintOutId() {
		return printOutId;
	}

	public int getIco() {
		return ico;
	}

	public String getCaption() {
		// An empty stored caption falls back to text chosen by Action.getEmptyCaption from the
		// table and action type, so callers still get a caption.
		return !Utils.isEmpty(caption) ? caption : Action.getEmptyCaption(tableId, actionType);
	}

	public JSONObject getParams() {
		return params;
	}

	public String getError() {
		// Prefixes the collected messages with the element's index, so index 2 gives a block
		// starting with [2] and combined output from several entries stays traceable.
		return "[" + index + "] Błędy w danych akcji:\n" + error + "\n";
	}

	public int getActionId() {
		return actionId;
	}

	// parcel interface implementation
	public SaveUserItemAction(Parcel in) {
		// Defaults are set before reading, so params keeps its empty object if the parcelled
		// string does not parse.
		actionType = -1;
		recordId = -1;
		tableId = -1;
		actionId = -1;
		printOutId = -1;
		ico = 0;
		index = -1;
		caption = "";
		params = new JSONObject();
		start = false;
		error = "";

		readFromParcel(in);
	}

	public static final Parcelable.Creator<SaveUserItemAction> CREATOR = new Parcelable.Creator<SaveUserItemAction>() {
		public SaveUserItemAction createFromParcel(Parcel in) {
			return new SaveUserItemAction(in);
		}

		public SaveUserItemAction[] newArray(int size) {
			return new SaveUserItemAction[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match readFromParcel field for field; adding or moving a field on
		// only one side shifts every later read.
		dest.writeInt(actionType);
		dest.writeInt(recordId);
		dest.writeInt(tableId);
		dest.writeInt(actionId);
		dest.writeInt(printOutId);
		dest.writeInt(ico);
		dest.writeString(caption);
		dest.writeString(params.toString());
		// The boolean travels as a byte of 1 or 0 and is read back as true only for 1.
		dest.writeByte((byte) (start ? 1 : 0));
		dest.writeInt(index);
		dest.writeString(error);
	}

	private void readFromParcel(Parcel in) {
		actionType = in.readInt();
		recordId = in.readInt();
		tableId = in.readInt();
		actionId = in.readInt();
		printOutId = in.readInt();
		ico = in.readInt();
		caption = in.readString();
		try {
			params = new JSONObject(in.readString());
		} catch (JSONException e) {
		}
		start = (in.readByte() == 1) ? true : false;
		index = in.readInt();
		error = in.readString();
	}
	// parcel interface implementation end

}
