/*
 * Describes one field that can be filtered: its key, value type, caption, optional dictionary,
 * table id, extra flag and hint. The value type selects a list of condition codes and a list of
 * condition labels from Const.FilterCondition through identical branches, a default Value, and the
 * default text to display. INTEGER fields switch to lookup conditions when a dictionary is set.
 * The object travels between components as a Parcelable whose write and read orders mirror each
 * other.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;

public class FilterItem implements Parcelable {

	private String key;
	private int fieldType;
	private String caption;
	private String dictionary;
	private int tableId;
	private boolean extra;
	private String hint;

	/**
	 * For INTEGER the dictionary must not be null, because equals is called on it; an empty
	 * dictionary selects the plain integer conditions. Types without a case, CURRENCY among them,
	 * fall to the default list.
	 */
	public int[] getConditionValues(){
		switch (fieldType) {
			case Const.ValueTypes.BOOLEAN: {
				return Const.FilterCondition.CONDITION_BOOLEAN_VAL;
			}
			case Const.ValueTypes.STRING:
			case Const.ValueTypes.WIDESTRING: {
				return Const.FilterCondition.CONDITION_STRING_VAL;
			}
			case Const.ValueTypes.INTEGER: {
				return getDictionary().equals("") ? Const.FilterCondition.CONDITION_INTEGER_VAL : Const.FilterCondition.CONDITION_INTEGER_LOOKUP_VAL;
			}
			case Const.ValueTypes.DOUBLE: {
				return Const.FilterCondition.CONDITION_FLOAT_VAL;
			}
			case Const.ValueTypes.DATE:
			case Const.ValueTypes.TIME:
			case Const.ValueTypes.DATETIME: {
				return Const.FilterCondition.CONDITION_DATE_VAL;
			}
			case Const.ValueTypes.MEMO:
			case Const.ValueTypes.WIDEMEMO: {
				return Const.FilterCondition.CONDITION_MEMO_VAL;
			}
			default: {
				return Const.FilterCondition.CONDITION_VAL;
			}
		}
	}
	
	/**
	 * Uses the same branches as getConditionValues, so for any field type both methods pick arrays
	 * from the same condition group.
	 */
	public String[] getConditionStringValues(){
		switch (fieldType) {
			case Const.ValueTypes.BOOLEAN: {
				return Const.FilterCondition.CONDITION_BOOLEAN;
			}
			case Const.ValueTypes.STRING:
			case Const.ValueTypes.WIDESTRING: {
				return Const.FilterCondition.CONDITION_STRING;
			}
			case Const.ValueTypes.INTEGER: {
				return getDictionary().equals("") ? Const.FilterCondition.CONDITION_INTEGER : Const.FilterCondition.CONDITION_INTEGER_LOOKUP;
			}
			case Const.ValueTypes.DOUBLE: {
				return Const.FilterCondition.CONDITION_FLOAT;
			}
			case Const.ValueTypes.DATE:
			case Const.ValueTypes.TIME:
			case Const.ValueTypes.DATETIME: {
				return Const.FilterCondition.CONDITION_DATE;
			}
			case Const.ValueTypes.MEMO:
			case Const.ValueTypes.WIDEMEMO: {
				return Const.FilterCondition.CONDITION_MEMO;
			}
			default: {
				return Const.FilterCondition.CONDITION;
			}
		}
	}

	public String getDictionary(){
		return dictionary;
	}

	public int getTableId(){
		return tableId;
	}

	public boolean getExtra(){
		return extra;
	}

	public void setExtra(boolean extra){
		this.extra = extra;
	}

	public String getHint(){
		return hint;
	}

	public void setHint(String hint){
		this.hint = hint;
	}

	public String getKey() {
		return key;
	}

	public int getFieldType() {
		return fieldType;
	}

	public FilterItem(String key, int fieldType, String caption, String dictionary, int tableId, boolean extra, String hint) {
		this.key = key;
		this.fieldType = fieldType;
		this.caption = caption;
		this.dictionary = dictionary;
		this.tableId = tableId;
		this.extra = extra;
		this.hint = hint;
	}
	
	/**
	 * Returns the caption, so anything that renders this item through toString shows the caption.
	 */
	@Override public String toString(){
		return this.caption;
	}
	
	/**
	 * Returns a null payload for text, numeric, blob and array types, true for BOOLEAN, the
	 * current date for DATE, and the current timestamp for TIME and DATETIME. Any other type
	 * throws, and a JSONException from Value is rethrown as a RuntimeException.
	 */
	public Value getEmptyValue() {
		try {
			switch (fieldType) {
				case Const.ValueTypes.STRING:
				case Const.ValueTypes.INTEGER:
				case Const.ValueTypes.DOUBLE:
				case Const.ValueTypes.CURRENCY:
				case Const.ValueTypes.BLOB:
				case Const.ValueTypes.MEMO:
				case Const.ValueTypes.WIDESTRING:
				case Const.ValueTypes.INTEGERARRAY:
				case Const.ValueTypes.WIDEMEMO:
				case Const.ValueTypes.STRINGARRAY: {
					return new Value(null, fieldType);
				}
				case Const.ValueTypes.BOOLEAN: {
					return new Value(Boolean.valueOf(true), fieldType);
				}
				case Const.ValueTypes.DATE: {
					return new Value(Long.valueOf(Utils.currentDate()), fieldType);
				}
				case Const.ValueTypes.TIME:
				case Const.ValueTypes.DATETIME: {
					return new Value(Long.valueOf(Utils.currentTimestamp()), fieldType);
				}
				default: {
					throw new RuntimeException("Brak możliwości pobrania pustej wartości");
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException("Błąd w czasie ustawiania pustej wartości");
		}
	}

	/**
	 * Covers the same types as getEmptyValue, but DOUBLE and CURRENCY show "0.0" while their Value
	 * is null. INTEGER shows "0" only when there is no dictionary. Date and time types format the
	 * current moment with the patterns "yyyy.MM.dd", "HH:mm" or "yyyy.MM.dd HH:mm".
	 */
	public String getEmptyDisplayValue(){
		switch (fieldType) {
			case Const.ValueTypes.STRING:
			case Const.ValueTypes.MEMO:
			case Const.ValueTypes.WIDESTRING:
			case Const.ValueTypes.WIDEMEMO:
			case Const.ValueTypes.BLOB:
			case Const.ValueTypes.INTEGERARRAY:
			case Const.ValueTypes.STRINGARRAY: {
				return "";
			}
			case Const.ValueTypes.INTEGER: {
				return Utils.isEmpty(dictionary) ? "0" : "";
			}
			case Const.ValueTypes.BOOLEAN: {
				return "tak";
			}
			case Const.ValueTypes.DOUBLE:
			case Const.ValueTypes.CURRENCY: {
				return "0.0";
			}
			case Const.ValueTypes.DATE: {
				return Utils.formatDateTime(new Date(),"yyyy.MM.dd");
			}
			case Const.ValueTypes.TIME: {
				return Utils.formatDateTime(new Date(),"HH:mm");
			}
			case Const.ValueTypes.DATETIME: {
				return Utils.formatDateTime(new Date(),"yyyy.MM.dd HH:mm");
			}
			default: {
				throw new RuntimeException("Brak możliwości ustalenia domyślnie wyświetlanej wartości");
			}
		}
	}
	
	// parcellable stuff
	
	public static final Parcelable.Creator<FilterItem> CREATOR = new Parcelable.Creator<FilterItem>() {
		public FilterItem createFromParcel(Parcel in) {
			return new FilterItem(in);
		}

		public FilterItem[] newArray(int size) {
			return new FilterItem[size];
		}
	};

	public FilterItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// extra is written as a byte, 1 or 0, and readFromParcel treats only 1 as true.
		dest.writeString(key);
		dest.writeInt(fieldType);
		dest.writeString(caption);
		dest.writeString(dictionary);
		dest.writeInt(tableId);
		dest.writeByte((byte) (extra ? 1 : 0));
		dest.writeString(hint);
	}

	private void readFromParcel(Parcel in) {
		key = in.readString();
		fieldType = in.readInt();
		caption = in.readString();
		dictionary = in.readString();
		tableId = in.readInt();
		extra = in.readByte() == 1;
		hint = in.readString();
	}

	public String getCaption(){
		return caption;
	}
}
