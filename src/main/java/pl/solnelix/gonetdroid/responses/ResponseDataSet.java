/*
 * Turns a JSON object with data, fields and fieldsType arrays into a DataSet that subclasses then
 * read. loadResult delegates to loadDataSet. That method checks the three keys, takes the optional
 * type and value field names from a RequestDataSet, and builds the DataSet. Subclasses call
 * checkDataSetFields afterwards to require specific columns.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestDataSet;

public class ResponseDataSet extends Response
{
	public static final String DATA = "data";
	public static final String FIELDS = "fields";
	public static final String COUNT = "count";
	public static final String MAPPING = "mapping";
	public static final String MAPPING_FIELDKEYS = "fieldKeys"; 
	public static final String MAPPING_ITEMNAME = "itemName";
	public static final String FIELDSTYPE = "fieldsType";

	private DataSet data;

	protected ResponseDataSet(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		loadDataSet(value);
	}
	
	protected void loadDataSet(Object value) throws JSONException
	{
		JSONObject json = (JSONObject)value;
		
		// All three keys must be present; a missing one fails parsing with JSONException before
		// any DataSet is built.
		if (!json.has(FIELDS))
			throw new JSONException("Nieprawidłowy format odpowiedzi (brak elementu " + FIELDS + ")");
		
		if (!json.has(DATA))
			throw new JSONException("Nieprawidłowy format odpowiedzi (brak elementu " + DATA + ")");
		
		if (!json.has(FIELDSTYPE))
			throw new JSONException("Nieprawidłowy format odpowiedzi (brak elementu " + FIELDSTYPE + ")");
		
		String typeField = null;
		String valueField = null;
		
		// Only a RequestDataSet supplies type and value field names; for other requests both stay
		// null.
		if (getRequest() instanceof RequestDataSet)
		{
			typeField = ((RequestDataSet)getRequest()).getTypeField();
			valueField = ((RequestDataSet)getRequest()).getValueField();
		}
		
		// FIELDSTYPE is read with optJSONArray, so a present but non-array value reaches DataSet
		// as null instead of throwing.
		data = new DataSet(json.getJSONArray(DATA), json.getJSONArray(FIELDS), json.optJSONArray(FIELDSTYPE), typeField, valueField);
	}

	public DataSet getDataSet()
	{
		return data;
	}

	public void setDataSet(DataSet data)
	{
		this.data = data;
	}
	
	/**
	 * Collects every missing column before failing, so one exception names them all.
	 */
	protected void checkDataSetFields(String... fields) throws JSONException
	{
		String missingFields = "";
		
		for (int i = 0; i < fields.length; i++)
			if (!getDataSet().hasField(fields[i]))
				missingFields += fields[i] + " ";
		
		if (!Utils.isEmpty(missingFields))
			throw new JSONException("Nieprawidłowy format odpowiedzi - brak wymaganego pól: " + missingFields.trim());
	}
}
