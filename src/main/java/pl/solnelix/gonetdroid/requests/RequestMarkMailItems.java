/*
 * Sends "markMailItems" with a batch of messages, each given as a mailbox id and uidl pair, and
 * parses the reply as ResponseBoolean. Pairs are collected by the two-argument constructor, which
 * adds the first pair, or by later calls to add. getParams turns the collected list into an
 * "items" array.
 */
package pl.solnelix.gonetdroid.requests;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseBoolean;

public class RequestMarkMailItems extends RequestWithSessionId {
    private static final String METHOD = "markMailItems";
    private static final String MAILBOXID = "mailboxId";
    private static final String UIDL = "uidl";
    private static final String ITEMS = "items";
    private static final String ERRORMESSAGE = "odznaczania wiadomo\u015bci";
    /**
     * Set at declaration, so both constructors start from an empty list; a pair added twice is
     * kept twice.
     */
    private ArrayList<MailItem> items = new ArrayList<MailItem>();

    public RequestMarkMailItems(int mailboxId, String uidl) {
        this();
        add(mailboxId, uidl);
    }

    public RequestMarkMailItems() {
    }

    public void add(int mailboxId, String uidl) {
        items.add(new MailItem(mailboxId, uidl));
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // With no pairs, for example after the no-argument constructor and no add calls, an empty
        // "items" array is still sent.
        JSONArray array = new JSONArray();
        for(MailItem m : items) {
            // org.json's put drops a null value, so a null uidl leaves only mailboxId in that
            // entry.
            array.put(new JSONObject()
                    .put(MAILBOXID, m.getMailboxId())
                    .put(UIDL, m.getUidl())
            );
        }
        return super.getParams()
                .put(ITEMS, array);
    }

    @Override
    public String getWaitMessage() {
        return null;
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

    /**
     * Non-static inner holder for one pair, used only by this request to carry a mailbox id and
     * uidl until getParams builds the array.
     */
    private class MailItem {

        private final int mailboxId;
        private final String uidl;

        public MailItem(int mailboxId, String uidl) {
            this.mailboxId = mailboxId;
            this.uidl = uidl;
        }

        public int getMailboxId() {
            return mailboxId;
        }

        public String getUidl() {
            return uidl;
        }
    }
}
