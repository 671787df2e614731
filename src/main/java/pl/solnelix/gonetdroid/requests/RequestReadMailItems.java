/*
 * Sends "readMailItems" with an "items" array, one object per entities.MailItem, each carrying
 * mailbox id, uidl, number, mailbox name, subject and message id, and parses the reply as
 * ResponseBoolean. The six-argument constructor wraps a single message in a new list; the list
 * constructor takes a ready list.
 */
package pl.solnelix.gonetdroid.requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.MailItem;
import pl.solnelix.gonetdroid.responses.ResponseBoolean;

public class RequestReadMailItems extends RequestWithSessionId {
    private static final String METHOD = "readMailItems";
    private static final String MAILBOXID = "mailboxId";
    private static final String UIDL = "uidl";
    private static final String NUMBER = "number";
    private static final String MAILBOX = "mailbox";
    private static final String SUBJECT = "subject";
    private static final String MSGID = "msgId";
    private static final String ITEMS = "items";

    private static final String MESSAGE = "Odczytywanie wiadomo\u015bci ...";
    private static final String ERRORMESSAGE = "odczytywania wiadomo\u015bci";
    /**
     * Assigned once per constructor; the list constructor stores the caller's list directly and
     * does not check it, so the list can be null.
     */
    private final List<MailItem> items;


    public RequestReadMailItems(int mailboxId, String uidl, int number, String mailbox, String subject, String msgId) {
        // Capacity 1 because exactly one entry is added right after.
        items = new ArrayList<MailItem>(1);
        items.add(new MailItem(mailboxId, uidl, number, mailbox, subject, msgId));
    }

    public RequestReadMailItems(List<MailItem> items) {
        this.items = items;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject result = super.getParams();
        JSONArray mails = new JSONArray();
        // A null list is treated like an empty one, so the request still carries an "items" key
        // holding an empty array.
        if(items != null) {
            for(MailItem m : items) {
                // Each entry is a fresh JSONObject. Because put drops null values, an entry with a
                // null subject or msgId lacks that key.
                JSONObject mail = new JSONObject()
                        .put(MAILBOXID, m.getMailboxId())
                        .put(UIDL, m.getUidl())
                        .put(NUMBER, m.getNumber())
                        .put(MAILBOX, m.getMailbox())
                        .put(SUBJECT, m.getSubject())
                        .put(MSGID, m.getMsgId());
                mails.put(mail);
            }
        }
        result.put(ITEMS, mails);
        return result;
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public Class getResponseClass() {
        return ResponseBoolean.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }


}
