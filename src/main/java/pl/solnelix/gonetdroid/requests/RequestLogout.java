/*
 * Sends "logout" for a session id given by the caller and parses the reply as ResponseBoolean.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseBoolean;

/**
 * Extends Request directly instead of RequestWithSessionId, so the session id arrives through the
 * constructor and getParams adds it itself.
 */
public class RequestLogout extends Request {
    private static final String METHOD = "logout";
    private static final String SESSIONID = "sessionId";
    private final int sessionId;

    public RequestLogout(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        return super.getParams()
                .put(SESSIONID, sessionId);
    }

    @Override
    public String getWaitMessage() {
        // Returns null here and for the toast, so this call supplies no message text.
        return null;
    }

    @Override
    public Class getResponseClass() {
        return ResponseBoolean.class;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "wylogowywania";
    }
}
