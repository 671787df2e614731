package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Color dictionary. The columns id, color and name must all be present, or loading fails.
 */
public class ResponseGetColors extends ResponseDataSet
{
	public static final String ID = "id";
	public static final String COLOR = "color";
	public static final String NAME = "name";

	public ResponseGetColors(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		super.loadResult(value);
		checkDataSetFields(ID, COLOR, NAME);
	}
}
