/*
 * Builds the "getProfiles" call, which takes no arguments of its own and sends only the parent's
 * session parameters, with ResponseGetProfiles as the reply type; through DBCacheableRequest it
 * supplies a key for a cached reply.
 */
package pl.solnelix.gonetdroid.requests;

import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetProfiles;

public class RequestGetProfiles extends RequestWithSessionId implements DBCacheableRequest {
    private static final String METHOD = "getProfiles";
    private static final String MESSAGE = "Pobieranie profil\u00f3w ...";

    @Override
    public String getMethodName() {
        return METHOD;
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
        return ResponseGetProfiles.class;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania profil\u00f3w";
    }

    @Override
    public String getKey() {
        // The extra part is empty because there is no per-call argument, so every instance yields
        // the same key.
        return getBaseKey(METHOD, true, true, "");
    }
}
