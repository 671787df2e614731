/*
 * Parses a JSON object and fails with JSONException unless the licence name, licence number and
 * support date keys are present.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetLicence extends ResponseJSONObject
{
	public static final String LICENCENAME = "licenceName";
	public static final String LICENCENUMBER = "licenceNumber";
	public static final String SUPPORTDATE = "supportDate";
	
	public ResponseGetLicence(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		super.loadResult((JSONObject)value);
		checkJSONFields(LICENCENAME, LICENCENUMBER, SUPPORTDATE);
	}
}
