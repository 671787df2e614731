/*
 * Builds the "getMailItem" call, which fetches one message from a mailbox. The message is
 * identified by uidl and number. It extends RequestDataSet, so it also supplies the type and value
 * field names that class asks for. recId is kept only for the caller and is never sent.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetMailItem;

public class RequestGetMailItem extends RequestDataSet {
    
    private static final String METHOD = "getMailItem",MAILBOXID = "mailboxId",
                                UIDL = "uidl",NUMBER = "number";
    
    /**
     * recId does not appear in getParams. It is available only through getRecid.
     */
    private final int mailBoxId,number,recId;
    private final String uidl;

    public RequestGetMailItem(int mailBoxId,String uidl,int number,int recId) {
        this.mailBoxId = mailBoxId;
        this.uidl = uidl;
        this.number = number;
        this.recId = recId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        return super.getParams()
                .put(MAILBOXID, mailBoxId)
                .put(UIDL, uidl)
                .put(NUMBER, number);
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
        return ResponseGetMailItem.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

    @Override
    public String getTypeField() {
        return "type";
    }

    @Override
    public String getValueField() {
        return "value";
    }

    public int getRecid() {
        return recId;
    }

    public String getUidl() {
        return uidl;
    }
    
    private static final String MESSAGE = "Pobieranie wiadomości ...",ERRORMESSAGE = "pobierania wiadomości";
    
}
