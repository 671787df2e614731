/*
 * Parses the server's reply to an authorization request into session and account settings.
 * loadResult first lets the parent load the JSON object, then copies five mandatory fields. The
 * server version and the four flags are optional, defaulting to an empty string and false. The
 * getters return meaningful values only after loading has run.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseAuthorize extends ResponseJSONObject {
	/**
	 * Possible values of changePassword as read from the reply; the class does not check that the
	 * received value is one of them.
	 */
	public static final int CHANGEPASSWORD_NO = 0; // Zmiana hasła niewymagana
	public static final int CHANGEPASSWORD_SHOULD = 1; // Hasło powinno być zmienione
	public static final int CHANGEPASSWORD_MUST = 2; // Hasło musi być zmienione

	private static final String SESSIONID = "sessionId";
	private static final String CODEREQUIRED = "codeRequired";
	private static final String PASSWORDEXPIRE = "passwordExpire";
	private static final String CHANGEPASSWORD = "changePassword";
	private static final String LICENCE = "licence";
	private static final String SERVERVERSION = "serverVersion";

	private int sessionId;
	private boolean codeRequired, twoFactor, serviceAccount, twoFactorSetup, serviceSwitch;
	private long passwordExpire;
	private int changePassword;
	private int licence;
	private String serverVersion;
	
	public ResponseAuthorize(Request request) {
		super(request);
	}

	@Override
	protected void loadResult(Object data) throws JSONException {
		super.loadResult(data);
		// Runs after super.loadResult so that getValue() holds the parsed object; the getInt,
		// getBoolean and getLong calls below would throw JSONException on a missing key in any
		// case.
		checkJSONFields(SESSIONID, CODEREQUIRED, PASSWORDEXPIRE, CHANGEPASSWORD, LICENCE);
		
		sessionId = getValue().getInt(SESSIONID);
		codeRequired = getValue().getBoolean(CODEREQUIRED);
		passwordExpire = getValue().getLong(PASSWORDEXPIRE);
		changePassword = getValue().getInt(CHANGEPASSWORD);
		licence = getValue().getInt(LICENCE);
		// Optional keys: an absent serverVersion becomes an empty string and an absent flag
		// becomes false.
		serverVersion = getValue().optString(SERVERVERSION, "");
		twoFactor = getValue().optBoolean("twoFactor", false);
		serviceAccount = getValue().optBoolean("serviceAccount",false);
		serviceSwitch = getValue().optBoolean("serviceSwitch",false);
		twoFactorSetup = getValue().optBoolean("twoFactorSetup",false);
	}

	public boolean isTwoFactorSetup() { return this.twoFactorSetup; }

	public boolean isTwoFactor() { return this.twoFactor; }

	public boolean isServiceAccount() { return this.serviceAccount; }

	public boolean isServiceSwitch() { return this.serviceSwitch; }

	public int getSessionId() {
		return sessionId;
	}
	
	public boolean getCodeRequired() {
		return codeRequired;
	}
	
	public long getPasswordExpire() {
		return passwordExpire;
	}

	public int getChangePassword() {
		return changePassword;
	}
	
	public int getLicence() {
		return licence;
	}
	
	@SuppressWarnings("unused")
	public String getServerVersion() {
		return serverVersion;
	}
}
