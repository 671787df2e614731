/*
 * Request for the copyMailAttachments method that works like the attachment copy but takes its
 * source as a mailboxId, uidl and message number. Attachments are picked by number rather than by
 * id, and a ResponseInteger is expected.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseInteger;

public class RequestCopyMailAttachments extends RequestWithSessionId
{

	private static final String METHOD = "copyMailAttachments";
	private static final String MESSAGE = "Kopiowanie załączników ...";
	
	private static final String ERRORMESSAGE = "kopiowania załączników";
	
	private static final String ATTACHMENTNUMBERS = "attachmentNumbers";
	private static final String MAILBOXID = "mailboxId";
	private static final String UIDL = "uidl";
	private static final String NUMBER = "number";
	private static final String DESTTABLEID = "destTableId";
	private static final String DESTRECORDID = "destRecordId";
	private static final String OPTIONS = "options";
	
	/**
	 * Sent unchanged as the options param when passed; it has the same value, 1, as the constant
	 * in RequestCopyAttachments but is a separate field.
	 */
	public static final int OPTIONS_FORWARD = 1;
	
	/**
	 * The array reference is kept as given, so later changes by the caller reach the params.
	 */
	private final int[] attachmentNumbers;
	private final int mailboxId;
	private final String uidl;
	private final int number;
	private final int destTableId;
	private final int destRecordId;
	private final int options;
	
	public RequestCopyMailAttachments(int[] attachmentNumbers, int mailboxId, String uidl, int number, int destTableId, int destRecordId, int options)
	{
		this.attachmentNumbers = attachmentNumbers;
		this.mailboxId = mailboxId;
		this.uidl = uidl;
		this.number = number;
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
		// uidl is put as given; a null uidl makes JSONObject.put drop the key rather than send
		// null.
		return super.getParams()
				.put(ATTACHMENTNUMBERS, Utils.intArrayToJSONArray(this.attachmentNumbers))
				.put(MAILBOXID, this.mailboxId)
				.put(UIDL, this.uidl)
				.put(NUMBER, this.number)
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
