/*
 * Holds the field descriptions of one form in list order, with a map from each key to its list
 * position and the tab categories the fields belong to. Items come either from add or from a
 * DataSet, one per row. Each new item gets an uppercased category, and the category's index is
 * stored on the item. After that, category visibility and row groups are recomputed over all
 * items. setValue and setModified mark items modified and cascade through required keys, while
 * setValues writes values directly. Large text and blob values can be moved to BlobStorage and
 * back, and the whole state can be written to a Parcel.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.BlobStorage;

public class MetadataItems implements Parcelable {
	/**
	 * Kept in insertion order; fields stores positions in this list, so items must not be
	 * reordered or removed.
	 */
	private List<MetadataItem> items;
	private MetadataItemCategories categories;
	/**
	 * Key to position in items; a repeated key overwrites the earlier entry, so lookups return the
	 * later item.
	 */
	private HashMap<String, Integer> fields;
	/**
	 * Set by setModified for any known key, even when that item was already modified.
	 */
	private boolean userModified;
	
	public MetadataItems() {
		items = new ArrayList<MetadataItem>();
		categories = new MetadataItemCategories();
		fields = new HashMap<String, Integer>();
		
	}
	
	/**
	 * A null item returns null and changes nothing; otherwise the same item is returned after it
	 * is registered.
	 */
	public MetadataItem add(MetadataItem item) {
		MetadataItem result;
		if (item == null)
			result = null;
		else {
			// Uppercasing comes before the empty check, so case variants of a name end up in one
			// category.
			String category = item.getCategory().toUpperCase(Utils.getLocale());
			if (Utils.isEmpty(category)) 
				category = Utils.getApp().getString(R.string.tab_default);
			byte categoryIndex = (byte)categories.addIfNotExists(category);
			
			// The size is read before the append, so it equals the new item's position in items.
			int i = items.size();
			fields.put(item.getKey(), i);
			
			item.setCategoryIndex(categoryIndex);
			
			items.add(item);

			// Both passes scan every item, so adding n items one at a time runs them n times.
			updateCategoriesVisible();
			calculateGroups();
			
			result = item;
		}
		
		return result;
	}
	
	/**
	 * Reads every row of the DataSet into one item, handling categories as add does, and
	 * recomputes visibility and groups once at the end.
	 */
	public MetadataItems(DataSet dataSet) {
		String category;
		byte categoryIndex;
		int i;
		
		items = new ArrayList<MetadataItem>(dataSet.count());

		// Rewinds the cursor so reading starts at the first row whatever its earlier position.
		dataSet.first();
		categories = new MetadataItemCategories();
		fields = new HashMap<String, Integer>(dataSet.count());
		
		i = 0;
		while (!dataSet.eof()) {
			category = dataSet.getValue("category").asString().toUpperCase(Utils.getLocale());
			if (Utils.isEmpty(category)) 
				category = Utils.getApp().getString(R.string.tab_default);
			categoryIndex = (byte)categories.addIfNotExists(category);
			
			// The key is mapped to i before the append, which keeps i equal to the item's list
			// position.
			fields.put(dataSet.getValue("key").asString(), i);
			
			items.add(new MetadataItem(
					dataSet.getValue("key").asString(), 
					dataSet.getValue("caption").asString(), 
					dataSet.getValue("type").asInteger(), 
					dataSet.getValue("subType").asInteger(), 
					dataSet.getValue("maxLen").asInteger(),
					dataSet.getValue("value"), 
					dataSet.getValue("require").asBoolean(), 
					category, 
					dataSet.getValue("visible").asBoolean(), 
					dataSet.getValue("dictionary").asString(),
					dataSet.getValue("tableId").asInteger(),
					dataSet.getValue("regEx").asString(),
					categoryIndex,
					dataSet.getValue("size").asInteger(),
					dataSet.getValue("newLine").asBoolean(),
					dataSet.getValue("readOnly").asBoolean(),
					dataSet.getValue("hint").asString(),
					dataSet.getValue("validateKeys").asStringArray(),
					dataSet.getValue("requireKeys").asStringArray(),
					dataSet.getValue("pick").asInteger(),
					dataSet.getValue("modified").asBoolean(),
					"",
					dataSet.getValue("extra").asString(),
					dataSet.getValue("text").asStringArray(),
					dataSet.optValueInt("viewId", -1)));
			
			// The cursor and i advance together; without next the eof loop would never end.
			dataSet.next();
			i++;
		}
		
		updateCategoriesVisible();
		calculateGroups();
	}

	// Assigns group indexes to visible items of each category; a group starts at a "new line" item,
	// and groups with fewer than two items get index 0.
	private void calculateGroups() {
		// Only visible and showing items count, scanned in list order for each category; hidden
		// items keep their previous group index. Example: A(newLine), B, C(newLine), D(newLine)
		// gives A=1, B=1, C=2, then D's new line finds only one item in C's group, so C becomes 0,
		// D gets 2 and is set to 0 at the end.
		byte groupIndex, counter;
		MetadataItem lastItem;
		
		for (int i = 0; i < categories.getCount(); i++) {
			groupIndex = 0;
			counter = 0;
			lastItem = null;
			
			for (int j = 0; j < items.size(); j++) {
				if (items.get(j).getCategoryIndex() == i && items.get(j).getVisible() && items.get(j).getShowing()) {
					if (items.get(j).getNewLine()) {
						if (counter < 2) {
							if (lastItem != null) {
								lastItem.setGroupIndex((byte)0);
							}
						} else {
							groupIndex++;
						}
						counter = 0;
					}
					
					// Index 0 means no group, so numbering of real groups starts at 1.
					if (groupIndex == 0)
						groupIndex = 1;
					
					items.get(j).setGroupIndex(groupIndex);
					counter++;
					lastItem = items.get(j);
				}
			}
			
			// Applies the under-two rule to the last run, which no following newLine item closes.
			if (counter < 2)
				if (lastItem != null) {
					lastItem.setGroupIndex((byte)0);
				}
		}
	}
	
	/**
	 * Debug log per category of visible items: consecutive items with the same nonzero group index
	 * share one line prefixed by that index.
	 */
	@SuppressWarnings("unused")
	private void printGroups() {
		String log;
		int i, j;
		int groupIndex;
		
		for (i = 0; i < categories.getCount(); i++) {
			Log.logDebug(this, "Zakładka: '" + categories.getName(i) + "'");
			
			groupIndex = 0;
			log = "";
			
			for (j = 0; j < items.size(); j++) {
				if (items.get(j).getCategoryIndex() == i && items.get(j).getVisible()) {
					if (items.get(j).getGroupIndex() != 0 && items.get(j).getGroupIndex() == groupIndex) {
						log += " " + items.get(j).getCaption();
					} else {
						if (!Utils.isEmpty(log)) {
							Log.logDebug(this, log.trim());
						}
						groupIndex = items.get(j).getGroupIndex();
						log = "[" + groupIndex + "] " + items.get(j).getCaption();
					}
				}
			}
			
			if (!Utils.isEmpty(log)) {
				Log.logDebug(this, log.trim());
			}
		}
	}

	public List<MetadataItem> getItems() {
		return items;
	}
	
	/**
	 * Also true for items that were loaded with their modified flag already set; false for an
	 * empty list.
	 */
	public boolean getModified() {
		boolean result = false;
		
		if (items == null || items.size() == 0)
			return result;
		
		for (MetadataItem item : items) {
			if (item.getModified()) {
				result = true;
				break;
			}
		}

		return result;
	}

	// True once a value was changed on this form; getModified also counts fields the server sent as modified.
	public boolean getUserModified() {
		return userModified;
	}

	/**
	 * An unknown key returns before userModified is set. Stopping at an item that is already
	 * modified ends cycles: if A requires B and B requires A, setModified(A) marks A, then B, and
	 * the call back into A returns at once.
	 */
	public void setModified(String key) {
		MetadataItem item = getItemByName(key);
		
		if (item == null)
			return;

		userModified = true;
		if (item.getModified())
			return;

		item.setModified(true);
		
		if (item.getRequiredKeys() != null && item.getRequiredKeys().size() > 0)
			for (String requiredKey : item.getRequiredKeys()) {
				if (!requiredKey.equals(key))
					setModified(requiredKey);
			}
	}

	/**
	 * The item is marked modified only when its own setValue returns true.
	 */
	public void setValue(String key, Value value) {
		MetadataItem item = getItemByName(key);
		
		if (item == null)
			return;
		
		if (item.setValue(value))
			setModified(key);
	}

	public boolean fieldExists(String key) {
		return fields.get(key) != null;
	}
	
	/**
	 * With noErrors set, a missing key returns null without logging the error and stack trace.
	 */
	public MetadataItem getItemByName(String key, boolean noErrors) {
		Integer i = fields.get(key);
		
		if (i == null) {
			if (!noErrors) {
				Log.logError(this, "Nie znaleziono pola o kluczu " + key + "! ");
				Log.logStackTrace();
			}
			return null;
		}
		
		return items.get(i);
	}
	
	public MetadataItem getItemByName(String key) {
		return getItemByName(key, false);
	}
	
	/**
	 * An empty list returns early and leaves the category flags as they were; groups are not
	 * recomputed here.
	 */
	public void updateCategoriesVisible() {
		if (items == null || items.size() == 0)
			return;
		
		for (int i = 0; i < categories.getCount(); i++) {
			categories.setVisible(i, false);
		}
		
		for (MetadataItem item : items) {
			if (item.getVisible() && item.getShowing()) {
				categories.setVisible(item.getCategoryIndex(), true);
			}
		}
	}

	public MetadataItemCategories getCategories() {
		return categories;
	}
	
	public boolean needColors() {
		boolean result = false;
		
		if (items == null || items.size() == 0)
			return result;
		
		for (MetadataItem item : items) {
			if (item.getType() == Const.ValueTypes.INTEGER &&
				item.getSubType() == Const.SubTypes.INT_COLOR) {
				result = true;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Lists dictionary/id pairs whose display text is still missing; returns null, not an empty
	 * array, when there are none. For an integer array whose text count differs from its id count,
	 * every id is sent, not only the missing ones, and a pair whose JSON building throws is
	 * skipped.
	 */
	public JSONArray getUnresolvedValues() {
		JSONArray result = null;
		
		if (items == null || items.size() == 0)
			return result;
		
		for (MetadataItem item : items) {
			if ((item.getType() == Const.ValueTypes.INTEGER) && !Utils.isEmpty(item.getDictionary()) && item.getValue().isInteger() && !item.getValue().isEmpty(item)) {
				if (item.getText() == null) {
					if (result == null)
						result = new JSONArray();
					
					try {
						result.put(
								new JSONObject()
									.put("dictionary", item.getDictionary())
									.put("id", item.getValue().asInteger()));
					} catch (Exception e) {
						
					}
				}
			}
			if ((item.getType() == Const.ValueTypes.INTEGERARRAY) && !Utils.isEmpty(item.getDictionary()) && item.getValue().asIntegerArray().size() > 0) {
				if (item.getTextCount() != item.getValue().asIntegerArray().size()) {
					if (result == null)
						result = new JSONArray();
					
					try {
						ArrayList<Integer> ids = item.getValue().asIntegerArray();
						for (int j = 0, cnt = ids.size(); j < cnt; j++) {
							result.put(
									new JSONObject()
										.put("dictionary", item.getDictionary())
										.put("id", ids.get(j)));
						}
					} catch (Exception e) {
						
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Counterpart of getUnresolvedValues: gathers pairs whose text is already known, pairing array
	 * id j with text j only when the counts match; returns null when there are none.
	 */
	public LookupItems getLookupItems() {
		LookupItems result = null;
		
		if (items == null || items.size() == 0)
			return result;
		
		for (MetadataItem item : items) {
			if ((item.getType() == Const.ValueTypes.INTEGER) && !Utils.isEmpty(item.getDictionary()) && item.getValue().isInteger() && !item.getValue().isEmpty(item)) {
				if (item.getText() != null) {
					if (result == null)
						result = new LookupItems();
					
					result.put(new LookupItem(item.getDictionary(), item.getValue().asInteger(), item.getText()));
				}
			}
			if ((item.getType() == Const.ValueTypes.INTEGERARRAY) && !Utils.isEmpty(item.getDictionary()) && item.getValue().asIntegerArray().size() > 0) {
				if (item.getTextCount() == item.getValue().asIntegerArray().size()) {
					if (result == null)
						result = new LookupItems();
					
					for (int j = 0, cnt = item.getValue().asIntegerArray().size(); j < cnt; j++) {
						result.put(new LookupItem(item.getDictionary(), item.getValue().asIntegerArray().get(j), item.getText(j)));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Visibility is not checked, so a hidden memo, photo, signature or detail field still counts.
	 */
	public boolean hasMemoElement(int categoryIndex) {
		for (MetadataItem item : items) {
			if (item.getCategoryIndex() == categoryIndex && (item.isType(Const.ValueTypes.MEMO, Const.ValueTypes.WIDEMEMO) || item.isSubType(Const.SubTypes.BLOB_FOTO, Const.SubTypes.BLOB_SIGNATURE, Const.SubTypes.DETAIL))) {
				return true;
			}
		}
		
		return false;
	}

	// Moves large values (over 1000) into BlobStorage and keeps only the blob id in the item.
	public void exportBlobs(boolean clearValue) {
		byte[] data;
		long blobId;
		Value value;
		
		// Items that already have a blob id are skipped. The value is cleared only when clearValue
		// is set and putBlob returned a positive id, so a failed store keeps the data inline.
		for (MetadataItem item: items) {
			if (item.isType(Const.ValueTypes.MEMO, Const.ValueTypes.WIDEMEMO, Const.ValueTypes.STRING, Const.ValueTypes.WIDESTRING, Const.ValueTypes.BLOB)) {
				if (item.getBlobId() <= 0) {
					value = item.getValue();
					if (value.size(item) > 1000) {
						data = null;
						blobId = -1;
						switch (item.getType()) {
							case Const.ValueTypes.STRING:
							case Const.ValueTypes.MEMO:
							case Const.ValueTypes.WIDESTRING:
							case Const.ValueTypes.WIDEMEMO:
								// getBytes without a charset encodes with the platform default
								// charset.
								data = value.asString().getBytes();
								blobId = BlobStorage.putBlob(data);
								break;
							case Const.ValueTypes.BLOB:
								data = value.asBlob();
								blobId = BlobStorage.putBlob(data);
								break;
						}
						if (blobId > 0) {
							item.setBlobId(blobId);
							if (clearValue)
								value.setEmptyValue(item.getType());
						}
					}
				}
			}
		}
	}
	
	public void exportBlobs() {
		exportBlobs(true);
	}
	
	/**
	 * Each item of the same five types restores its own value through importBlob.
	 */
	public void importBlobs() {
		for (MetadataItem item : items) {
			if (item.isType(Const.ValueTypes.MEMO, Const.ValueTypes.WIDEMEMO, Const.ValueTypes.STRING, Const.ValueTypes.WIDESTRING, Const.ValueTypes.BLOB)) {
				item.importBlob();
			}
		}
	}

	public MetadataItems(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order (list, categories, map, flag byte) must match readFromParcel exactly.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
		dest.writeParcelable(categories, flags);
		dest.writeMap(fields);
		dest.writeByte((byte)(userModified ? 1 : 0));
	}
	
	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel in) {
		items = new ArrayList<MetadataItem>();
		in.readList(items, MetadataItem.class.getClassLoader());
		categories = in.readParcelable(MetadataItemCategories.class.getClassLoader());
		fields = in.readHashMap(HashMap.class.getClassLoader());
		userModified = in.readByte() == 1;
	}

	public static final Parcelable.Creator<MetadataItems> CREATOR = new Parcelable.Creator<MetadataItems>() {
		public MetadataItems createFromParcel(Parcel in) {
			return new MetadataItems(in);
		}

		public MetadataItems[] newArray(int size) {
			return new MetadataItems[size];
		}
	};

	/**
	 * Finds the row whose id matches and copies values for keys the row has. A non-null entry in
	 * values at the key's field index overrides the row value. Items without a value keep theirs,
	 * and since item.setValue is called directly nothing is marked modified.
	 */
	public void setValues(DataSet dataSet, int id, Values values) {
		boolean active = dataSet.locate("id", id);
		Value value;
		int index;
		
		for (MetadataItem item : items) {
			value = null;
			
			if (active && dataSet.hasField(item.getKey())) {
				value = dataSet.getValue(item.getKey());
			}
			
			if (values != null) {
				index = dataSet.fieldIndex(item.getKey());
				if (values.getItem(index) != null) {
					value = values.getItem(index);
				}
			}
			
			if (value != null)
				item.setValue(value);
		}
	}

	/**
	 * Items whose key is absent from the map keep their value; a null map changes nothing.
	 */
	public void setValues(ValueMap values) {
		Value value;
		
		if (values != null) {
			for (MetadataItem item : items) {
				value = values.get(item.getKey());
				
				if (value != null)
					item.setValue(value);
			}
		}
	}
}
