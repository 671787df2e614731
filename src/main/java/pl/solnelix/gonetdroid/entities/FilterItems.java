/*
 * Holds filter field definitions keyed by field key, keeping the order in which they were added,
 * and passes them between Android components as a Parcelable. Items come either from a DataSet
 * cursor, one row per field, or from direct addItem calls. The map is the only stored source;
 * getList builds an ordered list from it on its first call and returns that same list afterwards.
 * writeToParcel and readFromParcel share one layout, a count followed by key and FilterItem pairs,
 * so the two must change together.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterItems implements Parcelable {
	
	/**
	 * LinkedHashMap keeps insertion order, so iteration, getList and the parcel all follow the
	 * order in which keys were first added.
	 */
	private LinkedHashMap<String, FilterItem> items;
	private List<FilterItem> list;
	
	/**
	 * Reads every row from first() until eof(), one FilterItem per row; a repeated key replaces
	 * the earlier item but keeps its original position in the map.
	 */
	public FilterItems(DataSet data) {
		this();
		data.first();
		while(!data.eof()) {
			this.addItem(
				data.getValue("key").asString(),
				data.getValue("fieldType").asInteger(),
				data.getValue("caption").asString(),
				data.getValue("dictionary").asString(),
				data.getValue("tableId").asInteger(),
				data.getValue("extra").asBoolean(),
				data.getValue("hint").asString()
					);
			data.next();
		}
	}
	
	public FilterItems() {
		items = new LinkedHashMap<String, FilterItem>();
	}
	
	public void addItem(String key, int fieldType, String caption, String dictionary, int tableId, boolean extra, String hint) {
		items.put(key, new FilterItem(key, fieldType, caption, dictionary, tableId, extra, hint));
	}

	public LinkedHashMap<String, FilterItem> getItems() {
		return items;
	}
	
	public List<FilterItem> getList() {
		if (list == null) {
			list = new ArrayList<FilterItem>(items.size());
			for(Map.Entry<String, FilterItem> entry : items.entrySet()) {
				list.add(entry.getValue());
			}		
		}
		return list;
	}

	public static final Parcelable.Creator<FilterItems> CREATOR = new Parcelable.Creator<FilterItems>() {
		public FilterItems createFromParcel(Parcel in) {
			return new FilterItems(in);
		}

		public FilterItems[] newArray(int size) {
			return new FilterItems[size];
		}
	};
	
	public FilterItems(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first so readFromParcel knows how many key and item pairs follow.
		dest.writeInt(items.size());
		for(String key: items.keySet()) {
			dest.writeString(key);
			dest.writeParcelable(items.get(key), flags);
		}
	}
	
	private void readFromParcel(Parcel in) {
		int size = in.readInt();
		items = new LinkedHashMap<String, FilterItem>(size);
		for(int i = 0; i < size; i++) {
			String key = in.readString();
			// The class loader lets the parcel instantiate FilterItem; reading pairs in written
			// order rebuilds the map with the same key order.
			FilterItem value = in.readParcelable(FilterItem.class.getClassLoader());
			items.put(key, value);
		}
	}
	

}
