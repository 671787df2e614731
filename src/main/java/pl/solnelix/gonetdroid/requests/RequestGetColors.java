package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetColors;

/**
 * Zapytanie o listę kolorów
 */
public class RequestGetColors extends RequestWithSessionId implements DBCacheableRequest {

    private static final String METHOD = "getColors";
    private static final String COLORSID = "colorsId";

    private final int[] colorsId;


    /**
     * Tworzy zapytanie
     *
     * @param colorsId id kolorów
     */
    public RequestGetColors(
            int[] colorsId
    ) {
        // Each request keeps its own colorsId, and getKey includes them.
        this.colorsId = colorsId;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // The ids are sent as a JSON array built by Utils.
        return super.getParams()
                .put(COLORSID, Utils.intArrayToJSONArray((colorsId)));
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    public String getWaitMessage() {
        return null;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public Class getResponseClass() {
        return ResponseGetColors.class;
    }

    @Override
    public boolean isCacheable() {
        // This follows the lookup-cache setting, not the response-cache setting used by the other
        // cacheable requests here.
        return Utils.getApp().getCacheLookup();
    }

    @Override
    public String getErrorMessage() {
        return "pobierania kolorów";
    }

    @Override
    public String getKey() {
        // The key includes colorsId, so requests for different colour sets map to separate cache
        // entries; an empty colorsId keeps the key it always had.
        return getBaseKey(METHOD, false, false, Utils.intArrayToString(colorsId));
    }
}
