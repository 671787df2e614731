/*
 * Builds the checkMessageCount call, which polls the server for counts and can carry actions on
 * the same call: marking mail read, deleting a mail and postponing an item. getNewRequest fills
 * the identity and credentials from the default shared preferences. When no encrypted password is
 * stored, it loads a token instead, and getParams sends a SHA-256 signature over that token and
 * the current time. Otherwise getParams sends the password and wantToken, plus a TOTP code when
 * one is available. The chainable setters configure the optional parts, and each one is sent only
 * when its values are positive or non-empty.
 */
package pl.solnelix.gonetdroid.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.SecurePref;
import pl.solnelix.gonetdroid.Totp;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseCheckMessageCount;

public class RequestCheckMessageCount extends Request {

	private static final String METHOD = "checkMessageCount";

	/**
	 * Values for kind; getNewRequest passes 0 (KINDALL) as the default to strToIntDef when reading
	 * the stored kind.
	 */
	public static final int KINDALL = 0;
	public static final int KINDMESSAGE = 1;
	public static final int KINDMAIL = 2;

	private static final String DEVICEID = "deviceId";
	private static final String DBID = "dbId";
	private static final String LOGIN = "login";
	private static final String PASSWORD = "password";
	private static final String KIND = "kind";
	private static final String SIGN = "sign";
	private static final String SIGN_TIME = "ts";
	private static final String ITEMS = "items";
	private static final String READ = "read";
	private static final String TASKS = "tasks";
	private static final String CALENDAR_DAYS = "calendarDays";
	private static final String WANT_TOKEN = "wantToken";
	private static final String MAILBOXES = "mailboxes";
	private static final String SKIP_MB = "skipMb";
	private static final String READ_MB = "readMb";
	private static final String READ_MODE = "readMode";
	private static final String READ_UIDL = "readUidl";
	private static final String READ_SUBJECT = "readSubject";
	private static final String POSTPONE = "postpone";
	private static final String POSTPONE_MIN = "postponeMin";

	private String deviceId;
	private String dbId;
	private String login;
	private int kind;
	/**
	 * Kept exactly as read from SecurePref and sent unchanged in the password parameter.
	 */
	private String encryptedPassword;
	/**
	 * Loaded only when no encrypted password is stored, so a stored password always takes
	 * precedence over a token.
	 */
	private String token;

	private int postponeId;
	private boolean mailboxes;
	private int tasks;
	private int calendarDays;
	private Context context;
	private int items;
	private int readId;
	private int readMb;
	private String readUidl;
	private String readSubject;
	private boolean readSeenOnly;
	private int deleteMb;
	private String deleteUidl;
	private int deleteNr;
	private String deleteSubject;
	private int postponeMin;
	private String skipMb;

	public RequestCheckMessageCount(String deviceId, String dbId, String login,
			String encryptedPassword, int kind) {
		this.deviceId = deviceId;
		this.dbId = dbId;
		this.login = login;
		this.encryptedPassword = encryptedPassword;
		this.kind = kind;
	}

	/**
	 * Stores the application context rather than the caller's, so the request holds no reference
	 * to a shorter-lived context.
	 */
	public static RequestCheckMessageCount getNewRequest(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		RequestCheckMessageCount result = new RequestCheckMessageCount(Utils.getDeviceId(context),
							Const.Pref.Server.getDBID(pref),
							pref.getString("pref_notification_login", ""),
							SecurePref.getString(pref, "pref_notification_password"),
							Utils.strToIntDef(pref.getString("pref_notification_kind", ""),0));
		result.context = context.getApplicationContext();

		if (Utils.isEmpty(result.encryptedPassword)) {
			result.token = SecurePref.getString(pref, "pref_notification_token");
		}
		return result;
	}

