package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Print-out list. The columns id, name and description must all be present, or loading fails.
 */
public class ResponseGetPrintOuts extends ResponseDataSet
{
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";

	public ResponseGetPrintOuts(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		super.loadResult(value);
		checkDataSetFields(ID, NAME, DESCRIPTION);
	}
}
