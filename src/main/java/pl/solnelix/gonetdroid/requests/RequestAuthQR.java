/*
 * Builds the authQR call, which sends a scanned record id and secret, plus an optional code, to
 * the server. The plain constructor relies on the session id added by RequestWithSessionId. The
 * withCode and withPassword factories set noSession, which strips that id; withPassword also adds
 * the login data so the call can work without an existing session. toLogString masks the secret,
 * code and password while the parent formats the log text.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseString;

public class RequestAuthQR extends RequestWithSessionId {

	private static final String METHOD = "authQR";
	private static final String MESSAGE = "Logowanie na komputerze ...";

	private int recordId;
	private String secret;
	private String code;

	// used when logging in without a session
	private boolean noSession;
	private String login;
	private String password;
	private String deviceId;
	private String dbId;
	private String key;
	private String version;

	public RequestAuthQR(int recordId, String secret) {
		this.recordId = recordId;
		this.secret = secret;
	}

	/**
	 * Sets noSession, so getParams drops the session id. The credential fields are sent only
	 * because login is set here.
	 */
	public static RequestAuthQR withPassword(int recordId, String secret, String code, String login,
			String password, String deviceId, String dbId, String key, String version) {
		RequestAuthQR r = new RequestAuthQR(recordId, secret);
		r.noSession = true;
		r.code = code;
		r.login = login;
		r.password = password;
		r.deviceId = deviceId;
		r.dbId = dbId;
		r.key = key;
		r.version = version;
		return r;
	}

	public static RequestAuthQR withCode(int recordId, String secret, String code) {
		RequestAuthQR r = new RequestAuthQR(recordId, secret);
		r.noSession = true;
		r.code = code;
		return r;
	}

	public RequestAuthQR setCode(String code) {
		this.code = code;
		return this;
	}

	@Override
	public String getMethodName() {
		return METHOD;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params = super.getParams()
			.put("r", recordId)
			.put("s", secret);
		// A null or empty code is left out entirely, not sent as an empty "t".
		if (this.code != null && this.code.length() > 0) {
			params.put("t", this.code);
		}
		if (this.noSession) {
			// Removes the sessionId that super.getParams() has just added.
			params.remove("sessionId");
			if (login != null) {
				// The password is sent through Utils.toBase64. deviceId, dbId, key and version are
				// sent as given.
				params.put("login", login)
					.put("password", Utils.toBase64(password))
					.put("deviceId", deviceId)
					.put("dbId", dbId)
					.put("key", key)
					.put("version", version);
			}
		}
		return params;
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
		return ResponseString.class;
	}

	@Override
	public String toLogString() {
		// The masked values are in place only during the super call and are restored afterwards,
		// so the request itself is unchanged. A null code or password stays null rather than
		// showing as masked.
		String tmpSecret = secret;
		String tmpCode = code;
		String tmpPassword = password;
		secret = "**********";
		code = code == null ? null : "**********";
		password = password != null ? "**********" : null;
		String s = super.toLogString();
		secret = tmpSecret;
		code = tmpCode;
		password = tmpPassword;
		return s;
	}

	@Override
	public String getErrorMessage() {
		return "logowania kodem QR";
	}

}
