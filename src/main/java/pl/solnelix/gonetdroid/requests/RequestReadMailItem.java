/*
 * Sends "readMailItem" for one message, described by mailbox id, uidl, mailbox name, subject and
 * message id, and parses the reply as ResponseInteger. The recId passed to the constructor is kept
 * on the object but never sent.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseInteger;

public class RequestReadMailItem extends RequestWithSessionId {
    private static final String METHOD = "readMailItem";
    private static final String MAILBOXID = "mailboxId";
    private static final String UIDL = "uidl";
    private static final String MAILBOX = "mailbox";
    private static final String SUBJECT = "subject";
    private static final String MSGID = "msgId";
    private static final String MESSAGE = "Odczytywanie wiadomo\u015bci ...";
    private static final String ERRORMESSAGE = "odczytywania wiadomo\u015bci";
    private final int mailboxId;
    private final String uidl;
    private final String mailbox;
    private final String subject;
    private final String msgId;
    /**
     * Stored and returned by getRecId, but left out of getParams, so it stays on the client side.
     */
    private final int recId;

    public RequestReadMailItem(int mailboxId, String uidl, String mailbox, String subject, String msgId, int recId) {
        this.mailboxId = mailboxId;
        this.uidl = uidl;
        this.mailbox = mailbox;
        this.subject = subject;
        this.msgId = msgId;
        this.recId = recId;
    }

    public int getRecId() {
        return recId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Each value is added as given. org.json's put removes a key whose value is null, so a
        // null subject just leaves "subject" out.
        return super.getParams()
                .put(MAILBOXID, mailboxId)
                .put(UIDL, uidl)
                .put(MAILBOX, mailbox)
                .put(SUBJECT, subject)
                .put(MSGID, msgId);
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
        return ResponseInteger.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }
}
