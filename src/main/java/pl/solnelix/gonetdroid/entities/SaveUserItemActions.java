/*
 * Turns a JSON array of actions into one SaveUserItemAction per element, keeping invalid entries
 * next to valid ones so positions match the array. Callers can count valid entries, gather the
 * error text of invalid ones, or take a new container holding only the valid entries. The whole
 * list can also be sent through a Parcel.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveUserItemActions implements Parcelable {
	private ArrayList<SaveUserItemAction> items;

	public SaveUserItemActions() {
		items = new ArrayList<SaveUserItemAction>();
	}

	public SaveUserItemActions(JSONArray actions) {
		items = new ArrayList<SaveUserItemAction>();
		if (actions != null) {
			int c = actions.length();
			for (int i = 0; i < c; i++) {
				JSONObject item;
				try {
					item = actions.getJSONObject(i);
					// An element that is not a JSON object still yields a placeholder entry with
					// the same index, so getActionCount() equals the array length.
					items.add(new SaveUserItemAction(i, item));
				} catch (JSONException e) {
					items.add(new SaveUserItemAction(i, "Nieprawidłowy element w tablicy 'actions'!"));
				}
			}
		}
	}

	public int getValidActionCount() {
		int count = 0;
		if (items != null) {
			for (SaveUserItemAction item : items) {
				if (item.isValid()) {
					count += 1;
				}
			}
		}
		return count;
	}

	public int getActionCount() {
		return items == null ? 0 : items.size();
	}

	public String getActionErrors() {
		if (items != null) {
			StringBuilder sb = new StringBuilder();
			for (SaveUserItemAction item : items) {
				if (!item.isValid()) {
					sb.append(item.getError());
				}
			}
			return sb.toString();
		} else
			return "";
	}

	/**
	 * Returns null rather than an empty container when nothing is valid; otherwise the new
	 * container holds the same entry objects, not copies.
	 */
	public SaveUserItemActions getValidActions() {
		if (getValidActionCount() == 0) {
			return null;
		} else {
			SaveUserItemActions result = new SaveUserItemActions();
			for (SaveUserItemAction item : items) {
				if (item.isValid()) {
					result.getItems().add(item);
				}
			}
			return result;
		}
	}

	public ArrayList<SaveUserItemAction> getItems() {
		return items;
	}

	/**
	 * Captions include invalid entries too, so position i matches getItems().get(i).
	 */
	public String[] getCaptions() {
		String[] result = new String[getActionCount()];
		for (int i = 0; i < getActionCount(); i++) {
			result[i] = getItems().get(i).getCaption();
		}
		return result;
	}

	// parcel interface implementation
	public SaveUserItemActions(Parcel in) {
		// this() must run first because readFromParcel appends into the list it creates.
		this();
		readFromParcel(in);
	}

	public static final Parcelable.Creator<SaveUserItemActions> CREATOR = new Parcelable.Creator<SaveUserItemActions>() {
		public SaveUserItemActions createFromParcel(Parcel in) {
			return new SaveUserItemActions(in);
		}

		public SaveUserItemActions[] newArray(int size) {
			return new SaveUserItemActions[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each entry goes through its own writeToParcel, and readList rebuilds entries using that
		// class's loader.
		dest.writeList(items);
	}

	private void readFromParcel(Parcel in) {
		in.readList(items, SaveUserItemAction.class.getClassLoader());
	}
	// parcel implementation end
}
