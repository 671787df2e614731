/*
 * The in-app authenticator ("Kody logowania"): otpauth://totp entries kept encrypted through
 * SecurePref, and their six-digit RFC 6238 codes (HMAC-SHA1, 30 s steps). The clock may be moved
 * by the offset to the server's time that testConnection reports. A GoNet CRM entry is one whose
 * issuer starts with "GoNet"; its account name is the login and its "db" parameter the database
 * id, e.g. otpauth://totp/GoNet%20CRM:jan?secret=JBSWY3DPEHPK3PXP&issuer=GoNet%20CRM&db=1
 */
package pl.solnelix.gonetdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Totp
{
	private static final String PREF_ENTRIES = "pref_totp_entries";
	private static final String PREF_OFFSET = "pref_totp_server_offset";
	private static final int PERIOD = 30;

	private Totp()
	{
	}

	public static class Entry
	{
		public String issuer = "";
		public String account = "";
		public String secret = "";
		public String dbId = "";

		public boolean isGoNet()
		{
			return issuer.toLowerCase(Locale.US).startsWith("gonet");
		}

		/**
		 * Same issuer, account name and database: a new key for it replaces the old one.
		 */
		public boolean sameAccount(Entry other)
		{
			return issuer.equalsIgnoreCase(other.issuer) && account.equalsIgnoreCase(other.account) && dbId.equals(other.dbId);
		}

		public String getTitle()
		{
			return issuer.length() > 0 ? issuer + ": " + account : account;
		}
	}

	/**
	 * Null when the text is no otpauth://totp URI with a valid Base32 secret, or asks for another
	 * algorithm, number of digits or period than SHA1, 6 and 30.
	 */
	public static Entry parseUri(String otpauthUri)
	{
		try
		{
			Uri uri = Uri.parse(otpauthUri.trim());
			if (!"otpauth".equalsIgnoreCase(uri.getScheme()) || !"totp".equalsIgnoreCase(uri.getHost())) return null;
			String algorithm = uri.getQueryParameter("algorithm");
			String digits = uri.getQueryParameter("digits");
			String period = uri.getQueryParameter("period");
			if ((algorithm != null && !algorithm.equalsIgnoreCase("SHA1")) || (digits != null && !digits.trim().equals("6"))
				|| (period != null && !period.trim().equals(String.valueOf(PERIOD)))) return null;
			Entry entry = new Entry();
			entry.secret = Utils.ifNull(uri.getQueryParameter("secret"), "").replace(" ", "").replace("=", "").toUpperCase(Locale.US);
			if (entry.secret.length() == 0 || base32(entry.secret) == null) return null;
			// The label is "issuer:account" or the account alone; the issuer parameter wins.
			String label = Utils.ifNull(uri.getPath(), "").replaceFirst("^/", "");
			int colon = label.indexOf(':');
			entry.account = label.substring(colon + 1).trim();
			entry.issuer = Utils.ifNull(uri.getQueryParameter("issuer"), colon > 0 ? label.substring(0, colon) : "").trim();
			entry.dbId = Utils.ifNull(uri.getQueryParameter("db"), "").trim();
			return entry;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static List<Entry> load(Context context)
	{
		List<Entry> result = new ArrayList<Entry>();
		try
		{
			String json = SecurePref.getString(pref(context), PREF_ENTRIES);
			JSONArray array = new JSONArray(json.length() > 0 ? json : "[]");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				Entry entry = new Entry();
				entry.issuer = o.optString("issuer");
				entry.account = o.optString("account");
				entry.secret = o.optString("secret");
				entry.dbId = o.optString("db");
				result.add(entry);
			}
		}
		catch (Exception e)
		{
			Log.logError(context, "Totp.load: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Adds the entry or replaces the one for the same account. False when the list could not be
	 * encrypted with the Keystore key, and then nothing is written.
	 */
	public static boolean put(Context context, Entry entry)
	{
		try
		{
			JSONArray array = new JSONArray();
			for (Entry x : load(context))
				if (!x.sameAccount(entry)) array.put(toJSON(x));
			array.put(toJSON(entry));
			String encrypted = SecurePref.encryptStrict(array.toString());
			if (encrypted == null) return false;
			return pref(context).edit().putString(PREF_ENTRIES, encrypted).commit();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static JSONObject toJSON(Entry entry) throws Exception
	{
		return new JSONObject().put("issuer", entry.issuer).put("account", entry.account).put("secret", entry.secret).put("db", entry.dbId);
	}

	/**
	 * Code for the login in the database currently chosen in the server settings.
	 */
	public static String codeForCurrent(Context context, String login)
	{
		return codeFor(context, Const.Pref.Server.getDBID(pref(context)), login);
	}

	/**
	 * Code of the GoNet CRM entry for this login (any case) and database (an entry without "db"
	 * serves any database), or null when the phone has none.
	 */
	public static String codeFor(Context context, String dbId, String login)
	{
		if (Utils.isEmpty(login)) return null;
		for (Entry entry : load(context))
			if (entry.isGoNet() && entry.account.equalsIgnoreCase(login.trim())
				&& (entry.dbId.length() == 0 || entry.dbId.equals(Utils.ifNull(dbId, ""))))
				return currentCode(context, entry);
		return null;
	}

	public static String currentCode(Context context, Entry entry)
	{
		return code(entry.secret, now(context) / 1000 / PERIOD);
	}

	/**
	 * Seconds left until the current codes change.
	 */
	public static int secondsLeft(Context context)
	{
		return PERIOD - (int) (now(context) / 1000 % PERIOD);
	}

	/**
	 * Remembers how far the server's clock (ms) is from the phone's, so codes follow the server.
	 */
	public static void setServerTime(Context context, long serverTime)
	{
		pref(context).edit().putLong(PREF_OFFSET, serverTime - System.currentTimeMillis()).commit();
	}

	private static long now(Context context)
	{
		return System.currentTimeMillis() + pref(context).getLong(PREF_OFFSET, 0);
	}

	/**
	 * RFC 4226 HOTP value of the step counter, six digits; null for a bad secret.
	 */
	static String code(String secret, long counter)
	{
		byte[] key = base32(secret);
		if (key == null || key.length == 0) return null;
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] msg = new byte[8];
			for (int i = 7; i >= 0; i--, counter >>>= 8)
				msg[i] = (byte) counter;
			byte[] h = mac.doFinal(msg);
			int o = h[h.length - 1] & 0x0F;
			int bin = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
			return String.format(Locale.US, "%06d", bin % 1000000);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * RFC 4648 Base32 (A-Z, 2-7, any case, no padding); null for any other character.
	 */
	private static byte[] base32(String text)
	{
		String s = text.toUpperCase(Locale.US);
		byte[] out = new byte[s.length() * 5 / 8];
		int buffer = 0, bits = 0, n = 0;
		for (int i = 0; i < s.length(); i++)
		{
			int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(s.charAt(i));
			if (v < 0) return null;
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8)
			{
				bits -= 8;
				out[n++] = (byte) (buffer >> bits);
			}
		}
		return out;
	}

	private static SharedPreferences pref(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
