/*
 * Builds the "getLicence" call, which sends only the device id, and names ResponseGetLicence to
 * parse the reply. It extends Request directly and implements DBCacheableRequest. Unlike the calls
 * above that read an application setting, it always reports itself as cacheable. Its cache key
 * carries no request-specific part.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetLicence;

/**
 * Zapytanie o licencję
 */
public class RequestGetLicence extends Request implements DBCacheableRequest  {

    private static final String METHOD =  "getLicence";
    private static final String DEVICEID =  "deviceId";

    /**
     * The device id is sent in the body but is not part of the cache key.
     */
    private String deviceId;

    public RequestGetLicence(
        String deviceId
    ) {
        this.deviceId = deviceId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        return super.getParams()
            .put(DEVICEID, deviceId);
    }

    @Override
    public String getWaitMessage() {
        return null;
    }

    @Override
    public Class getResponseClass() {
        return ResponseGetLicence.class;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania licencji";
    }

    @Override
    public boolean isCacheable() {
        // Returns true unconditionally, so no application setting can turn caching off for this
        // request.
        return true;
    }

    @Override
    public String getKey() {
        // No request-specific text is passed, so requests made with different deviceId values map
        // to the same cache entry.
        return getBaseKey(METHOD, false, false, "");
    }

}
