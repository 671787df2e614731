/*
 * Holds the signed-in user's session state (session id, credentials, licence data, user profile,
 * e-mail settings and the service-account switch) and mirrors it into the app's shared
 * preferences. load() copies every stored value into the fields. clear(), setUserInfo,
 * setLicenceInfo and every setter except setActiveMailBoxList write the whole state back through
 * save(), so the stored copy follows each of those changes. The static sessionId is a class-wide
 * copy of the instance id that only setId updates. save() also derives report strings from the
 * current fields, but only while the id is above zero.
 */
package pl.solnelix.gonetdroid.entities;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.SecurePref;
import pl.solnelix.gonetdroid.Utils;

public class Session {

	private static final String PREF_SERVICE_ACCOUNT = "pref_session_service_account";
	private static final String PREF_SERVICE_SWITCH = "pref_session_service_switch";
	private static final String PREF_SWITCH_USER_ID = "pref_session_switch_user_id";
	private static final String PREF_SWITCH_USER_NAME = "pref_session_switch_user_name";

	/**
	 * Changed only by setId; clear() and load() leave it alone, so after either of them it can
	 * differ from the instance id.
	 */
	public static volatile int sessionId = 0;
	
	/**
	 * -1 means no session. save() writes the report keys only when this is above zero.
	 */
	private volatile int id = -1;
	private String login = "";
	private String password = "";
	private long passwordExpire = 0;
	private String licenceName = "";
	private String licenceNumber = "";
	private long licenceSupportDate = 0;
	private int userId = -1;
	private String firstName = null;
	private String surName = null;
	/**
	 * Matched by hasRight as a substring: each right is expected to be followed by a comma, and
	 * any "*" grants every right.
	 */
	private String rights = null;
	private String email = null;
	private String emailFooter = null;
	/**
	 * Bit field read by getEmailFooter(int) through Utils.getBit at bits 9 and 10.
	 */
	private int emailOptions = 0;
	/**
	 * Bit field tested by hasLicence and turned into module names by Const.Licence.getNames in
	 * getReportLicence.
	 */
	private int licence = 0;
	private String serverVersion;
	/**
	 * Stored as a single string via Utils.intArrayToString and read back with
	 * Utils.stringToIntArray.
	 */
	private int[] activeMailBoxList;
	private String welcome = null;
	private String startURL = "";
	private boolean serviceAccount = false;
	private boolean serviceSwitch = false;
	/**
	 * Only reported while serviceSwitch is true; getSwitchUserId and getSwitchUserName return 0
	 * and "" otherwise.
	 */
	private int switchUserId = 0;
	private String switchUserName = "";
	
	/**
	 * Resets every field to the same defaults as the initialisers, except serverVersion, which
	 * becomes "" instead of null. It then saves, overwriting the stored copy. Because id becomes
	 * -1 and licenceNumber becomes empty, save() leaves the report keys and the server licence
	 * number as they were.
	 */
	public void clear(){
		this.id = -1;
		this.login = "";
		this.password = "";
		this.passwordExpire = 0;
		this.licenceName = "";
		this.licenceNumber = "";
		this.licenceSupportDate = 0;
		this.userId = -1;
		this.firstName = null;
		this.surName = null;
		this.rights = null;
		this.email = null;
		this.emailFooter = null;
		this.emailOptions = 0;
		this.licence = 0;
		this.serverVersion = "";
		this.activeMailBoxList = null;
		this.welcome = null;
		this.startURL = "";
		this.serviceAccount = false;
		this.serviceSwitch = false;
		this.switchUserId = 0;
		this.switchUserName = "";
		save();
	}
	
