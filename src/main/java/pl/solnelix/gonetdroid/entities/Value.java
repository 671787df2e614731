/*
 * Wraps a single column value received as JSON and normalizes it into one Java form: String,
 * Integer, Long, Double, Boolean, byte[] or ArrayList. setValue converts incoming data according
 * to a numeric type code from Const.ValueTypes, decoding Base64 for blob and memo types, and
 * substitutes a per-type placeholder for null input through setEmptyValue. The as* accessors first
 * install a placeholder when the held object is null and then cast, so reading can change state.
 * getText, getJSONObject and getJSONObjectStream turn the stored object back into display text or
 * outbound data, and the object travels between Android components as a Parcelable carrying only
 * the wrapped value.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;

/**
 * Klasa reprezentująca wartość kolumny.
 */
public class Value implements Parcelable, Cloneable {
	/**
	 * The only state; its runtime class is what every is* check and as* cast inspects, and it
	 * stays null until a setter or an as* accessor fills it.
	 */
	private Object value;
	/**
	 * Konstruktor ustawiający podana wartość
	 * 
	 * @param value
	 *            Wartość
	 * @param valueType
	 *            Typ wartości
	 * @throws JSONException 
	 */
	public Value(Object value, int valueType) throws JSONException {
		// Delegates to setValue, so null or JSONObject.NULL yields the type's placeholder, while
		// an unsupported class raises RuntimeException rather than the declared JSONException.
		setValue(value, valueType);
	}

	/**
	 * Statyczny konstruktor przekazujący na wejściu wartość
	 * 
	 * @param value
	 *            Wartość
	 * @param valueType
	 *            Typ wartości
	 * @return Nowy obiekt Value lub null w razie błędu
	 */
	public static Value getValue(Object value, int valueType) {
		// Any exception from the constructor, including the RuntimeException for an unsupported
		// class, is swallowed, so callers must check the result for null.
		Value v = null;
		try {
			v = new Value(value, valueType);
		} catch (Exception e) {
		}

		return v;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Copies by runtime class: boxed numbers and booleans are re-boxed, byte[] gets an element
		// copy, and ArrayList a shallow copy whose elements are shared; a null value or any other
		// class leaves the copy's value null.
		Value v = new Value();
		if (value != null) {
			if (value instanceof String) {
				v.value = new String((String) value);
			} else if (value instanceof Long) {
				v.value = ((Long) value).longValue();
			} else if (value instanceof Double) {
				v.value = ((Double) value).doubleValue();
			} else if (value instanceof Integer) {
				v.value = ((Integer) value).intValue();
			} else if (value instanceof Boolean) {
				v.value = ((Boolean) value).booleanValue();
			} else if (value instanceof byte[]) {
				v.value = ((byte[]) value).clone();
			} else if (value instanceof ArrayList) {
				v.value = ((ArrayList) value).clone();
			}
		}

		return v;
	}

