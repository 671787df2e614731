/*
 * Describes the session-bound call that switches the session to the operator given by userId, with
 * the reply parsed as a ResponseAuthorize and no toast text.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseAuthorize;

public class RequestSwitchUser extends RequestWithSessionId {

    private static final String METHOD = "switchUser";
    private static final String MESSAGE = "Przełączanie na operatora ...";

    private final int userId;

    public RequestSwitchUser(int userId) {
        this.userId = userId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Adds userId to the parameters the session base class builds, so the session data and the
        // target operator travel in one object.
        return super.getParams().put("userId", userId);
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    @Override
    public Class getResponseClass() {
        return ResponseAuthorize.class;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "przełączania na operatora";
    }
}