	/**
	 * Does nothing when Utils.getApp() is null. Most reads pass the current field as the default,
	 * so a missing key keeps the in-memory value. The exceptions are the password, which comes
	 * through SecurePref with no default, the service fields, which fall back to fixed defaults,
	 * and the mailbox list, which is parsed from "" when absent.
	 */
	public void load() {
		if (Utils.getApp() != null) {
			id = Utils.getApp().getPref().getInt("pref_session_id", this.id);
			login = Utils.getApp().getPref().getString("pref_session_login", this.login);
			// Counterpart of SecurePref.encrypt in save(); the password is only ever stored
			// encrypted.
			password = SecurePref.getString(Utils.getApp().getPref(), "pref_session_password");

			serviceAccount = Utils.getApp().getPref().getBoolean(PREF_SERVICE_ACCOUNT, false);
			serviceSwitch = Utils.getApp().getPref().getBoolean(PREF_SERVICE_SWITCH, false);
			switchUserId = Utils.getApp().getPref().getInt(PREF_SWITCH_USER_ID, 0);
			switchUserName = Utils.getApp().getPref().getString(PREF_SWITCH_USER_NAME, "");

			passwordExpire = Utils.getApp().getPref().getLong("pref_session_passwordexpire", this.passwordExpire);
			licenceName = Utils.getApp().getPref().getString("pref_session_licencename", licenceName);
			licenceNumber = Utils.getApp().getPref().getString("pref_session_licencenumber", licenceNumber);
			licenceSupportDate = Utils.getApp().getPref().getLong("pref_session_licencesupportdate", licenceSupportDate);
			userId = Utils.getApp().getPref().getInt("pref_session_userid", userId);
			firstName = Utils.getApp().getPref().getString("pref_session_firstname", firstName);
			surName = Utils.getApp().getPref().getString("pref_session_surname", surName);
			rights = Utils.getApp().getPref().getString("pref_session_rights", rights);
			email = Utils.getApp().getPref().getString("pref_session_email", email);
			emailFooter = Utils.getApp().getPref().getString("pref_session_footer", emailFooter);
			emailOptions = Utils.getApp().getPref().getInt("pref_session_options", emailOptions);
			licence = Utils.getApp().getPref().getInt("pref_session_licence", licence);
			serverVersion = Utils.getApp().getPref().getString("pref_session_serverversion", serverVersion);
			activeMailBoxList = Utils.stringToIntArray(Utils.getApp().getPref().getString("pref_session_activemailboxlist", ""));
			welcome = Utils.getApp().getPref().getString("welcome", welcome);
			startURL = Utils.getApp().getPref().getString("pref_session_starturl", startURL);
		}
	}
	
	public void save() {
		if (Utils.getApp() != null) {
			// editPref() is called before getPrefEditor(), and commitPref() runs in the finally
			// block, so the edit is committed even if one of the puts throws.
			Utils.getApp().editPref();
			try {
				SharedPreferences.Editor editor = Utils.getApp().getPrefEditor();
				editor.putInt("pref_session_id", id);
				editor.putString("pref_session_login", login);
				editor.putString("pref_session_password", SecurePref.encrypt(password));

				editor.putBoolean(PREF_SERVICE_ACCOUNT, serviceAccount);
				editor.putBoolean(PREF_SERVICE_SWITCH, serviceSwitch);
				editor.putInt(PREF_SWITCH_USER_ID, switchUserId);
				editor.putString(PREF_SWITCH_USER_NAME, switchUserName);

				editor.putLong("pref_session_passwordexpire", passwordExpire);
				editor.putString("pref_session_licencename", licenceName);
				editor.putString("pref_session_licencenumber", licenceNumber);
				editor.putLong("pref_session_licencesupportdate", licenceSupportDate);
				editor.putInt("pref_session_userid", userId);
				editor.putString("pref_session_firstname", firstName);
				editor.putString("pref_session_surname", surName);
				editor.putString("pref_session_rights", rights);
				editor.putString("pref_session_email", email);
				editor.putString("pref_session_footer", emailFooter);
				editor.putInt("pref_session_options", emailOptions);
				editor.putInt("pref_session_licence", licence);
				editor.putString("pref_session_serverversion", serverVersion);
				editor.putString("pref_session_activemailboxlist", Utils.intArrayToString(activeMailBoxList));
				editor.putString("welcome", welcome);
				editor.putString("pref_session_starturl", startURL);

				// Copies the licence number to a server-level key only when it is non-empty, so
				// clearing the session keeps the last known number there.
				if (!Utils.isEmpty(licenceNumber))
					editor.putString("pref_server_licence_number", licenceNumber);

				// The report strings are rebuilt from the current fields on every save while a
				// session id above zero is set.
				if (this.id > 0) {
					editor.putString("pref_server_report_licence", getReportLicence());
					editor.putString("pref_server_report_user", getReportUser());
				}

			} finally {
				Utils.getApp().commitPref();
			}
		}
	}

