/*
 * Request for the deleteMailItems method that sends a list of messages, each as an object with
 * mailbox id, uidl, number, mailbox, subject and msgId, and expects a ResponseBoolean. One
 * constructor wraps a single message's fields in a one-item list, and the other takes a list.
 */
package pl.solnelix.gonetdroid.requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.MailItem;
import pl.solnelix.gonetdroid.responses.ResponseBoolean;

public class RequestDeleteMailItems extends RequestWithSessionId
{

	private static final String METHOD = "deleteMailItems";
	private static final String MESSAGE = "Usuwanie wiadomości ...";
	
	private static final String ERRORMESSAGE = "usuwania wiadomości";
	
	private static final String ITEMS = "items";
	private static final String MAILBOXID = "mailboxId";
	private static final String UIDL = "uidl";
	private static final String NUMBER = "number";
	private static final String MAILBOX = "mailbox";
	private static final String SUBJECT = "subject";
	private static final String MSGID = "msgId";
	
	private final List<MailItem> items;
	
	public RequestDeleteMailItems(int mailboxId, String uidl, int number, String mailbox, String subject, String msgId)
	{
		this.items = new ArrayList<MailItem>(1);
		this.items.add(new MailItem(mailboxId, uidl, number, mailbox, subject, msgId));
	}
	
	public RequestDeleteMailItems(List<MailItem> items)
	{
		// The list reference is kept, so items added or removed before the params are built are
		// included.
		this.items = items;
	}
	
	@Override
	public String getMethodName()
	{
		return METHOD;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException
	{
		JSONObject params = super.getParams();
		JSONArray jsonMails = new JSONArray();
		// A null list still sends items as an empty array rather than leaving out the key.
		if (this.items != null)
		{
			for (MailItem item : this.items)
			{
				JSONObject jsonMail = new JSONObject()
						.put(MAILBOXID, item.getMailboxId())
						.put(UIDL, item.getUidl())
						.put(NUMBER, item.getNumber())
						.put(MAILBOX, item.getMailbox())
						.put(SUBJECT, item.getSubject())
						.put(MSGID, item.getMsgId());
				// Entries keep the list's order, so two items give items [{...},{...}] in
				// insertion order.
				jsonMails.put(jsonMail);
			}
		}
		return params.put(ITEMS, jsonMails);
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
		return ResponseBoolean.class;
	}
	
	@Override
	public String getErrorMessage()
	{
		return ERRORMESSAGE;
	}
	
}