	/**
	 * Hex-encodes the SHA-256 of token + "|" + time as UTF-8. The result is 64 lowercase
	 * characters, since 32 bytes each give two digits; for example, byte -1 masked with 0xff gives
	 * "ff". Any failure is rethrown as JSONException so getParams can pass it on.
	 */
	private static String sign(String token, String time) throws JSONException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((token + "|" + time).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new JSONException("Podpis zapytania: " + e.getMessage());
		}
	}

	public boolean usesToken() {
		return !Utils.isEmpty(token);
	}

	public int getKind() {
		return kind;
	}

	/**
	 * Requires device id, database id and login, plus either an encrypted password or a token.
	 */
	public boolean isComplete() {
		return !Utils.isEmpty(deviceId)
			&& !Utils.isEmpty(dbId)
			&& !Utils.isEmpty(login)
			&& (!Utils.isEmpty(encryptedPassword) || usesToken());
	}

	@Override
	public String getMethodName() {
		return METHOD;
	}

	public RequestCheckMessageCount setItems(int items) {
		this.items = items;
		return this;
	}

	public int getItemsCount() {
		return this.items;
	}

	public RequestCheckMessageCount setReadId(int id) {
		this.readId = id;
		return this;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params = super.getParams()
			.put(DEVICEID, deviceId)
			.put(DBID, dbId)
			.put(LOGIN, login)
			.put(KIND, this.kind);
		if (usesToken()) {
			// The same time string is hashed into the signature and sent as ts, so both must come
			// from this one value.
			String time = String.valueOf(System.currentTimeMillis());
			params.put(SIGN, sign(token, time))
				.put(SIGN_TIME, time);
		} else {
			params.put(PASSWORD, this.encryptedPassword)
				.put(WANT_TOKEN, 1);
			// context is null when the constructor is used directly, and then no TOTP is
			// attempted; "totp" is added only when Totp.codeFor returns a value.
			if (context != null) {
				String totp = Totp.codeFor(context, this.dbId, this.login);
				if (totp != null) {
					params.put("totp", totp);
				}
			}
		}
		if (this.items>0) params.put(ITEMS, this.items);
		if (this.readId>0) params.put(READ, this.readId);
		// Marking read needs both a positive mailbox and a non-empty uidl. A null subject is sent
		// as "", and readMode is added only for seen-only reads.
		if (readMb>0 && !Utils.isEmpty(readUidl)) {
			params.put(READ_MB, readMb)
				.put(READ_UIDL, readUidl)
				.put(READ_SUBJECT, Utils.ifNull(readSubject,""));
			if (readSeenOnly) {
				params.put(READ_MODE,"seen");
			}
		}

		// Uses the same rule as the read block, through hasDeleteMail: a positive mailbox and a
		// non-empty uidl.
		if (hasDeleteMail()) {
			params.put("deleteMb", deleteMb)
				.put("deleteUidl",deleteUidl)
				.put("deleteNr",deleteNr)
				.put("deleteSubject",Utils.ifNull(deleteSubject,""));
		}

		// The postpone minutes travel only with a positive postpone id, and are sent even when
		// they are 0.
		if (postponeId>0) {
			params.put(POSTPONE,postponeId)
				.put(POSTPONE_MIN,postponeMin);
		}

		if (tasks > 0) {
			params.put(TASKS,tasks);
		}
		if (calendarDays > 0) {
			params.put(CALENDAR_DAYS,calendarDays);
		}
		// The boolean flag is sent as the number 1, and is omitted when false.
		if (mailboxes) {
			params.put(MAILBOXES,1);
		}
		if (!Utils.isEmpty(skipMb)) {
			params.put(SKIP_MB,skipMb);
		}
		return params;
	}

	public RequestCheckMessageCount setTasks(int tasks) {
		this.tasks = tasks;
		return this;
	}

	public RequestCheckMessageCount setCalendarDays(int days) {
		this.calendarDays = days;
		return this;
	}

	public RequestCheckMessageCount setMailboxes(boolean mailboxes, String skipMb) {
		this.mailboxes = mailboxes;
		this.skipMb = skipMb;
		return this;
	}

	public int getTasksCount() {
		return this.tasks;
	}

	public RequestCheckMessageCount setReadMail(int readMb, String readUidl, String readSubject, boolean readSeenOnly) {
		this.readMb = readMb;
		this.readUidl = readUidl;
		this.readSubject = readSubject;
		this.readSeenOnly = readSeenOnly;
		return this;
	}

	public RequestCheckMessageCount setDeleteMail(int mailbox, String uidl, int nr, String subject) {
		this.deleteMb = mailbox;
		this.deleteUidl = uidl;
		this.deleteNr = nr;
		this.deleteSubject = subject;
		return this;
	}

	public boolean hasDeleteMail() {
		return this.deleteMb > 0 && !Utils.isEmpty(this.deleteUidl);
	}

	public RequestCheckMessageCount setPostpone(int id, int min) {
		this.postponeId = id;
		this.postponeMin = min;
		return this;
	}

	@Override
	public String getWaitMessage() {
		return null;
	}

	@Override
	public Class getResponseClass() {
		return ResponseCheckMessageCount.class;
	}

	@Override
	public String getToastMessage() {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return "sprawdzania nowych wiadomości";
	}

}
