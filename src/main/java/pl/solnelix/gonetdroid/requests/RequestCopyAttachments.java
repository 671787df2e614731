/*
 * Request for the copyAttachments method that names attachments by id on a source table and record
 * and asks for them on a destination table and record. An options value goes with them, and a
 * ResponseInteger is expected.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseInteger;

public class RequestCopyAttachments extends RequestWithSessionId
{

	private static final String METHOD = "copyAttachments";
	private static final String MESSAGE = "Kopiowanie załączników ...";
	
	private static final String ERRORMESSAGE = "kopiowania załączników";
	
	private static final String ATTACHMENTIDS = "attachmentIds";
	private static final String SRCTABLEID = "srcTableId";
	private static final String SRCRECORDID = "srcRecordId";
	private static final String DESTTABLEID = "destTableId";
	private static final String DESTRECORDID = "destRecordId";
	private static final String OPTIONS = "options";
	
	/**
	 * Value callers can pass as options; it is sent unchanged as the options param.
	 */
	public static final int OPTIONS_FORWARD = 1;
	
	/**
	 * Only the array reference is kept, so changes a caller makes to the array before the request
	 * is serialized show up in the params.
	 */
	private final int[] attachmentIds;
	private final int srcTableId;
	private final int srcRecordId;
	private final int destTableId;
	private final int destRecordId;
	private final int options;
	
	public RequestCopyAttachments(int[] attachmentIds, int srcTableId, int srcRecordId, int destTableId, int destRecordId, int options)
	{
		this.attachmentIds = attachmentIds;
		this.srcTableId = srcTableId;
		this.srcRecordId = srcRecordId;
		this.destTableId = destTableId;
		this.destRecordId = destRecordId;
		this.options = options;
	}
	
	@Override
	public String getMethodName()
	{
		return METHOD;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException
	{
		// Ids are converted through Utils.intArrayToJSONArray and the ints are put as given, e.g.
		// options OPTIONS_FORWARD is sent as options 1.
		return super.getParams()
				.put(ATTACHMENTIDS, Utils.intArrayToJSONArray(this.attachmentIds))
				.put(SRCTABLEID, this.srcTableId)
				.put(SRCRECORDID, this.srcRecordId)
				.put(DESTTABLEID, this.destTableId)
				.put(DESTRECORDID, this.destRecordId)
				.put(OPTIONS, this.options);
	}
	
	@Override
	public String getWaitMessage()
	{
		return MESSAGE;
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
		return ERRORMESSAGE;
	}
	
}
