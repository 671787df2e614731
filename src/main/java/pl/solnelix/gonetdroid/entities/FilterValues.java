/*
 * An ordered collection of FilterValue conditions plus a custom flag, converted to JSON and
 * parceled between components. Pruning helpers drop inactive conditions, conditions on fields no
 * longer known, or all but listed keys, and getCondition sends only active ones. Display names for
 * dictionary fields take two steps: getUnresolvedValues lists dictionary and id pairs whose
 * display text is still empty, and updateDisplayValues writes names from a DataSet with
 * dictionary, id and value columns back into the matching conditions. Both steps look up field
 * type and dictionary in a FilterItems keyed by field key.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;

public class FilterValues implements Parcelable {

	private List<FilterValue> items;
	
	private boolean custom;

	public FilterValues() {
		this.items = new ArrayList<FilterValue>();
	}
	
	/**
	 * Each object goes through FilterValue(JSONObject, null), so built-in placeholders are
	 * resolved but there is no custom resolver; one malformed element throws and aborts the whole
	 * list.
	 */
	public FilterValues(JSONArray items) throws JSONException { 
		
		this.items = new ArrayList<FilterValue>();

		if (items == null || items.length() <= 0)
			return;

		for (int i = 0; i < items.length(); i++)
			this.items.add(new FilterValue(items.getJSONObject(i), null));

	}

	public List<FilterValue> getItems() {
		return items;
	}
	
	public void add(FilterValue filterValue) {
		items.add(filterValue);
	}
	
	public JSONArray toJSONArray() {
		JSONArray result = new JSONArray();
		if (items == null || items.size() <= 0)
			return result;
		for(int i = 0; i < items.size(); i++)
			result.put(items.get(i).toJSONObject());
		return result;
	}
	
	/**
	 * Removal through the iterator avoids ConcurrentModificationException while scanning.
	 */
	public void removeInactive() {
		
		for (Iterator<FilterValue> it = items.iterator(); it.hasNext();) {
			FilterValue item = it.next();
			if (!item.getActive()) 
				it.remove();
		}	
		
	}
	
	/**
	 * Calling clear() with no keys passes an empty array, not null, so binarySearch misses every
	 * key and all conditions are removed. The sort is needed by binarySearch and reorders the
	 * caller's array in place. Example: clear("b", "a") keeps only conditions on keys a and b.
	 */
	public void clear(String ... except) {
		if (except == null) {
			items.clear();
			return;
		}
		Arrays.sort(except);
		for (Iterator<FilterValue> it = items.iterator(); it.hasNext();) {
			FilterValue item = it.next();
			if (Arrays.binarySearch(except, item.getFieldKey()) < 0)
				it.remove();
		}	
	}
	
	/**
	 * Removes conditions whose key is not listed and whose search text is empty; a condition
	 * carrying search text stays whatever its key.
	 */
	public void clearWithoutSearch(String ... except) {
		Arrays.sort(except);
		for (Iterator<FilterValue> it = items.iterator(); it.hasNext();) {
			FilterValue item = it.next();
			if ((except == null || except.length == 0 || Arrays.binarySearch(except, item.getFieldKey()) < 0) && Utils.isEmpty(item.getSearch()))
				it.remove();
		}
	}
	
	/**
	 * Sends only active conditions and only fieldKey, condition and values, leaving out search and
	 * the flags that toJSONObject includes.
	 */
	public JSONArray getCondition() {
		
		JSONArray result = new JSONArray();
		
		for (FilterValue filterValue : items)
			if (filterValue.getActive()) {
				JSONObject condition = new JSONObject();
				try {
					condition.put("fieldKey", filterValue.getFieldKey());
					condition.put("condition", filterValue.getCondition());
					condition.put("values", filterValue.getValues().asJSONArray());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result.put(condition);
			}
		
		return result;
		
	}
	
	/**
	 * Removes the conditions on fields that filterItems no longer has and returns their keys. With
	 * no filter items known nothing is removed.
	 */
	public List<String> removeUnknown(FilterItems filterItems) {
		List<String> result = new ArrayList<String>();
		if (filterItems == null || filterItems.getItems().isEmpty())
			return result;
		for (Iterator<FilterValue> it = items.iterator(); it.hasNext();) {
			FilterValue item = it.next();
			if (!filterItems.getItems().containsKey(item.getFieldKey())) {
				result.add(item.getFieldKey());
				it.remove();
			}
		}
		return result;
	}
	
	/**
	 * Linear scan; with repeated keys the first matching condition wins.
	 */
	public FilterValue getFilterValue(String key) {
		if (items == null && items.size() <= 0)
			return null;
		for (FilterValue filterValue : items)
			if (filterValue.getFieldKey().equals(key))
				return filterValue;
		return null;
	}
	
	/**
	 * Returns the first condition that carries search text.
	 */
	public FilterValue getSearchFilterValue() {
		if (items == null && items.size() <= 0)
			return null;
		for (FilterValue filterValue : items)
			if (!Utils.isEmpty(filterValue.getSearch()))
				return filterValue;
		return null;
	}
	
	/**
	 * Returns null, not an empty array, when there is nothing to resolve. A field of type 2 with a
	 * dictionary, an integer first value and empty display text adds one dictionary and id entry;
	 * type 12 with an integer array adds one entry per id, so [4, 7] gives two entries.
	 */
	public JSONArray getUnresolvedValues(FilterItems filterItems) {
		JSONArray result = null;
		if (items == null || items.size() == 0)
			return result;
		for (FilterValue filterValue : items) {
			FilterItem filterItem = filterItems.getItems().get(filterValue.getFieldKey());
			if (filterItem == null)
				continue;
			if (filterItem.getFieldType() == 2 
					&& !"".equals(filterItem.getDictionary()) 
					&& filterValue.getValues().size() > 0 
					&& Utils.isEmpty(filterValue.getDisplayValue())
					&& filterValue.getValue().isInteger()) {
				if (result == null) {
					result = new JSONArray();
				}
				try {
					result.put(new JSONObject()
						.put("dictionary", filterItem.getDictionary())
						.put("id", filterValue.getValue().asInteger()));
				} catch (Exception e) {}

			}
			if (filterItem.getFieldType() == 12 
					&& !"".equals(filterItem.getDictionary()) 
					&& filterValue.getValues().size() > 0 
					&& Utils.isEmpty(filterValue.getDisplayValue())
					&& filterValue.getValue().isIntegerArray()) {
				if (result == null) {
					result = new JSONArray();
				}
				try {
					ArrayList<Integer> array = filterValue.getValue().asIntegerArray();
					for (int i = 0; i < array.size(); i++) {
						result.put(new JSONObject()
							.put("dictionary", filterItem.getDictionary())
							.put("id", array.get(i)));
					}
				} catch (Exception e) {}

			}
		}
		return result;
	}
	
	/**
	 * Rewinds the DataSet for every condition and scans all rows. For type 2 each row matching
	 * dictionary and id sets the display text, so the last match wins. For type 12 each matching
	 * id appends its value to the current text with one space and trims it: ids [4, 7] with rows 4
	 * to "A" and 7 to "B", starting from "", give "A B".
	 */
	public void updateDisplayValues(DataSet values, FilterItems filterItems) {
		if (this.items == null || this.items.size() == 0 || values.isEmpty() || filterItems == null || filterItems.getItems().size() == 0)
			return;
		for (FilterValue filterValue : items) {
			FilterItem filterItem = filterItems.getItems().get(filterValue.getFieldKey());
			if (filterItem == null)
				continue;
			if (filterItem.getFieldType() == 2 
					&& !"".equals(filterItem.getDictionary()) 
					&& filterValue.getValues().size() > 0
					&& filterValue.getValue().isInteger()) {
					values.first();
					while(!values.eof()) {
						if (values.getValue("dictionary").asString().equals(filterItem.getDictionary())
								&& values.getValue("id").asInteger() == filterValue.getValue().asInteger()) {
							filterValue.setDisplayValue(values.getValue("value").asString());
						}
						values.next();
					}
			}
			if (filterItem.getFieldType() == 12 
					&& !"".equals(filterItem.getDictionary()) 
					&& filterValue.getValues().size() > 0
					&& filterValue.getValue().isIntegerArray()) {
					values.first();
					while(!values.eof()) {
						if (values.getValue("dictionary").asString().equals(filterItem.getDictionary())) {
							String currentDisplayValue = filterValue.getDisplayValue();
							ArrayList<Integer> val = filterValue.getValue().asIntegerArray();
							if (val.indexOf(values.getValue("id").asInteger()) != -1)
								currentDisplayValue = (currentDisplayValue + " " + values.getValue("value").asString()).trim();
							filterValue.setDisplayValue(currentDisplayValue);
						}
						values.next();
					}
			}
		}
	}
	

	/**
	 * Collections.sort is stable, so active conditions move to the front and each group keeps its
	 * relative order: [x, active y, z, active w] becomes [y, w, x, z]. Returns this for chaining.
	 */
	public FilterValues moveActiveToTop() {
		if (items == null || items.size() <= 1)
			return this;
		Collections.sort(items, new Comparator<FilterValue>() {
			@Override
			public int compare(FilterValue lhs, FilterValue rhs) {
				if (lhs == null || rhs == null)
					return 0;
				if (lhs.getActive() && rhs.getActive() || !lhs.getActive() && !rhs.getActive())
					return 0;
				return lhs.getActive() ? -1 : 1;
			}
		});
		return this;
	}

	

	@Override
	public String toString() {
		// An empty collection gives a fixed placeholder; otherwise each condition's toString ends
		// with Const.Str.CRLF.
		if (items == null || items.size() == 0)
			return "{pusty}";
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < items.size(); i++)
			sb.append(items.get(i).toString() + Const.Str.CRLF);
		return sb.toString();
	}
	
	public static final Parcelable.Creator<FilterValues> CREATOR = new Parcelable.Creator<FilterValues>() {
		public FilterValues createFromParcel(Parcel in) {
			return new FilterValues(in);
		}

		public FilterValues[] newArray(int size) {
			return new FilterValues[size];
		}
	};
	
	public FilterValues(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The custom flag precedes the list, matching the read order in readFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (custom ? 1 : 0));
		dest.writeList(items);
	}
	
	private void readFromParcel(Parcel in) {
		this.items = new ArrayList<FilterValue>();
		this.custom = in.readByte() == 1;
		in.readList(items, FilterValue.class.getClassLoader());
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

}