	/**
	 * With null input, only the identity fields are reset; emailFooter, emailOptions and
	 * activeMailBoxList keep their values. Saves in both cases.
	 */
	public void setUserInfo(JSONObject userInfo) {
		if (userInfo != null) {
			userId = userInfo.optInt("id", -1);
			firstName = userInfo.optString("firstName", "Anonim");
			surName = userInfo.optString("surName", "");
			rights = userInfo.optString("rights", "");
			email = userInfo.optString("email", "");
			String emailFooterBase64 = userInfo.optString("emailFooter", "");
			try {
				// The footer arrives Base64-encoded and is decoded to bytes, then read as UTF-8;
				// the catch covers only an unsupported charset.
				emailFooter = new String(Base64.decode(emailFooterBase64, Base64.DEFAULT), "UTF-8");

			} catch (UnsupportedEncodingException e) {
				emailFooter = "";
			}
			emailOptions = userInfo.optInt("emailOptions",0);
			
			try {
				activeMailBoxList = Utils.JSONArrayToIntArray(userInfo.optJSONArray("activeMailBoxList"));
			} catch (JSONException e) {
				// A JSONException while converting the mailbox array leaves an empty array rather
				// than the previous list.
				activeMailBoxList = new int[0];
			}
			
		} else {
			userId = -1;
			firstName = "Anonim";
			surName = "";
			rights = "";
			email = "";
		}
		save();
	}

	/**
	 * supportDate is read as a long and later treated as epoch milliseconds in getReportLicence.
	 * Null input clears all three licence fields, and the result is always saved.
	 */
	public void setLicenceInfo(JSONObject licenceInfo) {
		if (licenceInfo != null) {
			licenceName = licenceInfo.optString("licenceName", "");
			licenceNumber = licenceInfo.optString("licenceNumber", "");
			licenceSupportDate = licenceInfo.optLong("supportDate", 0);
		} else {
			licenceName = "";
			licenceNumber = "";
			licenceSupportDate = 0;
		}
		save();
	}

	/**
	 * The only synchronized getter; id is also volatile, so writes from setId are visible to other
	 * threads.
	 */
	public synchronized int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserFirstName() {
		return firstName;
	}

	public String getUserSurName() {
		return surName;
	}

	/**
	 * Plain string concatenation: before setUserInfo both parts are null, so this yields "null
	 * null".
	 */
	public String getUserName() {
		return firstName + " " + surName;
	}

	public String getUserEmail() {
		return email;
	}

	/**
	 * The array must have exactly two elements, but only the first is matched. Example: rights
	 * "12,15," and right {"15", "x"} contain "15," and so return true; any rights string
	 * containing "*" returns true for every right.
	 */
	public boolean hasRight(String[] right) {
		return !Utils.isEmpty(rights)
			&& right != null
			&& right.length == 2
			&& (rights.contains(right[0] + ",") || rights.contains("*"));
	}

	public String getLicenceName() {
		return licenceName;
	}

	public String getLicenceNumber() {
		return licenceNumber;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
		save();
	}

	public String getPassword() {
		return password;
	}
	
	public boolean isServiceAccount() {
		return serviceAccount;
	}
	
	public boolean isServiceSwitch() {
		return serviceSwitch;
	}
	
	/**
	 * Turning the switch off also clears the chosen switch user, so re-enabling it starts with
	 * none.
	 */
	public void setService(boolean serviceAccount, boolean serviceSwitch) {
		this.serviceAccount = serviceAccount;
		this.serviceSwitch = serviceSwitch;
		if (!serviceSwitch) {
			switchUserId = 0;
			switchUserName = "";
		}
		save();
	}
	
	public void setSwitchUser(int switchUserId, String switchUserName) {
		this.switchUserId = switchUserId;
		this.switchUserName = switchUserName == null ? "" : switchUserName;
		save();
	}
	
	/**
	 * Returns 0 while the switch is off, even if a switch user id is still stored.
	 */
	public int getSwitchUserId() {
		return serviceSwitch ? switchUserId : 0;
	}
	
