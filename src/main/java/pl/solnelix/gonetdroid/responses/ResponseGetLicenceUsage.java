/*
 * Parses the reply as a DataSet and then fails with JSONException unless all six licence usage
 * columns (name, bit, counts and default) are present.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetLicenceUsage extends ResponseDataSet
{
	public static final String NAME = "name";
	public static final String BIT = "bit";
	public static final String CNTLICENCE = "cntLicence";
	public static final String CNTUSED = "cntUsed";
	public static final String CNTAVAIBLE = "cntAvaible";
	public static final String DEFAULT = "default";
	
	public ResponseGetLicenceUsage(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		// The DataSet must exist before checkDataSetFields can check its columns.
		super.loadResult((JSONObject)value);
		checkDataSetFields(NAME, BIT, CNTLICENCE, CNTUSED, CNTAVAIBLE, DEFAULT);
	}
}
