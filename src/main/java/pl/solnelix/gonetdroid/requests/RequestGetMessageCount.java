/*
 * Builds the "getMessageCount" call that checks for new messages of one kind: all kinds, internal
 * messages or e-mail, chosen with KINDALL, KINDMESSAGE or KINDMAIL. The kind is fixed in the
 * constructor and sent unchanged as the "kind" parameter.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetMessageCount;

/**
 * Request do sprawdzania czy są nowe wiadomości
 */
public class RequestGetMessageCount extends RequestWithSessionId {

    private final static String KIND = "kind";
    private final static String MESSAGE = "Sprawdzanie nowych wiadomości ...";
    private final static String METHOD = "getMessageCount";
    /**
     * Sprawdza wszystkie rodzaje wiadomości
     */
    public final static int KINDALL = 0;
    /**
     * Sprawdza wiadomości wewnętrzne
     */
    public final static int KINDMESSAGE = 1;
    /**
     * Sprawdza wiadomości e-mail
     */
    public final static int KINDMAIL = 2;

    /**
     * Parametr na jaki rodzaj ma być wykonanie zapytania
     */
    private int kind;

    /**
     * The kind is not validated: any int, not only 0, 1 or 2, is stored and sent as is.
     */
    public RequestGetMessageCount(int kind) {
        super();
        this.kind = kind;
    }

    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Adds the kind to the parameters from RequestWithSessionId; for example, KINDMAIL is sent
        // as "kind": 2.
        return super.getParams()
                    .put(KIND, kind);
    }

    public String getWaitMessage() {
        return MESSAGE;
    }

    public Class getResponseClass() {
        return ResponseGetMessageCount.class;
    }

    public String getToastMessage() {
        return null;
    }

    public String getErrorMessage() {
        return "sprawdzania nowych wiadomości";
    }

}
