/*
 * A list of ChooseItem that can be built from JSON, bytes, LookupItems or a Parcel, and written
 * back to JSON, bytes or a Parcel. In JSON each item is a five-element array [id, name, details or
 * null, ico, background]. toJSONArray writes the same positions that fromJSONArray reads.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pl.solnelix.gonetdroid.Log;

public class ChooseItems implements Parcelable {
	private ArrayList<ChooseItem> items;
		
	public ChooseItems() {
		items = new ArrayList<ChooseItem>();
	}
	
	public ChooseItems(int count) {
		items = new ArrayList<ChooseItem>(count);
	}
	
	/**
	 * With clear set, data2copy is ignored. Otherwise the new list holds the same item objects as
	 * the source. A null source, or one with a null list, gives an empty collection.
	 */
	public ChooseItems(ChooseItems data2copy, boolean clear) {
		if (clear) {
			items = new ArrayList<ChooseItem>();
		} else {
			if ((data2copy != null) && (data2copy.getItems() != null))
				items = new ArrayList<ChooseItem>(data2copy.getItems());
			else
				items = new ArrayList<ChooseItem>();
		}
	}
	
	/**
	 * A null array gives an empty collection. An element that fails to parse is logged and
	 * skipped, so the result can be shorter than the input. For example, three entries where the
	 * second lacks index 4 give two items.
	 */
	public static ChooseItems fromJSONArray(JSONArray data) {
		ChooseItems ci = new ChooseItems((data != null) ? data.length() : 0);
		
		for(int i=0; (data != null) && (i<data.length()); i++) {
			try {
				JSONArray item = data.getJSONArray(i); 
				ci.items.add(new ChooseItem(
						item.getInt(0), 
						item.getString(1),
						item.isNull(2) ? null : item.getString(2),
						item.getInt(3),
						item.getInt(4))); 
			} catch (JSONException e) {
				Log.logError(ci, "W czasie tworzenia obiektu ChooseItems wystąpił błąd:" + e.getMessage());
			}
		}
		
		return ci;
	}
	
	/**
	 * The bytes are decoded with the platform default charset, as toByteArray encodes them.
	 * Malformed JSON is logged and gives an empty collection instead of null.
	 */
	public static ChooseItems fromByteArray(byte[] data) {
		JSONArray json = null;
		
		try {
			json = new JSONArray(new String(data));
		} catch (JSONException e) {
			Log.logError(null, "W czasie tworzenia obiektu ChooseItems wystąpił błąd:" + e.getMessage());
			return new ChooseItems();
		}
		
		return fromJSONArray(json); 
	}
	
	public JSONArray toJSONArray() {
		JSONArray json = new JSONArray();
		
		if ((items != null) && (!(items.size() == 0))) {
			for(int i=0; i<items.size(); i++) {
				json.put(
					new JSONArray()
						.put(items.get(i).getId())
						.put(items.get(i).getName())
						.put(items.get(i).getDetails())
						.put(items.get(i).getIco())
						.put(items.get(i).getBackground()));
			}
		}
		
		return json;
	}
	
	public byte[] toByteArray() {
		return toJSONArray().toString().getBytes();
	}
	
	/**
	 * Each LookupItem becomes an item with its id and value, null details, and -1 for icon and
	 * background.
	 */
	public ChooseItems(List<LookupItem> lookupItems) {
		this();
		
		if ((lookupItems != null) && !(lookupItems.size() == 0)) {
			for (LookupItem li : lookupItems) {
				add(new ChooseItem(li.getId(), li.getValue(), null, -1, -1));
			}
		}
	}	
	
	public ChooseItems(ChooseItems data2copy) {		
		this(data2copy, false);
	}
	
	public ArrayList<ChooseItem> getItems() {
		return items;
	}

	public int count() {
		return (items == null) ? 0 : items.size();
	}
	
	public void add(ChooseItem item) {
		items.add(item);
	}
	
	/**
	 * Returns null only when the list is empty; on a non-empty list, a position out of range still
	 * throws from ArrayList.get.
	 */
	public ChooseItem get(int position) {
		return (count() == 0) ? null : items.get(position);
	}
	
	/**
	 * Linear search that returns the index of the first item with this id, skipping null entries.
	 * It returns -1 when nothing matches or the list is empty.
	 */
	public int getPosition(int id) {
		if (count() == 0) {
			return -1;
		} else {
			for(int i=0; i<count(); i++) {
				ChooseItem ci = items.get(i);
				
				if ((ci != null) && (ci.getId() == id)) {
					return i;
				}					
			}
			
			return -1;
		}
	}
		
	/**
	 * Unlike add, put first recreates the list if it is null.
	 */
	public void put(ChooseItem item) {
		if (items == null)
			items = new ArrayList<ChooseItem>();
		
		items.add(item);
	}
		
	public ChooseItems(Parcel in) {
		// this() must run first so readList has a non-null list to fill.
		this();
	    readFromParcel(in);
	}
	
	public static final Parcelable.Creator<ChooseItems> CREATOR = new Parcelable.Creator<ChooseItems>() {
		public ChooseItems createFromParcel(Parcel in) {
		    return new ChooseItems(in); 
		}
		
		public ChooseItems[] newArray(int size) {
		    return new ChooseItems[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}

	/**
	 * writeList stores each ChooseItem through its Parcelable form, and readFromParcel reads it
	 * back with ChooseItem's class loader.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
	}
	
	private void readFromParcel(Parcel in) {
		in.readList(items, ChooseItem.class.getClassLoader());		
	}

	
}
