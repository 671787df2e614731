/*
 * Builds the "getUserInfo" call, which takes no arguments of its own, with ResponseGetUserInfo as
 * the reply type, and provides a cache key through DBCacheableRequest.
 */
package pl.solnelix.gonetdroid.requests;

import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetUserInfo;

public class RequestGetUserInfo extends RequestWithSessionId implements DBCacheableRequest {
    private static final String METHOD = "getUserInfo";
    private static final String MESSAGE = "Pobieranie informacji o u\u017cytkowniku ...";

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
        return ResponseGetUserInfo.class;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania informacji o u\u017cytkowniku";
    }

    @Override
    public String getKey() {
        // Unlike the profile requests, this passes false as the third argument to getBaseKey; the
        // extra part is empty, so all instances share one key.
        return getBaseKey(METHOD, true, false, "");
    }
}
