/*
 * Sends the "ping" call, which takes no arguments of its own and carries only the parent's session
 * parameters, and parses the reply as ResponseBoolean; wait and toast text are null.
 */
package pl.solnelix.gonetdroid.requests;

import pl.solnelix.gonetdroid.responses.ResponseBoolean;

public class RequestPing extends RequestWithSessionId {
    private static final String METHOD = "ping";

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    public String getWaitMessage() {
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
        return "pingowania";
    }
}
