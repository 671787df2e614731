/*
 * Builds the "getProfile" call for one profile id. getParams adds profileId to the session-bound
 * parameters from the parent, and getResponseClass names ResponseGetProfile for parsing the reply.
 * Because getKey depends on the same id, each profile gets its own cache key.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetProfile;

public class RequestGetProfile extends RequestWithSessionId implements DBCacheableRequest {
    private static final String METHOD = "getProfile";
    private static final String PROFILEID = "profileId";
    private static final String MESSAGE = "Pobieranie profilu ...";
    private final int profileId;

    public RequestGetProfile(int profileId) {
        this.profileId = profileId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject object = super.getParams();
        object.put(PROFILEID, profileId);
        return object;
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
        return ResponseGetProfile.class;
    }
    
    @Override
    public String getErrorMessage() {
        return "pobierania profilu";
    }

    @Override
    public String getKey() {
        // The id becomes the key's last part through profileId + "", so profile 7 and profile 8
        // give different keys; the two true flags go to getBaseKey unchanged.
        return getBaseKey(METHOD, true, true, profileId + "");
    }
}
