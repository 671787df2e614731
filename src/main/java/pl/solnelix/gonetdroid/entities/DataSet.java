/*
 * Holds tabular data in memory: column names map to column positions, a parallel array holds each
 * column's type code, and each row is a Values list read by position. A cursor (current) is moved
 * by first, next and locate; the single-row getters, setValue, delete(), update and prepareRow act
 * on whichever row it points at. setGroupBy and setTotalSummary run calculateGroups, which splits
 * consecutive rows into GroupInfo runs and totals; the display methods then interleave group
 * headers and summary rows with the data rows. add, delete and sort do not recompute groups, so
 * calculateGroups must be called again after them. The set can be rebuilt from JSON, from a
 * Parcel, or copied from another set.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;

public class DataSet implements Parcelable {
	/**
	 * Column name to zero-based column position; every lookup by name goes through this map.
	 */
	private HashMap<String,Integer> fields;
	/**
	 * Type code per column position; may be null, in which case fieldType reports 0.
	 */
	private int[] fieldsType;
	private List<Values> data;
	private String groupBy;
	private Summary groupSummary;
	private ArrayList<GroupInfo> groups;
	private GroupInfo total;
	private Summary totalSummary;
	private String fieldDeleted = "usuniety";

	/**
	 * Cursor row index; -1 means no row is selected, and eof() treats it as past the end.
	 */
	private int current = -1;
	
	public DataSet(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * fields gives column names in order, and data holds one JSON array per row. When both
	 * fieldKey and fieldValueKey are non-empty, they are resolved to column positions and passed
	 * to every Values row; otherwise both positions stay -1.
	 */
	public DataSet(JSONArray data, JSONArray fields, JSONArray fieldsType, String fieldKey, String fieldValueKey) throws JSONException {
		int itemsCount = 0;
		// Wczytanie typów i nazw pol zestawu danych
		if(fieldsType != null) {
			itemsCount = fields.length();
			this.fieldsType = new int[itemsCount];
			for(int i = 0 ; i < itemsCount ; i++) {
				this.fieldsType[i] = fieldsType.getInt(i);
			}
		}
		itemsCount = fields.length();
		this.fields = new HashMap<String, Integer>(itemsCount);
		for(int i = 0; i < itemsCount ; i ++ ) {
			this.fields.put(fields.getString(i), Integer.valueOf(i));
		}
		
		int fieldId = -1;
		int fieldValueId = -1;
		
		if(!Utils.isEmpty(fieldKey) && !Utils.isEmpty(fieldValueKey)) {
			// Unboxing here throws if either key name is not among the columns.
			fieldId = this.fields.get(fieldKey);
			fieldValueId = this.fields.get(fieldValueKey);
		}
		// Wczytywanie danych		
		itemsCount = data.length();
		this.data = new ArrayList<Values>(itemsCount);
		for(int i = 0 ; i < itemsCount ; i ++)
			this.data.add(new Values(data.getJSONArray(i), this.fields, this.fieldsType, fieldId, fieldValueId));
	}
	
	/**
	 * Builds a set with the same columns; when clear is false, the row list is a new ArrayList
	 * holding the same Values objects, so changing a row object shows in both sets. Grouping,
	 * summaries and the cursor are not copied, so current starts at -1.
	 */
	public DataSet(DataSet dataSet, boolean clear) {
		if(clear || dataSet == null || dataSet.data == null)
			data = new ArrayList<Values>();
		else
			data = new ArrayList<Values>(dataSet.data);
		fields = new HashMap<String, Integer>(dataSet.fields);
		if(dataSet.fieldsType != null) {
			int l = dataSet.fieldsType.length;
			fieldsType = new int[l];
			for(int i = 0 ; i < l ; i ++)
				fieldsType[i] = dataSet.fieldsType[i];
		}
	}
	
	/**
	 * Turns a list of metadata items into a single-row set, one column per item. The cursor is
	 * placed on that row, so getValue(fieldName) works at once.
	 */
	public DataSet(MetadataItems data) {
		current = 0;
		this.data = new ArrayList<Values>(1);
		Values v = new Values();
		fields = new HashMap<String, Integer>(data.getItems().size());
		fieldsType = new int[data.getItems().size()];
		for(int i = 0 ; i < data.getItems().size() ; i++) {
			fields.put(data.getItems().get(i).getKey(), i);
			fieldsType[i] = data.getItems().get(i).getType();
			v.add(data.getItems().get(i).getValue());
		}
		
		this.data.add(v);
	}
	
	/**
	 * The given type array is kept as is, not copied, so later changes to it by the caller show
	 * here. The set starts with no rows.
	 */
	public DataSet(String[] fields, int[] fieldsType) {
		this.fieldsType = fieldsType;
		// Wczytywanie nazw pol
		int itemsCount = fields.length;
		this.fields = new HashMap<String, Integer>(itemsCount);
		for(int i = 0; i < itemsCount ; i ++ ) {
			this.fields.put(fields[i], Integer.valueOf(i));
		}		
		// Rekord danych
		data = new ArrayList<Values>();
	}
	
	public DataSet(DataSet dataSet) {
		this(dataSet, false);
	}	

	public DataSet(JSONObject dataSet) throws JSONException {
		this(dataSet.getJSONArray("data"), dataSet.getJSONArray("fields"), dataSet.getJSONArray("fieldsType"));
	}
	
	public DataSet(JSONArray data, JSONArray fields, JSONArray fieldsType) throws JSONException {
		this(data, fields, fieldsType, null, null);
	}
	
	/**
	 * Writes fieldsType, fields, count and data. Column names are put into an array by their
	 * stored position, so "fields" keeps the column order. A JSONException is swallowed, so the
	 * result may hold only the keys written before it.
	 */
	public JSONObject toJSONObject() {
		JSONObject result = new JSONObject();
		try {
			if(fieldsType != null && fieldsType.length > 0) {
				JSONArray keys = Utils.intArrayToJSONArray(fieldsType);
				result.put("fieldsType", keys);
			}
			if(fields != null) {
				String[] fieldNames = new String[fields.size()];
				for(Map.Entry<String, Integer> field: fields.entrySet())
					fieldNames[field.getValue().intValue()] = field.getKey();
				result.put("fields", Utils.stringArrayToJSONArray(fieldNames));
			}
			if(data != null) {
				result.put("count", data.size());
				JSONArray recordsArray = new JSONArray();
				int l = data.size(), k ;
				Values record;
				JSONArray recordArray;
				for(int i = 0 ; i < l ; i ++) {
					record = data.get(i);
					recordArray = new JSONArray();
					// Type 0 is used for every cell when no types are known.
					k = 0;
					for(int j = 0 ; j < record.size() ; j ++) {
						if(fieldsType != null && fieldsType.length > 0)
							k = fieldsType[j];
						recordArray.put(record.getItem(j).getJSONObject(k));
					}
					recordsArray.put(recordArray);
				}
				result.put("data", recordsArray); 
			}
		}
		catch(JSONException ex) {
			
		}
		return result;		
	}
	
	public String listFields() {
		if(fields == null || fields.size() == 0)
			return "Brak definicji pól";
		
		StringBuilder sb = new StringBuilder(); 
		sb.append("(");
		for(Map.Entry<String, Integer> field: fields.entrySet()) {
			sb.append(field.getKey() + " [" + field.getValue() + "] ");
		}
		sb.append(")");	
		return sb.toString();
	}
	
	public int count() {
		return data == null ? 0 : data.size();
	}
	
	/**
	 * Returns 0 when grouping is off, even if old groups are still stored.
	 */
	public int getGroupCount() {
		if(groups == null || Utils.isEmpty(groupBy))
			return 0;
		
		return groups.size();
	}
	
	/**
	 * Counts display lines when each run of equal group values adds type extra lines. For example,
	 * 3 rows with group values A, A, B and type 2 give 3 + 2 + 2 = 7. A missing field or an empty
	 * set returns the plain row count.
	 */
	public int getCount(String groupFieldName, int type) {
		int result = count();
		if(!hasField(groupFieldName) || isEmpty())
			return result;
		
		// The first run is counted here, because the loop below only counts changes of value.
		result += type;
		String currentGroup = getValue(0, groupFieldName).asString();
		for(int i = 0 ; i < count() ; i++ ) {
			if(!currentGroup.equals(getValue(i, groupFieldName).asString())) {
				result += type;
				currentGroup = getValue(i, groupFieldName).asString();
			}
		}
		return result;
	}
	
	/**
	 * Maps a display position to {row index, line kind}, where kind 1 is a group header, 0 is a
	 * data row and 2 is a group summary (summaries only when type is 2). The loop walks positions
	 * 0..index and steps a small state machine. With rows A, A, B and type 2, positions 0..6 give
	 * (0,1), (0,0), (1,0), (1,2), (2,1), (2,0), (2,2).
	 */
	public int[] translateIndex(int index, String groupFieldName, int type) {
		int[] result = new int[] { index, 0 };
		if(!hasField(groupFieldName) || isEmpty())
			return result;

		int count = getCount(groupFieldName, type);
		String currentGroup = "";
		int z = 0; 
		currentGroup = getValue(z, groupFieldName).asString();
		// Type 2 layout: header, the rows of the group, then a summary line for each group.
		if(type == 2) {
			for(int i = 0 ; i < count ; i++ ) {
				if(i == 0) {
					result[0] = 0;
					result[1] = 1;
				}
				else {
					switch(result[1]) {
					case 0: // Normalnie wybrano rekord
						// The last row always closes its group with a summary line.
						if(z == count() - 1) {
							result[1] = 2;
							break;
						}
						if(currentGroup.equals(getValue(z+1, groupFieldName).asString())) {
							z++;
							result[0] = z;
							break;
						}
						else
							result[1] = 2;
						break;
					case 1: // Wybrano tytul
						result[1] = 0;
						break;
					// After a summary, the next position is the header of the group that starts at
					// the following row.
					case 2: // Wybrano sumę grupy
						result[1] = 1;
						z++;
						result[0] = z;
						currentGroup = getValue(z, groupFieldName).asString();
						break;						
					}
				}		
				if(index == i)
					return result;
			}
		}
		// Type 1 layout: only a header before each group, with no summary lines. Rows A, A, B give
		// (0,1), (0,0), (1,0), (2,1), (2,0).
		if(type == 1) {
			for(int i = 0 ; i < count ; i++ ) {
				if(i == 0) {
					result[0] = 0;
					result[1] = 1;
				}
				else {
					switch(result[1]) {
					case 0: // Normalnie wybrano rekord
						if(z < count() - 1) {
							z++;
							result[0] = z;
							if(!currentGroup.equals(getValue(z, groupFieldName).asString())) {
								result[1] = 1;
								currentGroup = getValue(z, groupFieldName).asString();
							}
						}
						break;
					case 1: // Wybrano tytul
						result[1] = 0;
						break;
					}
				}
				if(index == i)
					return result;
			}
		}		
		// Reached when index is at or past the computed count, or when type is neither 1 nor 2; it
		// returns the last state reached.
		return result;
	}
	
	public Values getRow(int index) {
		if(index < 0 || data == null || index >= data.size())
			return null;
		
		return data.get(index);
	}
	
	public int fieldIndex(String fieldName) {
		if(Utils.isEmpty(fieldName) || fields == null || !fields.containsKey(fieldName))
			return -1;
		
		return fields.get(fieldName);
	}
	
	/**
	 * Does a linear scan of the name map; if two names share a position, the last one visited
	 * wins. Returns null when no name has that position.
	 */
	public String getFieldName(int fieldIndex) {
		String result = null;
		
		if(fields != null) {
			for(Map.Entry<String, Integer> field: fields.entrySet())
			{
				if(field.getValue() == fieldIndex)
					result = field.getKey();
			}			
		}
		
		return result;
	}
	
	public int getFieldsCount() {
		return fields == null ? 0 : fields.size();
	}	
	
	/**
	 * Returns 0 for an unknown field, an out-of-range position or missing types.
	 */
	public int fieldType(String fieldName) {
		int index = fieldIndex(fieldName);
		if(fieldsType == null || fieldsType.length == 0 || index < 0 || index >= fieldsType.length)
			return 0;
		
		return fieldsType[index];
	}
	
	public boolean hasField(String fieldName) {
		return Utils.isEmpty(fieldName) || fields == null || !fields.containsKey(fieldName) ? false : true;
	}
	
	/**
	 * Returns null instead of throwing for a bad row or unknown field; callers that chain
	 * asString() on it must check the field first.
	 */
	public Value getValue(int row, String fieldName) {
		if(row < 0 || data == null || row >= data.size() || fields == null || Utils.isEmpty(fieldName) || !fields.containsKey(fieldName))
			return null;
		return data.get(row).getItem(fields.get(fieldName));
	}
	
	public int optValueInt(String fieldName, int defValue) {
		return optValueInt(current, fieldName, defValue);
	}
	
	public int optValueInt(int row, String fieldName, int defValue) {
		if(row < 0 || data == null || row >= data.size() || fields == null || Utils.isEmpty(fieldName) || !fields.containsKey(fieldName))
			return defValue;
		return data.get(row).getItem(fields.get(fieldName)).asInteger();
	}	
	
	/**
	 * The lookup moves the cursor to the matching row, and the return value is read from that row;
	 * on a miss, defValue is returned and the cursor is left past the end.
	 */
	public String getValueString(String keyFieldName, String keyFieldValue, String retFieldName, String defValue) {
		return locate(keyFieldName, keyFieldValue) ? getValue(retFieldName).asString() : defValue;
	}
	
	public String getValueString(String[] keyFieldName, Object[] keyFieldValue, String retFieldName, String defValue) {
		return locate(keyFieldName, keyFieldValue) ? getValue(retFieldName).asString() : defValue;
	}
	
	public int getValueInteger(String keyFieldName, String keyFieldValue, String retFieldName, int defValue) {
		return locate(keyFieldName, keyFieldValue) ? getValue(retFieldName).asInteger() : defValue;		
	}
	
	public double getValueDouble(String keyFieldName, String keyFieldValue, String retFieldName, double defValue) {
		return locate(keyFieldName, keyFieldValue) ? getValue(retFieldName).asDouble() : defValue;
	}	
	
	public Value getValue(String fieldName) {
		return getValue(current, fieldName);
	}
	
	/**
	 * Only applies to type 2 columns; others return 0. Because min starts at 0, a column whose
	 * values are all positive returns 0. The scan moves the cursor and leaves it past the end.
	 */
	public int minValue(String fieldName) {
		int min = 0;
		
		if(!hasField(fieldName) || fieldType(fieldName) != 2 || isEmpty())
			return min;
		
		int index = fieldIndex(fieldName);
		first();
		while(!eof()) {
			int val = data.get(current).getItem(index).asInteger();
			if(val < min)
				min = val;
			next();
		}		
		
		return min;		
	}
	
	/**
	 * Finds the first row whose fields all equal the given values, comparing their string forms,
	 * and leaves the cursor on it. The current row is tried first, so repeated lookups of the same
	 * key skip the scan. On a miss the cursor ends past the last row and eof() is true.
	 */
	public boolean locate(String[] keyFieldName, Object[] keyFieldValue) {
		boolean result = false;
		if(keyFieldName.length != keyFieldValue.length)
			throw new RuntimeException("Obie tablice w metodzie locate muszą być tej samej długości!");
		if(isEmpty())
			return false;
		if(current >= 0 && current <= data.size() - 1) {
			result = true;
			for(int i = 0 ; i < keyFieldName.length && result ; i ++)
			{
				result = result && getValue(keyFieldName[i]).asString().equals(keyFieldValue[i].toString());
			}
			if(result)
				return true;
		}
		first();
			
		while(!eof()) {
			result = true;
			for(int i = 0 ; i < keyFieldName.length && result ; i ++)
			{
				result = result && getValue(keyFieldName[i]).asString().equals(keyFieldValue[i].toString());
			}
			if(result)
				break;
			next();
		}
		return result;
	}
	
	/**
	 * True only if every given value is found in the field; each check moves the cursor, so it
	 * ends on the row of the last value found. With no values given it returns true for a
	 * non-empty set.
	 */
	public boolean exists(String keyFieldName, Object... keyFieldValues) {
		if(isEmpty())
			return false;
		
		boolean result = true;

		for(int i = 0 ; i < keyFieldValues.length ; i++) {
			result = result && locate(keyFieldName, keyFieldValues[i].toString());
			if(!result)
				break;
		}
		
		return result;
	}
	
	public boolean locate(String keyFieldName, int keyFieldValue) {
		return locate(new String[]{ keyFieldName }, new Object[] { Integer.valueOf(keyFieldValue) });
	}
	
	public boolean locate(String keyFieldName, String keyFieldValue) {
		return locate(new String[]{ keyFieldName }, new Object[] { keyFieldValue });
	}
	
	/**
	 * Writes into the cursor row with no bounds or name check; the cursor must point at a valid
	 * row and the field must exist.
	 */
	public void setValue(String fieldName, Value value) {
		data.get(current).setItem(fields.get(fieldName), value);
	}
	
	public void first() {
		current = data == null || data.size() == 0 ? -1 : 0;
	}
	
	public boolean isEmpty() {
		return data == null || data.size() == 0;
	}
	
	public boolean eof() {
		return data == null || current > data.size() - 1 || current < 0;
	}
	
	/**
	 * Only moves forward; eof() reports when the cursor passes the last row.
	 */
	public void next() {
		if(data != null)
			current++;
	}
	
	public void add(Values v) {
		data.add(v);
	}
	
	/**
	 * Removes the first row whose field equals value. The cursor keeps its index, which then
	 * points at the row that followed the deleted one.
	 */
	public void delete(String fieldName, int value) {
		if(locate(fieldName, value))
			delete();
	}	
	
	public void delete(int position) {
		if(position < 0 || position >= data.size())
			return;
		data.remove(position);
	}
	
	public void delete() {
		if(current < 0 || current >= data.size())
			return;
		delete(current);
	}
	
	/**
	 * Builds a name-to-value object for the cursor row, with each cell written according to its
	 * column type; it needs fieldsType and a valid cursor.
	 */
	public JSONObject currentRowAsJSONObject() throws JSONException {
		JSONObject result = new JSONObject();
		Values row = getRow(current);
		for(String key: fields.keySet()) {
			result.put(key, row.getItem(fields.get(key)).getJSONObject(fieldsType[fields.get(key)]));
		}
		return result;
	}
	
	/**
	 * An in-place exchange sort on the string form of the field, O(n²) comparisons. Numbers are
	 * compared as text, so "10" sorts before "9", and rows with equal keys may change their
	 * relative order.
	 */
	public void sort(String fieldName, boolean asc) {
		for(int i = 0 ; i < data.size() - 1 ; i ++) {
			for(int j = i + 1 ; j < data.size() ; j ++) {
				if(asc) {
					if(getValue(i, fieldName).asString().compareTo(getValue(j, fieldName).asString()) > 0) {
						Values tmp = data.get(i);
						data.set(i, data.get(j));
						data.set(j, tmp);
					}
				}
				else {
					if(getValue(i, fieldName).asString().compareTo(getValue(j, fieldName).asString()) < 0) {
						Values tmp = data.get(i);
						data.set(i, data.get(j));
						data.set(j, tmp);
					}					
				}
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy; changing it changes this set's columns.
	 */
	public HashMap<String, Integer> getFields() {
		return fields;
	}
	
	/**
	 * Rows plus one header per group, plus one summary line per group when the first group carries
	 * summary values. For example, 5 rows in 2 groups with summaries give 5 + 2 + 2 = 9.
	 */
	public int getDisplayCount() {
		int result = count();
		
		if(Utils.isEmpty(groupBy) || groups == null || groups.size() <= 0)
			return result;
		
		result += groups.size();
		if(groups.get(0).getValues() != null)
			result += groups.size();
		
		return result;
	}
	
	/**
	 * Returns the GroupInfo for a header or summary position, or the Values row for a data
	 * position, using the positions stored by calculateGroups. A data position maps to row
	 * dataStart + display - positionStart - 1; for a group with positionStart 4 and dataStart 3,
	 * display 5 gives row 3.
	 */
	public Object getDisplayItem(int displayIndex) {
		Object result = null;
		
		if(Utils.isEmpty(groupBy) || groups == null || groups.size() <= 0) {
			if(displayIndex < getDisplayCount())
				return getRow(displayIndex);
			
			return null;
		}
		
		for(int i = 0 ; i < groups.size() ; i ++) {
			result = groups.get(i);
			if(displayIndex == ((GroupInfo)result).getPositionStartIndex()) 
				break;
			if(displayIndex == ((GroupInfo)result).getPositionEndIndex() && ((GroupInfo) result).getValues() != null)
				break;
			if(displayIndex <= ((GroupInfo)result).getPositionEndIndex() && displayIndex > ((GroupInfo)result).getPositionStartIndex()) {
				result = getRow(((GroupInfo)result).getDataStartIndex() + displayIndex - ((GroupInfo)result).getPositionStartIndex() - 1);
				break;
			}
			// Cleared so a position outside this group is not reported as the group itself.
			result = null;
		}
		return result;
	}
	
	/**
	 * Uses the same position tests as getDisplayItem: 1 for a header, 2 for a summary, 0 for a
	 * data row, and -1 when no group covers the position.
	 */
	public int getViewType(int displayIndex) {
		int result = -1;
		
		if(Utils.isEmpty(groupBy) || groups == null || groups.size() <= 0)
			return displayIndex >= getDisplayCount() ? -1 : 0;
		
		for(int i = 0 ; i < groups.size() ; i ++) {
			GroupInfo g = groups.get(i);
			if(displayIndex == g.getPositionStartIndex()) {
				result = 1;
				break;
			}
			if(displayIndex == g.getPositionEndIndex() && g.getValues() != null) {
				result = 2;
				break;
			}
			if(displayIndex <= g.getPositionEndIndex() && displayIndex > g.getPositionStartIndex()) {
				result = 0;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * An empty groupFieldName is allowed and turns grouping off, leaving only the totals. If any
	 * named field is missing, an error is logged and nothing is changed. Otherwise the settings
	 * are stored and groups are rebuilt at once.
	 */
	public void setGroupBy(String groupFieldName, Summary agregates, Summary averages) {
		if(!Utils.isEmpty(groupFieldName) && !hasField(groupFieldName)) {
			Log.logError(this, "Nieprawidłowe pole grupujące (" + groupFieldName + ")!");
			return;
		}
		if(agregates != null) {
			for(int i = 0 ; i < agregates.size() ; i ++) {
				if(!hasField(agregates.get(i).getKey())) {
					Log.logError(this, "Nieprawidłowe pole agregatu (" + agregates.get(i).getKey() + ")!");
					return;					
				}
			}
		}
		if(averages != null) {
			for(int i = 0 ; i < averages.size() ; i ++) {
				if(!hasField(averages.get(i).getKey())) {
					Log.logError(this, "Nieprawidłowe pole agregatu (" + averages.get(i).getKey() + ")!");
					return;					
				}
			}
		}
		groupBy = groupFieldName;
		groupSummary = agregates;
		totalSummary = averages;
		
		calculateGroups();
	}
	
	public void setTotalSummary(Summary averages) {
		if(averages != null) {
			for(int i = 0 ; i < averages.size() ; i ++) {
				if(!hasField(averages.get(i).getKey())) {
					Log.logError(this, "Nieprawidłowe pole agregatu (" + averages.get(i).getKey() + ")!");
					return;					
				}
			}
		}
		this.totalSummary = averages;

		calculateGroups();	
	}
	
	/**
	 * Scans the rows once and starts a new group whenever the group field's text differs from the
	 * previous row's, so only consecutive equal values form a group; unsorted data can give
	 * several groups with the same name. Summary kinds: 0 sum, 1 average, 2 minimum, 3 maximum.
	 * Each group's display start is the previous group's end position plus one.
	 */
	public void calculateGroups() {
		int startIndex = 0;
		int startGroupIndex = 0;
		double[] groupSummaryValues = null;
		double[] totalValues = null;
		
		if(groups == null)
			groups = new ArrayList<GroupInfo>();
		else
			groups.clear();
		
		// Without grouping, only the totals are rebuilt and the groups list stays empty.
		if(Utils.isEmpty(groupBy)) {
			calculateTotal();
			return;
		}
		
		// On an empty set the groups are cleared, but the previous total is kept.
		if(isEmpty())
			return;
		groupSummaryValues = reset(groupSummary);
		String currentGroup = getValue(0, groupBy).getText(fieldType(groupBy));
		startIndex = 0;
		startGroupIndex = 0;
		totalValues = reset(totalSummary);
		for(int i = 0 ; i < count() ; i ++) {
			if(!getValue(i, groupBy).getText(fieldType(groupBy)).equals(currentGroup)) {
				if(groupSummary != null) {
					for(int j = 0 ; j < groupSummary.size() ; j ++)
						if(groupSummary.get(j).getType() == 1) {
							// Averages are divided by the rows in the closed group, from
							// startIndex to i - 1; the values 2, 4, 6 sum to 12, and 12 / 3 = 4.
							groupSummaryValues[j] /= (i - startIndex);
						}					
				}
				// Group ids are 0, -1, -2 and so on, taken from the current size of the list.
				groups.add(new GroupInfo(groups.size() * -1, currentGroup, startIndex, i - 1, startGroupIndex, groupSummaryValues, groupSummary != null ? groupSummary.getSummaryId() : -1));
				groupSummaryValues = reset(groupSummary);
				startIndex = i;
				startGroupIndex = groups.get(groups.size() - 1).getPositionEndIndex() + 1;
				currentGroup = getValue(i, groupBy).getText(fieldType(groupBy));
			}
			if(groupSummary != null) {				
				for(int j = 0 ; j < groupSummary.size() ; j ++) {
					double val = getValue(i, groupSummary.get(j).getKey()).asDouble();
					switch(groupSummary.get(j).getType()) {
					case 0:
					case 1:
						groupSummaryValues[j] += val;
						break;
					case 2:
						if(val < groupSummaryValues[j])
							groupSummaryValues[j] = val;
						break;
					case 3:
						if(val > groupSummaryValues[j])
							groupSummaryValues[j] = val;
						break;
					}
				}
			}
			if(totalValues != null) {
				for(int j = 0 ; j < totalSummary.size() ; j ++) {
					double val = getValue(i, totalSummary.get(j).getKey()).asDouble();
					switch(totalSummary.get(j).getType()) {
					case 0:
					case 1:
						totalValues[j] += val;
						break;
					case 2:
						if(val < totalValues[j])
							totalValues[j] = val;
						break;
					case 3:
						if(val > totalValues[j])
							totalValues[j] = val;
						break;
					}
				}
			}					
		}
		// The last group has no following value change to close it, so it is finished after the
		// loop.
		if(groupSummary != null) {
			for(int j = 0 ; j < groupSummary.size() ; j ++)
				if(groupSummary.get(j).getType() == 1) {
					groupSummaryValues[j] /= (count() - startIndex);
				}					
		}
		groups.add(new GroupInfo(groups.size() * -1, currentGroup, startIndex, count() - 1, startGroupIndex, groupSummaryValues, groupSummary != null ? groupSummary.getSummaryId() : -1));	
		if(totalValues != null) {
			for(int i = 0 ; i < totalSummary.size() ; i ++) {
				if(totalSummary.get(i).getType() == 1)
					totalValues[i] /= count(); 
			}
			// The total uses id -100 and zero positions; it is reached through getTotal, not
			// through the groups list.
			total = new GroupInfo(-100, "", 0, 0, 0, totalValues, totalSummary.getSummaryId());
		}	
	}
	
	/**
	 * Works like the total part of calculateGroups, for use when there is no grouping. It does
	 * nothing when no total summary is set or the set is empty, and then the previous total is
	 * kept.
	 */
	public void calculateTotal() {
		double[] wynik = reset(totalSummary); 
		if(wynik == null || isEmpty()) 
			return;
		for(int i = 0 ; i < count() ; i ++) {
			for(int j = 0 ; j < totalSummary.size() ; j ++) {
				double val = getValue(i, totalSummary.get(j).getKey()).asDouble();
				switch(totalSummary.get(j).getType()) {
				case 0:
				case 1:
					wynik[j] += val;
					break;
				case 2:
					if(val < wynik[j])
						wynik[j] = val;
					break;
				case 3:
					if(val > wynik[j])
						wynik[j] = val;
					break;
				}
			}
		}	
		for(int i = 0 ; i < totalSummary.size() ; i ++) {
			if(totalSummary.get(i).getType() == 1)
				wynik[i] /= count(); 
		}
		total = new GroupInfo(-100, "", 0, 0, 0, wynik, totalSummary.getSummaryId());		
		return;
	}
	
	/**
	 * Gives the starting accumulator for each summary kind: 0 for sums and averages, 1E06 for
	 * minimum and -1E06 for maximum. A column whose values all lie above 1E06 therefore reports
	 * 1E06 as its minimum. Returns null when there are no summary entries.
	 */
	private double[] reset(Summary s) {
		double[] wynik = null;
		if(s == null || s.size() == 0) 
			return wynik;
		
		wynik = new double[s.size()];
		for(int i = 0 ; i < s.size() ; i++) {
			switch(s.get(i).getType()) {
			case 0:
			case 1:
				wynik[i] = 0;
				break;
			case 2:
				wynik[i] = 1E06;
				break;
			case 3:
				wynik[i] = -1E06;
				break;
			}
		}
		return wynik;
	}
	
	public void print() {
		
	}
	
	public GroupInfo getTotal() {
		return total;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match readFromParcel field by field. The name map is written as a
	 * count followed by name and position pairs.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(fields.size());
		for(String key: fields.keySet()) {
			dest.writeString(key);
			dest.writeInt(fields.get(key).intValue());
		}
		
		dest.writeIntArray(fieldsType);
		dest.writeList(data);
		dest.writeString(groupBy);
		dest.writeParcelable(groupSummary, flags);
		dest.writeList(groups);
		dest.writeParcelable(totalSummary, flags);
		dest.writeParcelable(total, flags);
		dest.writeString(fieldDeleted);
		
	}

	private void readFromParcel(Parcel in) {
		int itemsCount = in.readInt();
		fields = new HashMap<String, Integer>(itemsCount);
		for(int i = 0 ; i < itemsCount ; i++) {
			String key = in.readString();
			fields.put(key, in.readInt());
		}
		fieldsType = in.createIntArray();
		data = new ArrayList<Values>();
		in.readList(data, Values.class.getClassLoader());
		groupBy = in.readString();
		groupSummary = in.readParcelable(Summary.class.getClassLoader());
		groups = new ArrayList<GroupInfo>();
		in.readList(groups, GroupInfo.class.getClassLoader());
		totalSummary = in.readParcelable(Summary.class.getClassLoader());
		total = (GroupInfo) in.readParcelable(GroupInfo.class.getClassLoader());
		fieldDeleted = in.readString();
		// The cursor is not parcelled, so a restored set starts with no row selected.
		current = -1;
	}
	
	public static final Parcelable.Creator<DataSet> CREATOR = new Parcelable.Creator<DataSet>() {

		@Override
		public DataSet createFromParcel(Parcel source) {
			return new DataSet(source);
		}

		@Override
		public DataSet[] newArray(int size) {
			return new DataSet[size];
		}
	};


	/**
	 * Prints column names in map order, which need not be column order, then the type names by
	 * position, then the names by position, then one line per row.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		if(fields != null && fields.size() > 0) {
			sb.append("[");
			for(Map.Entry<String, Integer> field: fields.entrySet()) {
				i++;
				if(i == fields.size())
					sb.append(field.getKey());
				else
					sb.append(field.getKey() + ",");
			}
			sb.append("]\n");
		}
		String pola = null;
		String name = null;
		if(fieldsType != null && fieldsType.length > 0) {
			sb.append("[");
			for(i = 0 ; i < fieldsType.length ; i ++) {
				name = getFieldName(i);
				if(i == fieldsType.length - 1) {
					sb.append(Const.ValueTypes.getTypeName(fieldsType[i]));
					if(name != null)
						pola = Utils.ifNull(pola, "") + name;
				}
				else {
					sb.append(Const.ValueTypes.getTypeName(fieldsType[i]) + ",");
					if(name != null)
						pola = Utils.ifNull(pola, "") + name + ",";
				}
			}
			sb.append("]\n");
		}
		if(pola != null)
			sb.append("[" + pola + "]\n");
		if(data != null ) {
			for(Values values: data)
				sb.append(values.toString() + "\n");
		}
		return sb.toString();
		
	}

	/**
	 * Replaces the row whose "id" field equals id; the set must have an "id" column, and nothing
	 * happens when no row matches.
	 */
	public void update(int id, Values values) {
		if(locate("id", id))
			data.set(current, values);
	}
	
	/**
	 * Builds a full row in column order. For a new row, the "id" column gets id as a type 2 value
	 * and other columns take the value from values, or an empty value of the column's type when it
	 * is absent. For an existing row, the lookup moves the cursor to that id, absent columns are
	 * cloned from the stored row, and the result is null when the id is not found.
	 */
	public Values prepareRow(int id, boolean isNew, ValueMap values) {
		Values result = new Values();
		int k;
		if(!isNew && !locate("id", id))
			result = null;
		else if(isNew) {
			Value value;
			for(k = 0 ; k < fieldsType.length; k ++) {
				String field = getFieldName(k);
				int type = fieldsType[k];
				if(field.equals("id"))
					value = Value.getValue(Integer.valueOf(id), 2);
				else {
					value = values.get(field);
    				if(value == null)
    					value = Value.getValue(null, type);
    			}
				result.add(value);
			}
		}
		else {
			for(k = 0 ; k < fieldsType.length; k ++) {
				String field = getFieldName(k);
    			Value v = values.get(field);
    			if(v == null) {
    				try {
						v = (Value)getValue(field).clone();
					} catch (CloneNotSupportedException e) {} // Not expected
    			}
    			result.add(v);
    		}
		}
		return result;
		
	}
	
	/**
	 * Maps each column name to the cursor row's value in its stream form, using the column type;
	 * an empty set gives an empty map.
	 */
	public HashMap<String, Object> getRowAsObject() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		if(!isEmpty()) {
			String key;
			int index, type;
			Value value;
			for(Map.Entry<String,Integer> entry: fields.entrySet()) {
				key = entry.getKey();
				index = entry.getValue();
				type = fieldsType[index];
				value = data.get(current).getItem(index);
				result.put(key, value.getJSONObjectStream(type));
			}
		}
		return result;
	}	
	
    public String getFieldDeleted() {
		return fieldDeleted;
	}

	public void setFieldDeleted(String fieldDeleted) {
		this.fieldDeleted = fieldDeleted;
	}	
}
