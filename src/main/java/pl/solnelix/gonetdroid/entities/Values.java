/*
 * Holds one row of column values as an ordered list of Value objects, built from a JSON array
 * using per-column type codes or, without them, from the runtime shape of each element. Columns
 * are addressed by index or through a caller-supplied name-to-index map, and the row can be
 * iterated, parcelled between Android components and turned back into a JSONArray. When
 * metadataTypes is given to the JSON constructor it must be at least as long as the row.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;

public class Values implements Parcelable, Iterable<Value> {
	/**
	 * Element i corresponds to column i of the source row.
	 */
	private List<Value> items;
	
	/**
	 * Konstruktor tworzący wartości wiersza z tablicy JSON
	 * 
	 * @param items Tablica wartości wiersza
	 * @param metadataItems Metadane
	 * @param metadataTypes Typy kolumn
	 * @param idTableIndex Indeks kolumny zawierającej typ wartości kolumny idRowIndex
	 * @param idRowIndex Indeks kolumny, której typ pobierany jest z kolumny idTableIndex
	 * @throws JSONException
	 */
	public Values(JSONArray items, HashMap<String, Integer> metadataItems, int[] metadataTypes, int idTableIndex, int idRowIndex) throws JSONException {
		// The list is presized to the row length, and exactly one Value is appended per JSON
		// element, so indexes line up with the source array.
		this.items = new ArrayList<Value>(items.length());
		
		for(int i = 0; i < items.length(); i++) {
			int type = 0;
			
			if (metadataTypes == null)
				type = 0;
			else
				type = metadataTypes[i];

			// The ID column takes its type from the value in column idTableIndex only when its
			// declared type is UNKNOWN and both indexes are non-negative, e.g. with idTableIndex
			// 0, idRowIndex 1 and a row starting [5, ...], column 1 is parsed with type 5.
			if (i == idRowIndex && idTableIndex >= 0 && idRowIndex >= 0)
				if (type == Const.ValueTypes.UNKNOWN) {
				// dodajemy sobie typ wartości kolumny ID rekordu po ID tabeli

				try {
					// If the int cannot be read the error is logged and the type stays UNKNOWN, so
					// the element is kept in its JSON form.
					type = items.getInt(idTableIndex);
				} catch (Exception e) {
					Log.logError(this, "Błąd w czasie pobierania typu wartości kolumny " + idRowIndex + " z kolumny " + idTableIndex);
				}
			}

			Value v;
			
			if (metadataTypes != null) {
				if (items.get(i) instanceof JSONArray) {
					JSONArray ar = (JSONArray)items.get(i);
					// With metadata, a nested array needs a concrete array type, and only
					// INTEGERARRAY and STRINGARRAY are handled; anything else throws
					// JSONException.
					if (type == Const.ValueTypes.UNKNOWN)
						throw new JSONException("Nieznany typ tablicy!");
					switch(type) {
					case Const.ValueTypes.INTEGERARRAY: {
						ArrayList<Integer> ar2 = new ArrayList<Integer>();
						for(int j = 0, size = ar.length(); j < size; j++) {
							// org.json getInt coerces numeric strings and doubles, so elements
							// need not be exact JSON ints.
							ar2.add(ar.getInt(j));
						}
						v = new Value(ar2, type);
					} break;
					case Const.ValueTypes.STRINGARRAY: {
						ArrayList<String> ar2 = new ArrayList<String>();
						for(int j = 0, size = ar.length(); j < size; j++) {
							ar2.add(ar.getString(j));
						}
						v = new Value(ar2, type);
					} break;
						default:
							throw new JSONException("Niezaimplementowany typ tablicy!");
					}
				} else
					v = new Value(items.get(i), type);
			} else {
				// Without metadata the list kind is inferred from the first element only, and an
				// empty array becomes an empty string list.
				if (items.get(i) instanceof JSONArray) {
					JSONArray ar = (JSONArray)items.get(i);
					if (ar.length() != 0) {
						Object ob = ar.get(0);
						if (ob instanceof Integer) { // tablica liczb całkowitych
							ArrayList<Integer> ar2 = new ArrayList<Integer>();
							for(int j = 0, size = ar.length(); j < size; j++)
								ar2.add(ar.getInt(j));
							v = new Value(ar2, type);
						} else { // zakładamy, że String				
							ArrayList<String> ar2 = new ArrayList<String>();
							for(int j = 0, size = ar.length(); j < size; j++)
								ar2.add(ar.getString(j));
							v = new Value(ar2, type);
						}
					} else {
						v = new Value(new ArrayList<String>(), type);
					}
				} else
					v = new Value(items.get(i), type);
			}
			
			this.items.add(v);
		}
	}
	
	/**
	 * Konstruktor bezparametrowy
	 */
	public Values() {
		items = new ArrayList<Value>();
	}
	
	public void add(Value value) {
		items.add(value);
	}
	
	public Value getItem(int index) {
		// Out-of-range indexes return null instead of throwing.
		return index < 0 || index >= size() ? null : items.get(index);
	}

    public void setItem(int index, Value value) {
        // Out-of-range indexes are ignored, so setItem never grows the list.
        if (!(index < 0 || index >= size()) ) {
            items.set(index, value);
        }
    }
	
	/**
	 * The map parameter shadows the field of the same name; this.items is the row list.
	 */
	public Value getItem(String name, HashMap<String,Integer> items) {
		int index = items.get(name);
		return index < 0 || index >= size() ? null : this.items.get(index);
	}
	
	
	public int size() {
		return items == null ? 0 : items.size();
	}
	
	/**
	 * Builds text such as [a,b,c] from each value's asString, which can replace null values with
	 * placeholders as a side effect.
	 */
	public String toString() {
		String result = "";
		if (items != null) {
			result += "[";
			for (Value v : items) {
				result += v.asString()+ ",";
			}
			// usuwamy końcowy przecinek
			if (result.endsWith(","))
				result = result.substring(0, result.length() - 1);
			result += "]";
		} else
			result = "(empty)";
		
		return result;
	}
	
	public Values(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeList writes each Value through its own Parcelable implementation; readFromParcel
		// mirrors it with readList.
		out.writeList(items);
	}
	
	private void readFromParcel(Parcel in) {
		items = new ArrayList<Value>();
		// Passing Value's class loader lets readList locate Value.CREATOR when recreating the
		// elements.
		in.readList(items, Value.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<Values> CREATOR = new Parcelable.Creator<Values>() {
	    public Values createFromParcel(Parcel in) {
	        return new Values(in);
	    }

	    public Values[] newArray(int size) {
	        return new Values[size];
	    }
	};

	@Override
	public Iterator<Value> iterator() {
		return items.iterator();
	}
	
	/**
	 * Lists are copied element by element into a nested JSONArray, while every other object,
	 * including byte arrays and null, is put unchanged; unlike Value.getJSONObject no Base64
	 * encoding is applied.
	 */
	public JSONArray asJSONArray() {
		JSONArray result = new JSONArray();
		
		for(Value value : items) {
			Object o = value.getValue();
			if (o instanceof ArrayList) {
				JSONArray item = new JSONArray();
				ArrayList<?> list = (ArrayList<?>)o;
				for(Object xo : list) {
					item.put(xo);
				}
				result.put(item);
			}
			else
				result.put(value.getValue());
		}
		
		return result;
	}	
}
