/*
 * Builds the "getParams" call that fetches the values of the named parameters. It extends
 * RequestDataSet, sends the names as a JSON array under "paramsName", and reports "type" and
 * "value" as its type and value fields. When the app's response cache is enabled, the reply can be
 * cached under a key built from the names.
 */
package pl.solnelix.gonetdroid.requests;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetParams;

/**
 * Request do pobierania wartości wskazanych parametrów
 */
public class RequestGetParams extends RequestDataSet implements DBCacheableRequest {

    private static final String MESSAGE = "Pobieranie wartości parametrów ...";
    private static final String METHOD = "getParams";
    private static final String PARAMSNAME = "paramsName";
    /**
     * Nazwy parametrów, których wartości mają zostać pobrane
     */
    private final String[] paramsName;

    public RequestGetParams(String[] paramsName) {
        this.paramsName = paramsName;
    }

    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // This Java method builds the request parameters; it is separate from the protocol method
        // "getParams" that METHOD names.
        return super.getParams()
                .put(PARAMSNAME, Utils.stringArrayToJSONArray(paramsName));
    }

    public String getWaitMessage() {
        return MESSAGE;
    }

    public String getToastMessage() {
        return null;
    }

    public Class getResponseClass() {
        return ResponseGetParams.class;
    }

    public boolean isCacheable() {
        return Utils.getApp().getCacheResponse();
    }

    public String getTypeField() {
        return "type";
    }

    public String getValueField() {
        return "value";
    }

    public String getErrorMessage() {
        return "pobierania wartości parametrów";
    }

    public String getKey() {
        // Arrays.toString keeps order and separators, so {"A","B"} gives "[A, B]" and the same
        // names in another order give another key; a null array gives "null".
        return getBaseKey(METHOD, true, true, Arrays.toString(paramsName));
    }

}
