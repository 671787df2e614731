/*
 * Request for the deleteMailItem method that describes one message by mailbox id, uidl, number,
 * mailbox, subject and msgId, and expects a ResponseBoolean. It also carries a recId that only the
 * caller reads back.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseBoolean;

public class RequestDeleteMailItem extends RequestWithSessionId
{

	private static final String METHOD = "deleteMailItem";
	private static final String MESSAGE = "Usuwanie wiadomości ...";
	
	private static final String ERRORMESSAGE = "usuwania wiadomości";
	
	private static final String MAILBOXID = "mailboxId";
	private static final String UIDL = "uidl";
	private static final String NUMBER = "number";
	private static final String MAILBOX = "mailbox";
	private static final String SUBJECT = "subject";
	private static final String MSGID = "msgId";
	
	private final int mailboxId;
	private final String uidl;
	private final int number;
	private final String mailbox;
	private final String subject;
	private final String msgId;
	
	// custom values, not sent to the server
	private final int recId;
	
	public RequestDeleteMailItem(int mailboxId, String uidl, int number, String mailbox, String subject, String msgId, int recId)
	{
		this.mailboxId = mailboxId;
		this.uidl = uidl;
		this.number = number;
		this.mailbox = mailbox;
		this.subject = subject;
		this.msgId = msgId;
		this.recId = recId;
	}
	
	/**
	 * Hands back the recId given to the constructor unchanged; getParams leaves it out.
	 */
	public int getRecId()
	{
		return this.recId;
	}
	
	@Override
	public String getMethodName()
	{
		return METHOD;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException
	{
		// String fields are put as given, and any that is null is left out of the params, since
		// JSONObject.put drops a key whose value is null.
		return super.getParams()
				.put(MAILBOXID, this.mailboxId)
				.put(UIDL, this.uidl)
				.put(NUMBER, this.number)
				.put(MAILBOX, this.mailbox)
				.put(SUBJECT, this.subject)
				.put(MSGID, this.msgId);
	}
	
	@Override
	public String getWaitMessage()
	{
		return MESSAGE;
	}
	
	@Override
	public String getToastMessage()
	{
		// No toast text, so isToast is false.
		return null;
	}
	
	@Override
	public Class getResponseClass()
	{
		return ResponseBoolean.class;
	}

	@Override
	public String getErrorMessage()
	{
		return ERRORMESSAGE;
	}
	
}