	/**
	 * Ustawienie wartości
	 * 
	 * @param value
	 *            Wartość
	 * @param valueType
	 *            Typ wartości
	 * @throws JSONException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setValue(Object value, int valueType) throws JSONException {
		// JSONObject.NULL, which org.json returns for JSON null entries, is handled like a Java
		// null and becomes the placeholder for valueType.
		if (value == null || value.equals(JSONObject.NULL)) {
			setEmptyValue(valueType);
		} else {
			Class c = value.getClass();
			// Exact class comparison rejects subclasses of the listed types, except ArrayList,
			// which is matched with instanceof so its subclasses pass too.
			if (c == Integer.class || c == String.class || c == Long.class || c == Double.class || c == Boolean.class || c == byte[].class || value instanceof ArrayList) {
				switch (valueType) {
				case Const.ValueTypes.STRING:
				case Const.ValueTypes.WIDESTRING:
					if (value instanceof byte[]) {
						// Raw bytes become text using the platform default charset here, whereas
						// the memo branch decodes Base64 text explicitly as UTF-8.
						this.value = new String((byte[]) value);
					} else
						this.value = value;
					break;
				case Const.ValueTypes.BOOLEAN:
					// Only the Integer 1 maps to true; any other integer, e.g. 0 or 2, becomes
					// false, and strings are stored unchanged without parsing.
					if (value instanceof Integer) {
						if ((Integer) value == 1)
							this.value = true;
						else
							this.value = false;
					} else
						this.value = value;
					break;
				case Const.ValueTypes.BLOB:
					// tablica bajtów przesyłana jako Base64
					if (value instanceof String) {
						// Base64.decode throws IllegalArgumentException on malformed input, and
						// that exception propagates out of setValue.
						this.value = Base64.decode((String) value, Base64.DEFAULT);
					} else
						this.value = value;
					break;
				case Const.ValueTypes.MEMO:
				case Const.ValueTypes.WIDEMEMO:
					// tekst przesyłany jako Base64
					if (value instanceof String) {
						try {
							// The Base64 text is decoded to bytes and read as UTF-8, e.g. the
							// Base64 of the bytes of "abc" yields "abc"; the catch exists because
							// this String constructor declares a checked exception.
							this.value = new String(Base64.decode((String) value, Base64.DEFAULT), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							this.value = null;
						}
					} else if (value instanceof byte[]) {
						this.value = new String((byte[]) value);
					} else
						this.value = value;
					break;
				default:
					// Numeric and date types keep the incoming object as is, so a date may be
					// stored as Integer or Long and a double as Integer; the as* accessors cope by
					// casting through Number.
					this.value = value;
					break;
				}
			} else {
				// value cannot be null at this point, because null was handled by the first
				// branch.
				throw new RuntimeException("Nieprawidłowa wartość (" + (value == null ? "null" : value.getClass().toString()) + ") oczekiwano Integer, String, Long, Double, Boolean, byte[], ArrayList<Integer>, ArrayList<String>");
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends only on the wrapped object, matching equals, which also compares only
		// that object.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a Value subclass is never equal to a plain Value.
		if (getClass() != obj.getClass())
			return false;
		Value other = (Value) obj;
		// Delegates to the wrapped object's equals, so Integer 1 and Long 1 differ, and byte
		// arrays compare by reference.
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	/**
	 * Ustawiene pustej wartości
	 * 
	 * @param valueType
	 *            Typ wartości
	 */
	public void setEmptyValue(int valueType) {
		// UNKNOWN clears the value to null, and codes not listed here leave the current value
		// untouched; INTEGER uses -1 rather than 0 as its empty marker, which isEmpty(int) checks
		// for.
		switch (valueType) {
		case Const.ValueTypes.UNKNOWN:
			value = null;
			break;
		case Const.ValueTypes.STRING:
		case Const.ValueTypes.MEMO:
		case Const.ValueTypes.WIDESTRING:
		case Const.ValueTypes.WIDEMEMO:
			value = "";
			break;
		case Const.ValueTypes.INTEGER:
			value = -1;
			break;
		case Const.ValueTypes.BOOLEAN:
			value = false;
			break;
		case Const.ValueTypes.DOUBLE:
		case Const.ValueTypes.CURRENCY:
			// This is stored as a Double, so asDouble reads it and isDouble() is true for it.
			value = 0.0;
			break;
		case Const.ValueTypes.DATE:
			// DATE, TIME and DATETIME share one fixed millisecond placeholder; because it lies
			// below the -2209075200000 cutoff used by getText and isEmpty(int), it renders as
			// empty text and counts as empty.
			value = -2209165200000l;
			break;
		case Const.ValueTypes.TIME:
		case Const.ValueTypes.DATETIME:
			value = -2209165200000l;
			break;
		case Const.ValueTypes.BLOB:
			value = new byte[0];
			break;
		case Const.ValueTypes.INTEGERARRAY:
			// Each call creates a new list, and asIntegerArray or asStringArray return it
			// uncopied, so a caller that adds to the returned list fills this Value's own storage.
			value = new ArrayList<Integer>();
			break;
		case Const.ValueTypes.STRINGARRAY:
			value = new ArrayList<String>();
			break;
		default:
			break;
		}
	}

	/**
	 * Czy wartość jest pusta (null)?
	 * 
	 * @return tak/nie
	 */
	public boolean isNull() {
		return value == null;
	}

	/**
	 * Czy wartość jest tablicą liczby całkowitej?
	 * 
	 * @return tak/nie
	 */
	public boolean isIntegerArray() {
		// An empty list counts as both an integer array and a string array, and only the first
		// element's class is tested, e.g. a list holding 1 then "a" passes as an integer array.
		return !isNull() && value instanceof ArrayList && (((ArrayList<?>) value).isEmpty() || ((ArrayList<?>) value).get(0) instanceof Integer);
	}

	/**
	 * Czy wartość jest tablicą znaków tekstowych?
	 * 
	 * @return tak/nie
	 */
	public boolean isStringArray() {
		// Same first-element rule as isIntegerArray, so an empty list is true here as well.
		return !isNull() && value instanceof ArrayList && (((ArrayList<?>) value).isEmpty() || ((ArrayList<?>) value).get(0) instanceof String);
	}

