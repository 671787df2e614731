/*
 * Builds the "getGlobalParams" call, which sends a device id, a database id and a list of
 * parameter names. ResponseGetGlobalParams parses the reply. It extends Request directly, and
 * getParams adds the three values to the parent's parameters. The other overrides return fixed
 * texts, and the error text is a fragment.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseGetGlobalParams;

/**
 * Zapytanie o parametry globalne
 */
public class RequestGetGlobalParams extends Request
{

    private static final String METHOD = "getGlobalParams";
    private static final String DEVICEID = "deviceId";
    private static final String PARAMSNAME = "paramsName";
    private static final String DBID = "dbId";

    private String deviceId;
    private String dbId;
    /**
     * These are the names of the parameters to fetch. They are sent as a JSON array of strings.
     */
    private final String[] paramsName;

    
    /**
     * @param paramsName   nazwy parametrów
     */
    public RequestGetGlobalParams(
        String deviceId,
        String dbId,
        String[] paramsName
    ) {
        this.deviceId   = deviceId;
        this.dbId   = dbId;
        this.paramsName = paramsName;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Utils.stringArrayToJSONArray converts paramsName. For example, {"a","b"} becomes
        // ["a","b"] under the "paramsName" key.
        return super.getParams()
                .put(DEVICEID, deviceId)
                .put(DBID, dbId)
                .put(PARAMSNAME, Utils.stringArrayToJSONArray(paramsName));
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    public String getWaitMessage() {
        return "Pobieranie wartości parametrów ...";
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania listy modułów";
    }

    @Override
    public Class getResponseClass() {
        return ResponseGetGlobalParams.class;
    }
}
