/*
 * Reads a JSON array of two-element arrays, each an integer id and a text, into a list of
 * LookupItem objects. Every item gets the dictionary name of the RequestGetLookup that produced
 * it.
 */
package pl.solnelix.gonetdroid.responses;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;

public class ResponseGetLookup extends Response
{
	private List<LookupItem> data;
	
	public ResponseGetLookup(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		JSONArray jsonArray = (JSONArray)value;
		
		int size = jsonArray.length();
		
		// Sized to the input; an empty array gives an empty list, not null.
		data = new ArrayList<LookupItem>(size);
		
		for (int j=0; j<size; j++)
		{
			String dictionary = "";
			
			// For any other request type the dictionary stays "".
			if (getRequest() instanceof RequestGetLookup)
				dictionary = ((RequestGetLookup)getRequest()).getDictionary();
			
			// Index 0 must be an int and index 1 a string; any other shape throws and fails the
			// load.
			data.add(new LookupItem(dictionary, ((JSONArray)jsonArray.get(j)).getInt(0), ((JSONArray)jsonArray.get(j)).getString(1)));
		}
	}
	
	public List<LookupItem> getData()
	{
		return data;
	}
	
	public void setData(List<LookupItem> data)
	{
		this.data = data;
	}
}
