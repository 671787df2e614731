/*
 * Builds the "getMailAttachment" call, which fetches one attachment of an e-mail. The attachment
 * is identified by mailbox id, message UIDL, message number and attachment number. The constructor
 * stores these four values and sets the long-connection flag. getParams then adds the values to
 * the parameters inherited from RequestWithSessionId. The other getters supply the method name,
 * the wait text, the error text and ResponseGetMailAttachment as the class the reply is read into.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetMailAttachment;

/**
 * Request do pobierania zalacznika e-mail'a.
 */
public class RequestGetMailAttachment extends RequestWithSessionId {

    /**
     * These keys are the names getParams sends the values under, so changing a string changes the
     * name of that value in the request.
     */
    private static final String ATTACHMENTNUMBER = "attachmentNumber";
    private static final String ERRORMESSAGE = "pobierania załącznika";
    private static final String MAILBOXID = "mailboxId";
    private static final String MESSAGE = "Pobieranie załącznika ...";
    private static final String METHOD = "getMailAttachment";
    private static final String NUMBER = "number";
    private static final String UIDL = "uidl";
    /**
     * Numer załącznika
     */
    private final int attachmentNumber;
    /**
     * Identyfikator skrzynki
     */
    private final int mailBoxId;
    /**
     * Numer wiadomości
     */
    private final int number;
    /**
     * UIDL wiadomości
     */
    private final String uidl;

    public RequestGetMailAttachment(int mailBoxId, String uidl, int number, int attachmentNumber) {
        this.mailBoxId = mailBoxId;
        this.uidl = uidl;
        this.number = number;
        this.attachmentNumber = attachmentNumber;
        // The flag is set in the constructor, so every instance carries it from creation, before
        // any caller can send the request.
        setLongConnection(true);
    }

    /**
     * Nazwa funkcji protokołu
     * @return String
     */
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // org.json put returns the same object, so the chain adds all four values to the inherited
        // parameters and returns that object; the three ids go as JSON numbers and uidl as a
        // string.
        return super.getParams()
                .put(MAILBOXID, mailBoxId)
                .put(UIDL, uidl)
                .put(NUMBER, number)
                .put(ATTACHMENTNUMBER, attachmentNumber);
    }

    public String getWaitMessage() {
        return MESSAGE;
    }

    public String getToastMessage() {
        return null;
    }

    public Class getResponseClass() {
        return ResponseGetMailAttachment.class;
    }

    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

}