	/**
	 * Czy wartość jest tekstem?
	 * 
	 * @return tak/nie
	 */
	public boolean isString() {
		return !isNull() && value instanceof String;
	}

	/**
	 * Czy wartość jest tablicą bajtów
	 * 
	 * @return tak/nie
	 */
	public boolean isBlob() {
		return !isNull() && value instanceof byte[];
	}

	/**
	 * Czy wartość jest liczbą całkowitą?
	 * 
	 * @return tak/nie
	 */
	public boolean isInteger() {
		return !isNull() && value instanceof Integer;
	}

	/**
	 * Czy wartość jest dużą liczbą całkowitą?
	 * 
	 * @return tak/nie
	 */
	public boolean isLong() {
		return !isNull() && value instanceof Long;
	}

	/**
	 * Czy wartość jest liczbą zmiennoprzecinkową?
	 * 
	 * @return tak/nie
	 */
	public boolean isDouble() {
		return !isNull() && value instanceof Double;
	}

	/**
	 * Czy wartość jest wartością logiczną?
	 * 
	 * @return tak/nie
	 */
	public boolean isBoolean() {
		return !isNull() && value instanceof Boolean;
	}

	/**
	 * Czy wartość jest liczbowa?
	 * 
	 * @return tak/nie
	 */
	public boolean isNumber() {
		// True for Integer, Long and Double alike, since all extend Number.
		return !isNull() && value instanceof Number;
	}

	public boolean isValueType(int type) throws JSONException {
		boolean v = false;
		// A null value or the UNKNOWN type matches any check and returns true; otherwise the held
		// class is compared with the classes the type allows.
		if (!(value == null || type == Const.ValueTypes.UNKNOWN)) {
			switch (type) {
			case Const.ValueTypes.STRING:
			case Const.ValueTypes.MEMO:
			case Const.ValueTypes.WIDESTRING:
			case Const.ValueTypes.WIDEMEMO:
				v = isString();
				break;
			case Const.ValueTypes.INTEGER:
				v = isInteger();
				break;
			case Const.ValueTypes.BOOLEAN:
				v = isBoolean();
				break;
			case Const.ValueTypes.DOUBLE:
			case Const.ValueTypes.CURRENCY:
				// Integers are accepted for floating types because setValue stores incoming
				// numbers unchanged and asDouble widens them.
				v = isDouble() || isInteger();
				break;
			case Const.ValueTypes.DATE:
			case Const.ValueTypes.TIME:
			case Const.ValueTypes.DATETIME:
				// Dates are read through asLong as milliseconds, and small values parsed from JSON
				// can arrive as Integer instead of Long.
				v = isLong() || isInteger();
				break;
			case Const.ValueTypes.BLOB:
				v = isBlob();
				break;
			case Const.ValueTypes.INTEGERARRAY:
				v = isIntegerArray();
				break;
			case Const.ValueTypes.STRINGARRAY:
				v = isStringArray();
				break;
			default:
				// Unrecognized type codes throw instead of returning false.
				throw new JSONException("Nieobsługiwany typ: " + type);
			}
		} else
			v = true;
		return v;
	}

	/**
	 * Returns empty text when either the value or the item is null; floating and currency columns
	 * use the item's subtype and format instead of the fixed patterns of getText(int), and every
	 * other type defers to it.
	 */
	public String getText(MetadataItem item) {
		String result = "";

		if (value != null && item != null) {
			if (item.getType() == Const.ValueTypes.UNKNOWN)
				result = asString();
			else {
				if (item.getType() == Const.ValueTypes.DOUBLE || item.getType() == Const.ValueTypes.CURRENCY) {
					// współrzędne geograficzne wyświetlane z sześcioma miejscami po przecinku
					if (Utils.in(item.getSubType(), new int[] { 17, 16 })) {
						result = Utils.formatFloat(asDouble(), "0.000000");
					} else {
						// A blank item format falls back to the pattern 0.00.
						if (Utils.isEmpty(item.getFormat()))
							result = Utils.formatFloat(asDouble(), "0.00");
						else
							result = Utils.formatFloat(asDouble(), item.getFormat());
					}
				} else
					result = getText(item.getType());
			}
		}

		return result;
	}

