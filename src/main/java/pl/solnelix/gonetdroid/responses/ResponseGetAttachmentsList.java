/*
 * Parses the reply as a DataSet and then requires the four attachment columns.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetAttachmentsList extends ResponseDataSet
{
	public ResponseGetAttachmentsList(Request request)
	{
		super(request);
	}
	
	public static final String ATTACHMENTID = "id";
	public static final String NAME = "nazwa";
	public static final String SIZE = "rozmiar";
	public static final String NO = "lp";
	
	@Override
	protected void loadResult(Object value) throws JSONException
	{
		// The DataSet must be built before the column check can read it.
		super.loadResult(value);
		checkDataSetFields(ATTACHMENTID, NAME, SIZE, NO);
	}
}
