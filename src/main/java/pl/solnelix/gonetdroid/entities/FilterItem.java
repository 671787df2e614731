package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;

/**
 * Describes one filterable field. fieldType selects the condition sets and the default values.
 */
public class FilterItem implements Parcelable {

	private String key;
	private int fieldType;
	private String caption;
	private String dictionary;
	private int tableId;
	private boolean extra;
	private String hint;

	/**
	 * Must map the same types as getConditionStringValues so the value and label arrays line up.
	 * Type 2 needs a non-null dictionary here, and a non-empty one selects the lookup set.
	 */
	public int[] getConditionValues(){
		switch (fieldType) {
			case 3: {
				return Const.FilterCondition.CONDITION_BOOLEAN_VAL;
			}
			case 1:
			case 11: {
				return Const.FilterCondition.CONDITION_STRING_VAL;
			}
			case 2: {
				return getDictionary().equals("") ? Const.FilterCondition.CONDITION_INTEGER_VAL : Const.FilterCondition.CONDITION_INTEGER_LOOKUP_VAL;
			}
			case 4: {
				return Const.FilterCondition.CONDITION_FLOAT_VAL;
			}
			case 6:
			case 7:
			case 8: {
				return Const.FilterCondition.CONDITION_DATE_VAL;
			}
			case 10:
			case 13: {
				return Const.FilterCondition.CONDITION_MEMO_VAL;
			}
			default: {
				return Const.FilterCondition.CONDITION_VAL;
			}
		}
	}
	
	/**
	 * Labels matching getConditionValues type for type.
	 */
	public String[] getConditionStringValues(){
		switch (fieldType) {
			case 3: {
				return Const.FilterCondition.CONDITION_BOOLEAN;
			}
			case 1:
			case 11: {
				return Const.FilterCondition.CONDITION_STRING;
			}
			case 2: {
				return getDictionary().equals("") ? Const.FilterCondition.CONDITION_INTEGER : Const.FilterCondition.CONDITION_INTEGER_LOOKUP;
			}
			case 4: {
				return Const.FilterCondition.CONDITION_FLOAT;
			}
			case 6:
			case 7:
			case 8: {
				return Const.FilterCondition.CONDITION_DATE;
			}
			case 10:
			case 13: {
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
	
	@Override public String toString(){
		return this.caption;
	}
	
	/**
	 * Types 1, 2, 4, 5 and 9–14 get a null value. Type 3 gets true, type 6 the current date, and
	 * types 7 and 8 the current timestamp. Other types throw. A JSONException from Value is
	 * rethrown unchecked.
	 */
	public Value getEmptyValue() {
		try {
			switch (fieldType) {
				case 1:
				case 2:
				case 4:
				case 5:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14: {
					return new Value(null, fieldType);
				}
				case 3: {
					return new Value(Boolean.valueOf(true), fieldType);
				}
				case 6: {
					return new Value(Long.valueOf(Utils.currentDate()), fieldType);
				}
				case 7:
				case 8: {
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
	 * Display text matching getEmptyValue: type 3 shows "tak" for true, and type 2 shows "0" only
	 * without a dictionary. Dates use "yyyy.MM.dd", times use "HH:mm", and type 8 uses both.
	 */
	public String getEmptyDisplayValue(){
		switch (fieldType) {
			case 1:
			case 10:
			case 11:
			case 13:
			case 9:
			case 12:
			case 14: {
				return "";
			}
			case 2: {
				return Utils.isEmpty(dictionary) ? "0" : "";
			}
			case 3: {
				return "tak";
			}
			case 4:
			case 5: {
				return "0.0";
			}
			case 6: {
				return Utils.formatDateTime(new Date(),"yyyy.MM.dd");
			}
			case 7: {
				return Utils.formatDateTime(new Date(),"HH:mm");
			}
			case 8: {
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

	/**
	 * Order must match readFromParcel. extra travels as one byte.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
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