	public String getSwitchUserName() {
		return serviceSwitch ? switchUserName : "";
	}

	public void setPassword(String password) {
		this.password = password;
		save();
	}

	public long getPasswordExpire() {
		return this.passwordExpire;
	}

	public void setPasswordExpire(long passwordExpire) {
		this.passwordExpire = passwordExpire;
		save();
	}

	/**
	 * Keeps the static sessionId in step with the instance id before persisting.
	 */
	public void setId(int id) {
		this.id = id;
		Session.sessionId = id;
		save();
	}

	public void setLicence(int licence) {
		this.licence = licence;
		save();
	}

	public int getLicence() {
		return licence;
	}

	public long getLicenceSupportDate() {
		return licenceSupportDate;
	}

	public int getEmailOptions() {
		return this.emailOptions;
	}

	public void setEmailOptions(int options) {
		this.emailOptions = options;
		save();
	}

	public String getEmailFooter() {
		return this.emailFooter;
	}

	/**
	 * Actions 173 and 175 return the footer only when emailOptions bit 9 is set, and 174 only when
	 * bit 10 is set; for any other action the footer is always returned. Example: with bit 9
	 * clear, action 173 gives "" while action 100 gives the full footer.
	 */
	public String getEmailFooter(int action) {
		switch (action) {
		case 173:
		case 175:
			return Utils.getBit(getEmailOptions(), 9) ? getEmailFooter() : "";
		case 174:
			return Utils.getBit(getEmailOptions(), 10) ? getEmailFooter() : "";
		default:
			return this.getEmailFooter();
		}
	}

	public void setEmailFooter(String emailFooter) {
		this.emailFooter = emailFooter;
		save();
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
		save();
	}
	
	public String getServerVersion() {
		return this.serverVersion;
	}
	
	/**
	 * Unlike the other setters, this does not call save(); the new list is written only when some
	 * later call runs save().
	 */
	public void setActiveMailBoxList(int[] activeMailBoxList) {
		this.activeMailBoxList = activeMailBoxList;
	}
	
	public int[] getActiveMailBoxList() {
		return this.activeMailBoxList;
	}

	/**
	 * 0 is treated as bit 9, so hasLicence(0) and hasLicence(9) give the same answer.
	 */
	public boolean hasLicence(int licenceBit) {
		if (licenceBit == 0) {
			licenceBit = 9;
		}
		return Utils.getBit(this.licence, licenceBit);
	}

	public String getWelcome() {
		return this.welcome;
	}

	public void setWelcome(String welcome) {
		this.welcome = welcome;
		save();
	}
	
	public String getStartURL() {
		return this.startURL;
	}

	/**
	 * Null becomes "" and anything else is trimmed before saving.
	 */
	public void setStartURL(String startURL) {
		this.startURL = startURL == null ? "" : startURL.trim();
		save();
	}
	
	/**
	 * One CRLF-terminated line per item. The licence name and module names go through
	 * Utils.toBase64, the support date is formatted from milliseconds as yyyy.MM.dd, and the
	 * number and server version are written as they are.
	 */
	public String getReportLicence() {
		return "LICENCE: " + Utils.toBase64(licenceName) + Const.Str.CRLF
			+ "LICENCE.NR: " + licenceNumber + Const.Str.CRLF
			+ "SUPPORT: " + Utils.formatDateTime(new Date(licenceSupportDate), "yyyy.MM.dd") + Const.Str.CRLF
			+ "MODULES: " + Utils.toBase64(Const.Licence.getNames(licence)) + Const.Str.CRLF
			+ "SERVER VERSION: " + serverVersion + Const.Str.CRLF;
	}
	
	/**
	 * Three CRLF-terminated lines labelled X8, X9 and X0, carrying the login, e-mail and
	 * getUserName() each through Utils.toBase64.
	 */
	public String getReportUser() {
		return "X8: " + Utils.toBase64(login) + Const.Str.CRLF
			+ "X9: " + Utils.toBase64(email) + Const.Str.CRLF
			+ "X0: " + Utils.toBase64(getUserName()) + Const.Str.CRLF;
	}
	
}
