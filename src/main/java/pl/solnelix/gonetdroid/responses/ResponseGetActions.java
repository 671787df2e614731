/*
 * Parses the reply as a DataSet and then fails with JSONException unless all eight listed columns
 * are present.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetActions extends ResponseDataSet
{
	public static final String ID = "id";
	public static final String ICO = "ico";
	public static final String ACTIONTYPE = "actionType";
	public static final String CAPTION = "caption";
	public static final String CATEGORYID = "categoryId";
	public static final String CATEGORYICO = "categoryIco";
	public static final String CATEGORYCAPTION = "categoryCaption";
	public static final String TABLEID = "tableId";
	
	public ResponseGetActions(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		// ResponseDataSet builds the DataSet first; checkDataSetFields needs it to exist.
		super.loadResult((JSONObject)value);
		checkDataSetFields(ID, ICO, ACTIONTYPE, CAPTION, CATEGORYID, CATEGORYICO, CATEGORYCAPTION, TABLEID);
	}
}
