/*
 * Describes the session-bound call that either starts a KSeF synchronization or, when tylkoStan is
 * set, only asks for its state. The flag changes both the parameters and the wait text, while the
 * reply is always parsed as ResponseSyncKSeF.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseSyncKSeF;

public class RequestSyncKSeF extends RequestWithSessionId {

    private static final String METHOD = "syncKSeF";
    private static final String CHECK = "check";

    private static final String ERRORMESSAGE = "uruchamiania synchronizacji z KSeF";
    private static final String MESSAGE = "Uruchamianie synchronizacji z KSeF ...";
    private static final String MESSAGE_STAN = "Sprawdzanie synchronizacji z KSeF ...";

    /**
     * Set once in the constructor; true turns the call into a state check.
     */
    private final boolean tylkoStan;

    public RequestSyncKSeF(boolean tylkoStan) {
        this.tylkoStan = tylkoStan;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject params = super.getParams();

        // The check key is sent only for a state query, so a start request carries just the base
        // parameters rather than check set to false.
        if(tylkoStan) {
            params.put(CHECK, true);
        }

        return params;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    public String getWaitMessage() {
        return tylkoStan ? MESSAGE_STAN : MESSAGE;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public Class getResponseClass() {
        return ResponseSyncKSeF.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }
}
