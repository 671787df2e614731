/*
 * One filter condition on a field: the field key, a condition code, a Values list whose first
 * element alone drives the display text, a free-text search, and active and readOnly flags.
 * Instances come from server-style JSON (with placeholder values resolved), from a FilterItem's
 * empty value, from a single Value, or from a Parcel. toJSONObject writes the same keys the JSON
 * constructor reads except displayValue, which the JSON path recomputes from the first value. The
 * parcel methods must keep the same field order.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.FilterValueResolver;

public class FilterValue implements Parcelable {

	private String fieldKey;

	private int condition;

	private Values values;

	private String search;

	private boolean active = false;

	private boolean readOnly = false;

	private String displayValue;

	public FilterValue(Parcel in) {
		readFromParcel(in);
	}

	public FilterValue(String fieldKey, int condition, Value value, String displayValue, boolean active, boolean readOnly) {
		super();
		this.fieldKey = fieldKey;
		this.condition = condition;
		this.values = new Values();
		this.values.add(value);
		this.displayValue = displayValue; 
		this.search = "";
		this.active = active;
		this.readOnly = readOnly;
	}

	/**
	 * Needs both fieldKey and values or throws JSONException; condition defaults to 1 and must be
	 * one of Const.FilterCondition.CONDITION_VAL. setValues must run before
	 * calcFilterDisplayValue, because the display text is derived from the resolved first value.
	 */
	public FilterValue(JSONObject o, FilterValueResolver filterValueResolver) throws JSONException {
		super();
		if (!(o.has("fieldKey") && o.has("values"))) {
			throw new JSONException("Nieprawid\u0142owy format odpowiedzi - niekomplenty element filterValue");
		}
		this.fieldKey = o.getString("fieldKey");
		this.condition = o.optInt("condition", 1);
		if (!Utils.in(this.condition, Const.FilterCondition.CONDITION_VAL))
			throw new JSONException("Nieprawid\u0142owy relacja warunku filtra \"" + fieldKey + "\": " + condition);
		this.setValues(o.getJSONArray("values"), filterValueResolver);
		// optString gives an empty string for a missing key, so search is not null on this path.
		this.search = o.optString("search").trim();
		this.active = o.optBoolean("active", false);
		this.readOnly = o.optBoolean("readOnly", false);
		this.calcFilterDisplayValue(0);
		
	}
	
	/**
	 * Starts inactive and editable with the item's empty value and empty display text, so
	 * FilterValues.getCondition skips it until it is activated.
	 */
	public FilterValue(FilterItem filterItem, int condition) {
		super();
		this.fieldKey = filterItem.getKey();
		this.condition = condition;
		this.values = new Values();
		this.values.add(filterItem.getEmptyValue());
		this.displayValue = filterItem.getEmptyDisplayValue();
		this.search = "";
		this.active = false;
		this.readOnly = false;
	}
	
	public JSONObject toJSONObject() {
		JSONObject result = new JSONObject();
		try {
			result.put("fieldKey", fieldKey);
			result.put("condition", condition);
			result.put("values", values.asJSONArray());
			result.put("search", search);
			result.put("active", active);
			result.put("readOnly", readOnly);
		} catch (JSONException e) {
			Log.logError(this, "B\u0142\u0105d w czasie serializacji FilterValue: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Debug form "[flags] key condition 'first value' (display)", where the flags are A, S, R or
	 * an underscore each; condition must be a valid index into Const.FilterCondition.CONDITION.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("[").
		append(active ? "A" : "_").
		append(Utils.isEmpty(search) ? "_" : "S").
		append(readOnly ? "R" : "_").
		append("]").
		append(" ").
		append(fieldKey).
		append(" ").
		append(Const.FilterCondition.CONDITION[condition]).
		append(" '");
		if (values != null && values.size() > 0 && values.getItem(0) != null)
			s.append(values.getItem(0).asString());
		s.append("'").
		append(" (").
		append(displayValue).
		append(")");		
		return s.toString();
	}
	
	/**
	 * An empty array or a non-string first element is taken as is. A string first element wrapped
	 * in percent signs is a placeholder: the session user id, the active mailbox ids as one nested
	 * array, a date for anything beginning with %DATE, else the resolver. Only the first element
	 * is examined, and a resolved placeholder yields a one-element array in place of the whole
	 * input.
	 */
	private void setValues(JSONArray items, FilterValueResolver filterValueResolver) throws JSONException {
		if (items == null || items.length() == 0 || !(items.get(0) instanceof String)) {
			this.values = new Values(items, null, null, -1, -1);
		} else {
			String value = items.getString(0);
			JSONArray tmp = null;
			if (value.startsWith("%") && value.endsWith("%")) {
				if (value.equalsIgnoreCase("%IDOPERATOR%")) {
					tmp = new JSONArray().put(Utils.getApp().getSession().getUserId());
				}
				if (value.equalsIgnoreCase("%ACTIVEMAILBOX%")) {
					tmp = new JSONArray().put(Utils.intArrayToJSONArray(Utils.getApp().getSession().getActiveMailBoxList()));
				}
				if (value.toUpperCase().startsWith("%DATE")) {
					tmp = new JSONArray().put(Const.Str.FilterValueLiterals.getDate(value));
				}
				// The resolver is consulted only when no built-in placeholder matched, and its
				// result becomes the single value.
				if (tmp == null && filterValueResolver != null) {
					Object val = filterValueResolver.resolve(value);
					tmp = new JSONArray().put(val);
				}
			}
			// No placeholder or no match keeps the original array.
			if (tmp == null) {
				tmp = items;
			}
			this.values = new Values(tmp, null, null, -1, -1);
		}
	}
	
	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public int getCondition() {
		return condition;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}

	public Values getValues() {
		return values;
	}

	public void setValues(Values values) {
		this.values = values;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Requires a non-null values list; an empty list first gets a new Value so that item 0 exists,
	 * then item 0 is set and the display text recomputed. JSON errors surface as RuntimeException.
	 */
	public void setValue(Object o, int valueType) {
		if (values == null) {
			throw new RuntimeException("Brak pola wartosci w obiekcie FilterValue");
		}
		if (values.size() == 0) {
			try {
				values.add(new Value(o, valueType));
			} catch (JSONException e) {
				throw new RuntimeException("B\u0142\u0105d w czasie ustawiania warto\u015bci w obiekcie FilterValue", e);
			}
		}
		try {
			this.values.getItem(0).setValue(o, valueType);
		} catch (JSONException e) {
			throw new RuntimeException("B\u0142\u0105d w czasie ustawiania warto\u015bci w obiekcie FilterValue");
		}
		this.calcFilterDisplayValue(valueType);
	}
	
	/**
	 * The type checks are independent ifs, so a later matching test overwrites an earlier one. A
	 * double is formatted to width 10 with two decimals in the default locale, e.g. 3.5 gives "
	 * 3.50"; a long is read as epoch milliseconds and shown as yyyy.MM.dd. An integer gets an
	 * empty text, which is what FilterValues.getUnresolvedValues looks for to request a dictionary
	 * name. An empty list leaves displayValue unchanged.
	 */
	private void calcFilterDisplayValue(int valueType) {
		if (values.size() != 0) {
			if (values.getItem(0).isNull())
				displayValue = "";
			if (values.getItem(0).isBoolean())
				displayValue = values.getItem(0).asBoolean() ? "tak" : "nie";
			if (values.getItem(0).isString())
				displayValue = values.getItem(0).asString();
			if (values.getItem(0).isDouble())
				displayValue = String.format("%10.2f", values.getItem(0).asDouble());
			if (values.getItem(0).isLong())
				displayValue = Utils.formatDateTime(new Date(values.getItem(0).asLong()), "yyyy.MM.dd");
			if (values.getItem(0).isInteger())
				displayValue = "";
		}
	}

	public boolean getReadOnly() {
		return readOnly;
	}

	/**
	 * Null when there are no values, so callers must check before reading the Value.
	 */
	public Value getValue() {
		return this.values != null && this.values.size() != 0 ? this.values
				.getItem(0) : null;
	}

	public static final Parcelable.Creator<FilterValue> CREATOR = new Parcelable.Creator<FilterValue>() {
		public FilterValue createFromParcel(Parcel in) {
			return new FilterValue(in);
		}

		public FilterValue[] newArray(int size) {
			return new FilterValue[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans travel as single bytes; readFromParcel reads the fields in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fieldKey);
		dest.writeInt(condition);
		dest.writeParcelable(values, flags);
		dest.writeString(search);
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeString(displayValue);
		dest.writeByte((byte) (readOnly ? 1 : 0));
	}

	private void readFromParcel(Parcel in) {
		this.fieldKey = in.readString();
		this.condition = in.readInt();
		this.values = in.readParcelable(Values.class.getClassLoader());
		this.search = in.readString();
		this.active = in.readByte() == 1;
		this.displayValue = in.readString();
		this.readOnly = in.readByte() == 1;
	}

	/**
	 * Never returns null, so callers can use Utils.isEmpty or concatenate without a check.
	 */
	public String getDisplayValue() {
		return displayValue == null ? "" : displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}


	public boolean setReadOnly() {
		return readOnly;
	}

	
}
