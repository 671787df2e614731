/*
 * Sends "importMailItem" for one message, named by mailbox id, uidl and number, together with a
 * JSON object of extra values, and parses the reply with ResponseGetMailAttachment. The
 * constructor marks the request as a long connection, so the flag is already set before any caller
 * can send it.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetMailAttachment;

public class RequestImportMailItem extends RequestWithSessionId {
    private static final String METHOD = "importMailItem";
    private static final String MAILBOXID = "mailboxId";
    private static final String UIDL = "uidl";
    private static final String NUMBER = "number";
    private static final String VALUES = "values";
    private static final String MESSAGE = "Importowanie wiadomo\u015bci ...";
    private static final String ERRORMESSAGE = "importowania wiadomo\u015bci";
    private final int mailBoxId;
    private final String uidl;
    private final int number;
    private final JSONObject values;

    public RequestImportMailItem(int mailBoxId, String uidl, int number, JSONObject values) {
        this.mailBoxId = mailBoxId;
        this.uidl = uidl;
        this.number = number;
        // A null argument is replaced by an empty object, so getParams always has an object to put
        // under "values".
        if(values == null)
            this.values = new JSONObject();
        else
            this.values = values;
        setLongConnection(true);
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // All four fields are added on top of the parent's parameters. org.json's put removes a
        // key whose value is null, so a null uidl leaves no "uidl" field in the call.
        return super.getParams()
                .put(MAILBOXID, mailBoxId)
                .put(UIDL, uidl)
                .put(NUMBER, number)
                .put(VALUES, values);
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
        return ResponseGetMailAttachment.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }
}
