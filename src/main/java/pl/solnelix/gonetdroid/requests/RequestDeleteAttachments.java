/*
 * Request for the deleteAttachments method that sends a recordId and tableId and expects a
 * ResponseInteger, with no wait, toast or error text.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseInteger;

public class RequestDeleteAttachments extends RequestWithSessionId
{

	private static final String METHOD = "deleteAttachments";
	
	private static final String RECORDID = "recordId";
	private static final String TABLEID = "tableId";
	
	private final int recordId;
	private final int tableId;
	
	public RequestDeleteAttachments(int recordId, int tableId)
	{
		this.recordId = recordId;
		this.tableId = tableId;
	}
	
	@Override
	public String getMethodName()
	{
		return METHOD;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException
	{
		// Adds recordId, then tableId, to the parent's object, e.g. recordId 12 and tableId 3 give
		// "recordId":12 and "tableId":3 alongside the parent's keys.
		return super.getParams()
				.put(RECORDID, this.recordId)
				.put(TABLEID, this.tableId);
	}
	
	@Override
	public String getWaitMessage()
	{
		return null;
	}

	@Override
	public String getToastMessage()
	{
		return null;
	}
	
	@Override
	public Class getResponseClass()
	{
		return ResponseInteger.class;
	}
	
	@Override
	public String getErrorMessage()
	{
		return null;
	}
	
}
