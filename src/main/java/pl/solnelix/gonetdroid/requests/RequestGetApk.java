/*
 * Builds the "getApk" server call, which sends the device id, database id and application version
 * and names ResponseGetApk as the class for the reply. It extends Request directly, and getParams
 * adds its three values to the object that the parent builds. The other overrides return fixed
 * texts for the wait and error messages.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetApk;

/**
 * Zapytanie o apk aplikacji
 */
public class RequestGetApk extends Request {

    private final static String METHOD = "getApk";

    private static final String DEVICEID = "deviceId";
    private static final String DBID = "dbId";
    private static final String VERSION = "version";

    private static final String MESSAGE = "Pobieranie aplikacji ...";
    private static final String ERRORMESSAGE = "pobierania aplikacji";

    /**
     * These three values are set once in the constructor and are read only when getParams builds
     * the JSON body.
     */
    private final String deviceId;
    private final String dbId;
    private final String version;

    /**
     * @param deviceId identyfikator urządzenia
     * @param dbId identyfikator bazy
     * @param version wersja aplikacji
     */
    public RequestGetApk(
        String deviceId,
        String dbId,
        String version
        ) {
        this.deviceId = deviceId;
        this.dbId = dbId;
        this.version = version;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // JSONObject.put returns the same object, so the chain adds all three keys to the parent's
        // parameters. In org.json, putting a null value removes that key, so a null argument is
        // left out of the body rather than sent as null.
        return super.getParams()
            .put(DEVICEID, deviceId)
            .put(DBID, dbId)
            .put(VERSION, version);
    }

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
        // Returns null, so this request supplies no toast text.
        return null;
    }

    @Override
    public Class getResponseClass() {
        return ResponseGetApk.class;
    }

    @Override
    public String getErrorMessage() {
        // Returns a phrase fragment rather than a full sentence. The caller decides how to present
        // it.
        return ERRORMESSAGE;
    }
}
