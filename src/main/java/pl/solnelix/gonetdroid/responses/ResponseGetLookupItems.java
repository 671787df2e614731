/*
 * Parses a DataSet of dictionary, id and value rows. It then appends one row for each entry of the
 * request's own values that already holds a value. Each appended row is ordered to match the
 * DataSet's column order.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;

public class ResponseGetLookupItems extends ResponseDataSet
{
	public static final String DICTIONARY = "dictionary";
	public static final String ID = "id";
	public static final String VALUE = "value";

	public ResponseGetLookupItems(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		super.loadResult((JSONObject)value);
		checkDataSetFields(DICTIONARY, ID, VALUE);
		
		// Only a RequestGetLookupItems carries the values to merge; other requests stop after the
		// column check.
		if (getRequest() instanceof RequestGetLookupItems)
		{
			RequestGetLookupItems requestLookup = (RequestGetLookupItems)getRequest();
			int len = requestLookup.getValues().length();
			for (int i=0; i<len; i++)
			{
				JSONObject v = requestLookup.getValues().getJSONObject(i);
				
				if (v.has(VALUE)) // wyszukano tylko rekordy, które zwróciły nową zawartość
				{
					Values values = new Values();
					
					Value pDictionary = Value.getValue(v.getString(DICTIONARY), 1);
					Value pId = Value.getValue(Integer.valueOf(v.getInt(ID)), 2);
					// The value is stored as the raw JSON object, so strings, numbers and other
					// JSON types all pass through.
					Value pValue = Value.getValue(v.get(VALUE), 1);
					
					// Checked only when assertions are enabled; the loop below reads exactly three
					// columns regardless.
					assert (getDataSet().getFieldsCount() == 3) : "Odpowiedź na getLookupItems musi mieć tylko 3 pola"; 
					
					// Places each value by column name. With columns [id, dictionary, value], the
					// row becomes [pId, pDictionary, pValue].
					for (int j = 0; j < 3; j++)
					{
						String fieldname = getDataSet().getFieldName(j);
						
						if (fieldname.equals(DICTIONARY))
							values.add(pDictionary);
						if (fieldname.equals(ID))
							values.add(pId);
						if (fieldname.equals(VALUE))
							values.add(pValue);
					}
					
					getDataSet().add(values);
				}
			}
		}
	}
}