	/**
	 * Zwraca tekstową reprezentację wartości
	 * 
	 * @param type
	 *            Typ
	 * @return Tekstowa reprezentacja wartości
	 */
	public String getText(int type) {
		// Null gives empty text, booleans become tak or nie, date types format the millisecond
		// value through Utils.formatDateTime, and array types join their elements with single
		// spaces.
		String t;

		if (value == null) {
			t = "";
		} else if (type == Const.ValueTypes.UNKNOWN) {
			t = asString();
		} else {
			switch (type) {
			case Const.ValueTypes.STRING:
			case Const.ValueTypes.MEMO:
			case Const.ValueTypes.WIDESTRING:
			case Const.ValueTypes.WIDEMEMO:
				t = asString();
				break;
			case Const.ValueTypes.INTEGER:
				t = asInteger() + "";
				break;
			case Const.ValueTypes.BOOLEAN:
				t = asBoolean() ? "tak" : "nie";
				break;
			case Const.ValueTypes.DOUBLE:
				t = Utils.formatFloat(asDouble(), "0.00");
				break;
			case Const.ValueTypes.CURRENCY:
				// Currency uses a grouped pattern with the zł suffix, while plain doubles use two
				// decimals without grouping.
				t = Utils.formatFloat(asDouble(), "#,###,##0.00 zł");
				break;
			case Const.ValueTypes.DATETIME:
				// Zero and anything at or below the cutoff show as empty, which hides the
				// placeholder setEmptyValue stores for date types.
				if (asLong() > -2209075200000l && asLong() != 0)
				{
					Date dt = new Date(asLong());
					// Both 00:00 and 23:59 are treated as date-only and print without the time
					// part; Date.getHours and getMinutes read the instant in the device's default
					// time zone.
					if (dt.getHours() == 0 && dt.getMinutes() == 0 || (dt.getHours() == 23 && dt.getMinutes() == 59) )
						t = Utils.formatDateTime(dt, "yyyy.MM.dd");
					else 
						t = Utils.formatDateTime(dt, "yyyy.MM.dd HH:mm");
				}
				else
					t = "";
				break;
			case Const.ValueTypes.DATE:
				if (asLong() > -2209075200000l && asLong() != 0)
					t = Utils.formatDateTime(new Date(asLong()), "yyyy.MM.dd");
				else
					t = "";
				break;
			case Const.ValueTypes.TIME:
				if (asLong() > -2209075200000l && asLong() != 0)
				{
					t = Utils.formatDateTime(new Date(asLong()), "HH:mm");
				}
				else
					t = "";
				break;
			case Const.ValueTypes.INTEGERARRAY: {
				StringBuilder sb = new StringBuilder();
				ArrayList<Integer> tmp = asIntegerArray();
				for (Integer i : tmp)
					sb.append(i.toString() + " ");
				// trim drops the space appended after the last element, e.g. a list of 1 and 2
				// gives "1 2".
				t = sb.toString().trim();
				break;
			}
			case Const.ValueTypes.STRINGARRAY: {
				StringBuilder sb = new StringBuilder();
				ArrayList<String> tmp = asStringArray();
				for (String s : tmp)
					sb.append(s.toString() + " ");
				// A string that itself contains spaces cannot be told apart from separate elements
				// in the joined text.
				t = sb.toString().trim();
				break;
			}
			default:
				t = "";
				break;
			}
		}
		return t;
	}

	/**
	 * Zwraca tekst
	 * 
	 * @return Tekst
	 */
	public String asString() {
		// A null value is first replaced through setEmptyValue, so reading mutates the object; a
		// non-string value falls back to its own toString, e.g. Integer 5 gives "5".
		if (isNull())
			setEmptyValue(1);
		return isString() ? (String) value : value.toString();
	}

	/**
	 * Zwraca tekstową reprezentację wartości
	 * 
	 * @return Tekstowa reprezentacja wartości
	 * @see #getText(int)
	 */
	public String toString() {
		// Testing for null first means printing a null Value does not trigger the placeholder
		// mutation that asString performs.
		return isNull() ? "null" : asString();
	}

