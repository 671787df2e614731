/*
 * Builds the "login" call, and it does so without a session id. It sends credentials, device and
 * database ids, screen size, version, key, licence and last profile id. An optional one-time code
 * can be attached through setTotp before sending. toLogString blanks the identifying fields for
 * the time it takes to build the log text, which is why those four fields are not final.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseAuthorize;

public class RequestLogin extends Request {

    private static final String METHOD = "login", DBID = "dbId", LOGIN = "login",
            PASSWORD = "password", DEVICEID = "deviceId", SCREENSIZE = "screenSize",
            VERSION = "version", KEY = "key", LASTPROFILEID = "profileId", LICENCE = "licence";
    
    private final int screenSize,licence,profileId;
    /**
     * login, password, deviceId and dbId are not final because toLogString swaps them temporarily.
     * totp is set after construction.
     */
    private String login,password,deviceId,dbId,totp;
    private String version;
    private final String key;
    

    public RequestLogin(String login, String password,String deviceId, String dbId, int screenSize, String version, String key, int licence, int profileId) {
        this.login = login;
        this.password = password;
        this.deviceId = deviceId;
        this.dbId = dbId;
        this.screenSize = screenSize;
        this.version = version;
        this.key = key;
        this.licence = licence;
        this.profileId = profileId;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public RequestLogin setTotp(String totp) {
        this.totp = totp;
        return this;
    }

    /**
     * An empty string counts as no code. setTotp("") therefore sends no totp key at all.
     */
    public boolean hasTotp() {
        return totp != null && totp.length() > 0;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject p = super.getParams()
                .put(LOGIN, login)
                .put(PASSWORD, Utils.toBase64(password))
                .put(DEVICEID, deviceId)
                .put(DBID, dbId)
                .put(SCREENSIZE, screenSize)
                .put(VERSION, version)
                .put(KEY, key)
                .put(LICENCE, licence)
                .put(LASTPROFILEID, profileId);
        if (hasTotp()) {
            p.put("totp", totp);
        }
        return p;
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    @Override
    public Class getResponseClass() {
        return ResponseAuthorize.class;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public String toLogString() {
        // credentials are masked while the log string is built, then restored
        String tmpLogin = login, tmpPassword = password,tmpDeviceId = deviceId,tmpDbId = dbId;
        // These assignments must come before super.toLogString so that anything it reads from
        // these fields sees the mask. The restore lines after it put the real values back for
        // later sends.
        login = "**********";
        password = "**********";
        deviceId = "**********";
        dbId = "**********";
        String result = super.toLogString();
        login = tmpLogin;
        password = tmpPassword;
        deviceId = tmpDeviceId;
        dbId = tmpDbId;
        return result;
    }

    @Override
    public String getErrorMessage() {
        return "logowania";
    }
    
    
    
    private static final String MESSAGE = "Logowanie do systemu ...";
    
}
