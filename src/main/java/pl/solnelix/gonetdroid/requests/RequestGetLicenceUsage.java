/*
 * Builds the "getLicenceUsage" call, which sends the device id, the login and the base64-encoded
 * password, and names ResponseGetLicenceUsage to parse the reply. It extends Request directly. The
 * constructor marks the request as cancellable. getParams adds the three values to the parent's
 * parameters, encoding the password only at that point.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseGetLicenceUsage;

/**
 * Zapytanie o listę modułów
 */
public class RequestGetLicenceUsage extends Request {

    private static final String METHOD = "getLicenceUsage";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String DEVICEID = "deviceId";

    private final String login;
    /**
     * The password is stored as given. It is converted to base64 only when getParams builds the
     * body.
     */
    private final String password;
    private final String deviceId;

    
    /**
     * @param deviceId identyfikator urządzenia
     * @param login    login użytkownika
     * @param password hasło (wysyłane w base64)
     */
    public RequestGetLicenceUsage(
            String deviceId,
                String login,
                    String password
    ) {
        this.deviceId = deviceId;
        this.login    = login;
        this.password = password;
        // setCancellable(true) runs in the constructor, so the flag is already set before the
        // request is sent.
        setCancellable(true);
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Utils.toBase64 encodes the password on each call to getParams. The device id and the
        // login are sent unchanged.
        return super.getParams()
                .put(DEVICEID, deviceId)
                .put(LOGIN, login)
                .put(PASSWORD, Utils.toBase64(password));
    }

    @Override
    public String getWaitMessage() {
        return "Pobieranie modułów ...";
    }

    @Override
    public Class getResponseClass() {
        return ResponseGetLicenceUsage.class;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        // The error text is a phrase fragment that the caller presents.
        return "pobierania listy modułów";
    }
}
