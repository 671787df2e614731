/*
 * Builds an ordered map of ViewItem column descriptors from a DataSet and answers list-style
 * queries over it. The constructor sorts the rows by caption and inserts one ViewItem per row
 * under its key, so every later iteration walks the items in caption order. The where, order and
 * group flags decide which items feed getFilterItems, the caption arrays and the index lookups,
 * and those lookups all count positions the same way. The map crosses an Android Parcel as a count
 * followed by key and item pairs.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.solnelix.gonetdroid.Utils;

public class ViewDefinition implements Parcelable {
	
	public static final String KEY = "key";
	public static final String CAPTION = "caption";
	public static final String FIELDTYPE = "fieldType";
	public static final String SELECT = "select";
	public static final String WHERE = "where";
	public static final String ORDER = "order";
	public static final String GROUP = "group";
	public static final String DICTIONARY = "dictionary";
	public static final String TABLEID = "tableId";
	public static final String EXTRA = "extra";
	public static final String HINT = "hint";

	/**
	 * Keyed by each item's key, with insertion order equal to the caption sort order. A repeated
	 * key keeps its first position but takes the last row's item.
	 */
	private LinkedHashMap<String, ViewItem> items;

	public ViewDefinition(DataSet dataSet) {
		this.items = new LinkedHashMap<>(dataSet.count());

		// Sorts the caller's DataSet in place, so it comes back reordered with its cursor at eof
		// after the loop.
		dataSet.sort(CAPTION, true);
		
		dataSet.first();
		while (!dataSet.eof()) {
			this.items.put(dataSet.getValue(KEY).asString(), new ViewItem(dataSet.getValue(KEY).asString(),
					dataSet.getValue(CAPTION).asString(), dataSet.getValue(FIELDTYPE).asInteger(),
					dataSet.getValue(SELECT).asBoolean(), dataSet.getValue(WHERE).asBoolean(), 
					dataSet.getValue(ORDER).asBoolean(), dataSet.getValue(GROUP).asBoolean(), 
					dataSet.getValue(DICTIONARY).asString(), dataSet.getValue(TABLEID).asInteger(), 
					dataSet.getValue(EXTRA).asBoolean(), dataSet.getValue(HINT).asString()));
			dataSet.next();
		}
	}

	public LinkedHashMap<String, ViewItem> getItems() {
		return items;
	}

	/**
	 * Copies only where-flagged items into a new FilterItems, in map order. With no such items the
	 * result is an empty FilterItems.
	 */
	public FilterItems getFilterItems() {
		FilterItems filterItems = new FilterItems();

		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			ViewItem viewItem = item.getValue();
			if (viewItem.isWhere())
				filterItems.addItem(viewItem.getKey(), viewItem.getFieldType(), viewItem.getCaption(), 
								viewItem.getDictionary(), viewItem.getTableId(), viewItem.getExtra(), viewItem.getHint());
		}
		
		return filterItems;
	}

	public ViewItem getViewItem(String key) {
		return (items == null) ? null : items.get(key);
	}

	public String[] getOrderFields(boolean ascAndDesc) {
		ArrayList<String> result = new ArrayList<>();
		// Index 0 is always this fixed entry, so the n-th order item from getOrderItem sits at
		// n+1, or at 2n+1 and 2n+2 when ascAndDesc adds both suffixed captions. Example: order
		// items A and B with ascAndDesc give five entries, and B's are at 3 and 4.
		result.add("Domyślne");

		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (item.getValue().isOrder()) {
				if (ascAndDesc)	{
					result.add(item.getValue().getCaption() + " rosnąco");
					result.add(item.getValue().getCaption() + " malejąco");
				}
				else
					result.add(item.getValue().getCaption());
			}
		}
		
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Counts only order-flagged items, so i is 0-based among them and matches getOrderIndex. An
	 * out-of-range i returns null.
	 */
	public ViewItem getOrderItem(int i) {
		int j = 0;
		
		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (!item.getValue().isOrder()) continue;			
			if (j == i) return item.getValue();
			j++;
		}
		
		return null;
	}

	public int getOrderIndex(String key) {
		// An empty key and a key with no order-flagged match both give -1.
		if (Utils.isEmpty(key)) return -1;
		
		int i = 0;
		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (!item.getValue().isOrder())
				continue;

			if (item.getValue().getKey().equals(key))
				return i;
			
			i++;
		}
		
		return -1;
	}

	public String[] getGroupFields() {
		ArrayList<String> result = new ArrayList<>();
		// Same layout as getOrderFields: index 0 is the fixed entry and the n-th group item sits
		// at n+1.
		result.add("Brak");

		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (item.getValue().isGroup()) {
				result.add(item.getValue().getCaption());
			}
		}
		
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Group counterpart of getOrderItem, counting only group-flagged items from 0.
	 */
	public ViewItem getGroupItem(int i) {
		int j = 0;
		
		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (!item.getValue().isGroup()) continue;			
			if (j == i) return item.getValue();
			j++;
		}
		
		return null;
	}

	/**
	 * Returns the 0-based position that getGroupItem expects, or -1.
	 */
	public int getGroupIndex(String key) {
		if (Utils.isEmpty(key)) return -1;
		
		int i = 0;
		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (!item.getValue().isGroup())
				continue;

			if (item.getValue().getKey().equals(key))
				return i;
			
			i++;
		}
		
		return -1;
	}

	public boolean hasOrderFields() {
		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (item.getValue().isOrder())
				return true;
		}
		
		return false;
	}

	public boolean hasWhereFields() {
		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (item.getValue().isWhere())
				return true;
		}
		
		return false;
	}

	public boolean hasGroupFields() {
		for (Map.Entry<String, ViewItem> item : items.entrySet()) {
			if (item.getValue().isGroup())
				return true;
		}
		
		return false;
	}

	public ViewDefinition(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The layout is the count, then key and item pairs in map order, and readFromParcel must
		// read exactly this sequence.
		dest.writeInt(items.size());
		for (String key : items.keySet()) {
			dest.writeString(key);
			dest.writeParcelable(items.get(key), flags);
		}
	}
	
	private void readFromParcel(Parcel in) {
		int size = in.readInt();		

		items = new LinkedHashMap<>(size);
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			// Entries are put in read order, so the caption order survives the round trip.
			ViewItem value = in.readParcelable(ViewItem.class.getClassLoader());
			items.put(key, value);
		}		
	}
	
	public static final Parcelable.Creator<ViewDefinition> CREATOR = new Parcelable.Creator<ViewDefinition>() {
		public ViewDefinition createFromParcel(Parcel in) {
			return new ViewDefinition(in);
		}
		public ViewDefinition[] newArray(int size) {
			return new ViewDefinition[size];
		}
	};
}
