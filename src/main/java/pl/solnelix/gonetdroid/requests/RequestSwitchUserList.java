/*
 * Describes the session-bound call that asks for the operators this session may switch to, with
 * the reply parsed as a ResponseSwitchUsers of id and name rows.
 */
package pl.solnelix.gonetdroid.requests;

import pl.solnelix.gonetdroid.responses.ResponseSwitchUsers;

public class RequestSwitchUserList extends RequestWithSessionId {

    private static final String METHOD = "getSwitchUsers";
    private static final String MESSAGE = "Pobieranie listy operatorów ...";

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    @Override
    public Class getResponseClass() {
        return ResponseSwitchUsers.class;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania listy operatorów";
    }
}