	/**
	 * Zwraca tablicę z wartościami typu liczba całkowita
	 * 
	 * @return Tablica z wartościami typu liczba całkowita
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Integer> asIntegerArray() {
		// Same lazy-fill pattern as the other as* accessors; the stored list is returned directly,
		// so changes to it change this Value.
		if (isNull())
			setEmptyValue(12);
		return (ArrayList<Integer>) value;
	}

	/**
	 * Zwraca tablicę z wartościami typu znaki tekstowe
	 * 
	 * @return Tablica z wartościami typu znaki tekstowe
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> asStringArray() {
		if (isNull())
			setEmptyValue(14);
		return (ArrayList<String>) value;
	}

	/**
	 * Zwraca prawda/fałsz
	 * 
	 * @return Wartość logiczna
	 */
	@Deprecated
	public boolean asBoolean() {
		if (isNull())
			setEmptyValue(3);
		// Integer storage is accepted as well as Boolean, with only 1 meaning true, mirroring the
		// conversion in setValue.
		if (value instanceof Integer) {
			return asInteger() == 1 ? true : false;
		}
		return (boolean) (Boolean) value;
	}

	/**
	 * Zwraca liczbę całkowitą
	 * 
	 * @return Liczba całkowita
	 */
	public int asInteger() {
		if (isNull())
			setEmptyValue(2);
		// Casting through Number lets Long and Double be read as int, truncating fractions and
		// narrowing large longs, e.g. 3.9 reads as 3.
		return ((Number) value).intValue();
	}

	/**
	 * Zwraca datę i czas
	 * 
	 * @return Liczba całkowita
	 */
	public long asLong() {
		if (isNull())
			setEmptyValue(8);
		// Any Number is accepted, so an Integer parsed from JSON reads back as the same long.
		return ((Number) value).longValue();
	}

	/**
	 * Zwraca liczbę zmiennoprzecinkową
	 * 
	 * @return Liczba zmiennoprzecinkowa
	 */
	public double asDouble() {
		if (isNull())
			setEmptyValue(4);
		return ((Number) value).doubleValue();
	}

	/**
	 * Zwraca wartość jako byte[]
	 * 
	 * @return Tablica bajtów
	 */
	public byte[] asBlob() {
		if (isNull())
			setEmptyValue(9);
		// The stored array itself is returned, so writes to it change this Value.
		return (byte[]) value;
	}

