/*
 * Parses a DataSet of rows that each hold a table id, record id, key, field type and value.
 * Callers first select a current table and record, either with setCurrent or setCurrentFromFirst.
 * The typed getters then look up the value of a key within that pair. Every lookup moves the
 * DataSet cursor, so reads share that cursor with getRecordsId.
 */
package pl.solnelix.gonetdroid.responses;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetFields extends ResponseDataSet
{
	public static final String TABLEID = "tableId";
	public static final String KEY = "key";
	public static final String RECORDID = "recordId";
	public static final String FIELDTYPE = "fieldType";
	public static final String VALUE = "value";
	
	/**
	 * Together with currentRecordId, this is the pair every getValue variant filters on; both are
	 * 0 until setCurrent is called.
	 */
	int currentTableId;
	int currentRecordId;
	
	public ResponseGetFields(Request request)
	{
		super(request);
	}
	
	@Override
	protected void loadResult(Object value) throws JSONException
	{
		super.loadResult((JSONObject)value);
		checkDataSetFields(TABLEID, KEY, RECORDID, FIELDTYPE, VALUE);
	}
	
	public void setCurrent(int tableId, int recordId)
	{
		this.currentTableId = tableId;
		this.currentRecordId = recordId;
	}
	
	/**
	 * Returns the distinct record ids of one table in first-seen order. With rows (1,10), (1,10),
	 * (1,11), (2,10), getRecordsId(1) gives [10, 11].
	 */
	public ArrayList<Integer> getRecordsId(int tableId)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		DataSet d = getDataSet();
		// Walks the whole DataSet from the first row, leaving the cursor at end of data when done.
		d.first();
		
		while (!d.eof())
		{
			// The indexOf check removes duplicates, because one record has a row for each of its
			// keys.
			if (d.getValue(TABLEID).asInteger() == tableId && ids.indexOf(d.getValue(RECORDID).asInteger()) < 0)
				ids.add(d.getValue(RECORDID).asInteger());
			d.next();
		}
		
		return ids;
	}
	
	public String getValueString(String key)
	{
		// locate needs the table, record and key to all match, and on success leaves the cursor on
		// that row for the following getValue(VALUE); a miss returns "" here.
		if (getDataSet().locate(new String[] { TABLEID, RECORDID, KEY }, new Object[] { currentTableId, currentRecordId, key }))
			return getDataSet().getValue(VALUE).asString();
		else
			return "";
	}
	
	public Value getValue(String key)
	{
		// Unlike the other getters, a miss returns null, so callers must check it.
		if (getDataSet().locate(new String[] { TABLEID, RECORDID, KEY }, new Object[] { currentTableId, currentRecordId, key }))
			return getDataSet().getValue(VALUE);
		else
			return null;
	}
	
	public int getValueInteger(String key, int defaultValue)
	{
		if (getDataSet().locate(new String[] { TABLEID, RECORDID, KEY }, new Object[] { currentTableId, currentRecordId, key }))
			return getDataSet().getValue(VALUE).asInteger();
		else
			return defaultValue;
	}

	public long getValueLong(String key, long defaultValue)
	{
		if (getDataSet().locate(new String[] { TABLEID, RECORDID, KEY }, new Object[] { currentTableId, currentRecordId, key }))
			return getDataSet().getValue(VALUE).asLong();
		else
			return defaultValue;
	}

	public double getValueDouble(String key, double defaultValue)
	{
		if (getDataSet().locate(new String[] { TABLEID, RECORDID, KEY }, new Object[] { currentTableId, currentRecordId, key }))
			return getDataSet().getValue(VALUE).asDouble();
		else
			return defaultValue;
	}
	
	/**
	 * Selects the table and record of the first row as current, moving the cursor to that row.
	 */
	public void setCurrentFromFirst()
	{
		getDataSet().first();
		setCurrent(getDataSet().getValue(TABLEID).asInteger(), getDataSet().getValue(RECORDID).asInteger());
	}
}