	/**
	 * Rebuilds a Value from exactly the single object that writeToParcel writes; both sides must
	 * stay in step.
	 */
	public Value(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Domyślny konstruktor ustawiający pustą wartość
	 */
	public Value() {
		value = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Parcel.writeValue tags the object with its kind so readValue can rebuild strings, boxed
		// numbers, byte arrays and lists without extra metadata.
		out.writeValue(value);
	}

	private void readFromParcel(Parcel in) {
		// The class loader matters only for custom classes; the kinds setValue accepts are all
		// platform classes.
		value = in.readValue(Object.class.getClassLoader());
	}

	/**
	 * The Parcelable contract requires this static field so Android can recreate Value instances
	 * and arrays of them.
	 */
	public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator<Value>() {
		public Value createFromParcel(Parcel in) {
			return new Value(in);
		}

		public Value[] newArray(int size) {
			return new Value[size];
		}
	};

	public Object getValue() {
		return value;
	}

	/**
	 * Produces something JSONObject.put accepts: blobs and memo text become Base64 strings, lists
	 * become JSONArray through Utils, other types pass through unchanged, and a null value gives
	 * Java null.
	 */
	public Object getJSONObject(int valueType) {
		Object resultObject = null;

		if (isNull())
			resultObject = null;
		else {
			// Type 0 picks the encoding from the runtime class. Other types trust valueType,
			// and a mismatched value throws ClassCastException.
			switch (valueType) {
			case Const.ValueTypes.UNKNOWN:
				if (isBlob())
					resultObject = Base64.encodeToString(asBlob(), Base64.DEFAULT);
				else if (isIntegerArray())
					resultObject = Utils.integerArrayToJSONArray(asIntegerArray());
				else if (isStringArray())
					resultObject = Utils.stringArrayListToJSONArray(asStringArray());
				else
					resultObject = getValue();
				break;
			case Const.ValueTypes.BLOB:
				resultObject = Base64.encodeToString(asBlob(), Base64.DEFAULT);
				break;
			case Const.ValueTypes.WIDEMEMO:
			case Const.ValueTypes.MEMO:
				// Memo text is sent Base64-encoded, the reverse of the decoding setValue applies
				// to incoming memo strings.
				resultObject = Base64.encodeToString(asString().getBytes(), Base64.DEFAULT);
				break;
			case Const.ValueTypes.INTEGERARRAY:
				resultObject = Utils.integerArrayToJSONArray(asIntegerArray());
				break;
			case Const.ValueTypes.STRINGARRAY:
				resultObject = Utils.stringArrayListToJSONArray(asStringArray());
				break;
			default:
				resultObject = getValue();
				break;
			}
		}

		return resultObject;
	}
	
	/**
	 * Same type dispatch as getJSONObject, but without Base64 or JSONArray wrapping: blobs and
	 * memos come back as byte arrays, and array types as the stored ArrayList.
	 */
	public Object getJSONObjectStream(int valueType) {
		Object resultObject = null;

		if (isNull())
			resultObject = null;
		else {
			switch (valueType) {
			case Const.ValueTypes.BLOB:
				resultObject = asBlob();
				break;
			case Const.ValueTypes.WIDEMEMO:
			case Const.ValueTypes.MEMO:
				resultObject = asString().getBytes();
				break;
			case Const.ValueTypes.INTEGERARRAY:
				resultObject = asIntegerArray();
				break;
			case Const.ValueTypes.STRINGARRAY:
				resultObject  = asStringArray();
				break;
			default:
				resultObject = getValue();
				break;
			}
		}

		return resultObject;
	}

	/**
	 * A null value is empty; UNKNOWN counts as empty even when set, and doubles, currency and
	 * booleans are never empty once set. Integers are empty only at -1, dates at or below the
	 * cutoff, strings, arrays and blobs when they have no content, and other codes throw
	 * RuntimeException.
	 */
	@Deprecated
	public boolean isEmpty(int type) {
		boolean result = true;
		if (!isNull()) {
			switch (type) {
			case Const.ValueTypes.UNKNOWN:
				break;

			case Const.ValueTypes.DOUBLE:
			case Const.ValueTypes.CURRENCY:
			case Const.ValueTypes.BOOLEAN:
				result = false;
				break;

			case Const.ValueTypes.INTEGER:
				if (asInteger() != -1)
					result = false;
				break;

			case Const.ValueTypes.DATE:
			case Const.ValueTypes.TIME:
			case Const.ValueTypes.DATETIME:
				// Only the lower cutoff is tested here, so unlike getText a stored 0 counts as
				// non-empty.
				if (asLong() > -2209075200000L)
					result = false;
				break;

			case Const.ValueTypes.STRINGARRAY:
				if (asStringArray().size() != 0)
					result = false;
				break;

			case Const.ValueTypes.INTEGERARRAY:
				if (asIntegerArray().size() != 0)
					result = false;
				break;

			case Const.ValueTypes.BLOB:
				if (asBlob().length != 0)
					result = false;
				break;

			case Const.ValueTypes.WIDEMEMO:
			case Const.ValueTypes.MEMO:
			case Const.ValueTypes.WIDESTRING:
			case Const.ValueTypes.STRING:
				result = asString().equals("");
				break;
			default:
				throw new RuntimeException("Nieobsługiwany typ: " + type);
			}
		}
		return result;
	}

	/**
	 * Returns the character count for strings, the byte count for blobs and a fixed 8 for any
	 * other non-null value, including lists.
	 */
	public long size(MetadataItem item) {
		long result = 0;
		if (!isNull()) {
			if (isString())
				result = ((String) value).length();
			else if (isBlob())
				result = ((byte[]) value).length;
			else
				result = 8;
		}
		return result;
	}

	/**
	 * For integer columns with a positive table id or a dictionary name starting with DB, only
	 * positive values count as set, so both 0 and -1 are empty; other integer columns treat only
	 * -1 as empty, and non-integer types defer to isEmpty(int).
	 */
	public boolean isEmpty(MetadataItem item) {
		boolean result = true;
		if (!isNull()) {
			if (item.getType() == Const.ValueTypes.INTEGER) {
				if (item.getTableId() > 0 || item.getDictionary().startsWith("DB")) {
					if (asInteger() > 0)
						result = false;
				} else if (asInteger() != -1)
					result = false;
			} else {
				result = isEmpty(item.getType());
			}
		}
		return result;
	}
	
	/**
	 * Converts each array element with the given type through the Value constructor and compares
	 * it using equals, stopping at the first match; a null or empty array gives false, e.g.
	 * Integer 3 against [1, 3] matches on the second element.
	 */
	public boolean in(JSONArray x, int type) {
		boolean result = false;
		if (x != null && x.length() != 0) {
			for (int i = 0, size = x.length(); i < size; i++) {
				Value tmpV = null;
				try {
					tmpV = new Value(x.get(i), type);
				} catch(JSONException e) {
					
				}
				// If the constructor threw JSONException, tmpV stays null and equals returns false
				// for that element.
				result = equals(tmpV);
				if (result)
					break;
			}
		}
		return result;		
	}
}
