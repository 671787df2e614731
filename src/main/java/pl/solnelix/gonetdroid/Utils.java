/*
 * Collects the helpers used across the app, plus a little shared static state: the application
 * registered through setApp, a cached screen density, a cached device UUID and a cached time-zone
 * offset. Helpers that touch resources, system services, the clipboard or toasts go through
 * getApp(), so setApp must run before them. The parsing and formatting helpers for dates, numbers
 * and comma-separated int lists are built to round-trip, and they swallow failures by returning a
 * default instead of throwing. File, intent and bitmap helpers report failures through
 * Log.logError or an activity dialog and signal them with false or null. Images go through one
 * pipeline in a fixed order: a subsampled decode, optional EXIF rotation, proportional scaling and
 * then JPEG compression.
 */
package pl.solnelix.gonetdroid;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import pl.solnelix.gonetdroid.entities.ErrorGoNet;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class Utils {
	/**
	 * Application shared by every helper that needs resources, system services or toasts. Only
	 * setApp writes it and the synchronized getApp reads it; it stays null until setApp runs.
	 */
	private static volatile GoNetDroidApplication app = null;
	private static volatile Locale locale = null;
	private static float density = 0f;
	/**
	 * Cached result of getDeviceId; once set, it is returned for the rest of the process.
	 */
	private static UUID deviceId = null;
	/**
	 * Offset in milliseconds; -1 marks it as not yet computed.
	 */
	private static long timeZoneOffset = -1;

	/**
	 * Date.getTimezoneOffset is in minutes and positive west of UTC, so multiplying by 60000 turns
	 * 60 minutes into 3600000 ms. The cached value is reused only while it is positive, so a zero
	 * or negative offset is recomputed on every call.
	 */
	public static long getTimeZoneOffset() {
		if (timeZoneOffset <= 0) {
			timeZoneOffset = new Date().getTimezoneOffset() * 60000;
		}
		return timeZoneOffset;
	}

	/**
	 * Reads the display density on first use and caches it. Before setApp has supplied an
	 * application it returns 0 and caches nothing, so a later call tries again.
	 */
	public static float getDensity() {
		if (density == 0f && app != null) {
			density = app.getResources().getDisplayMetrics().density;
		}	
		return density;
	}

	/**
	 * Both screen-size getters dereference getApp() directly, so they need setApp to have run.
	 */
	public static int getScreenWidth() {
		return getApp().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getApp().getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Builds a fixed Polish locale once. Date formatting and extension lowercasing use it, so
	 * their output does not follow the device language.
	 */
	public static Locale getLocale() {
		if (locale == null) {
			locale = new Locale("pl", "PL");
		}
		return locale;
	}

	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}
	
	public static boolean isEmpty(int [] array){
		return (array == null) || (array.length == 0);
	}
	
	public static String ifNull(String value, String defaultValue) {
		return (value != null ? value : defaultValue);
	}

	/**
	 * A new SimpleDateFormat is built on every call because the class keeps mutable parse state,
	 * and a fresh instance means no two threads share one. Formatting uses the default time zone.
	 */
	public static String formatDateTime(Date date, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, getLocale());
		return simpleDateFormat.format(date);
	}

	public static String formatDateTime(long date, String format) {
		return formatDateTime(new Date(date), format);
	}
	
	/**
	 * DecimalFormat built from a pattern uses the device default locale's symbols, unlike the date
	 * helpers, so the decimal separator can differ between devices. formatCurrency applies a
	 * pattern the same way.
	 */
	public static String formatFloat(double f, String format){
		DecimalFormat df = new DecimalFormat(format);
		return df.format(f);
	}
	
	public static  String formatCurrency(double f, String format){
		DecimalFormat df = new DecimalFormat(format);
		return df.format(f); 
	}
	
	/**
	 * Parses text laid out as yyyy.MM.dd in the default time zone and returns epoch milliseconds.
	 * Any failure, including null or a different layout, leaves the fallback value below in place
	 * instead of throwing.
	 */
	public static long strToDate(String string) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", getLocale());
		// Fallback result kept when parsing fails; strToDateTime uses the same value, so both
		// parsers report failure with the same number.
		long millis = -2209165200000L;
		try {
			Date date = simpleDateFormat.parse(string);
			millis = date.getTime();
		} catch (Exception e) {
		}
		return millis;
	}
	
	/**
	 * Strips every character other than digits and minus signs before parsing, so text with units
	 * or spaces, such as "12 pcs", yields 12. If the stripped text is empty, holds a misplaced
	 * minus ("1-2") or overflows int, or if the input is null, the exception is swallowed and def
	 * is returned.
	 */
	public static int strToIntDef(String string, int def) {
		try {
			String val = string.replaceAll("[^0-9\\-]+", ""); // usuń wszystko co nie jest liczbą lub minusem
			def = Integer.parseInt(val.trim());
		} catch (Exception e) { }
		return def;
	}
	
	/**
	 * Unlike strToIntDef, nothing is stripped here, so any non-numeric text or null returns def.
	 */
	public static double strToFloatDef(String string, double def) {
		try {
			def = Double.parseDouble(string);
		} catch (Exception e) { }
		return def;
	}

	/**
	 * Same as strToDate, but the pattern also needs hours and minutes after a space; a failure
	 * returns the same fallback millisecond value.
	 */
	public static long strToDateTime(String string) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", getLocale());
		long millis = -2209165200000L;
		try {
			Date date = simpleDateFormat.parse(string);
			millis = date.getTime();
		} catch (Exception e) {
		}
		return millis;
	}
	
	/**
	 * Synchronized together with setApp, so a reader sees the application written by the latest
	 * setApp.
	 */
	public static synchronized GoNetDroidApplication getApp() {
		return app;
	}

	/**
	 * Stores the application for all static helpers. When loadSession is true and app is not null,
	 * it loads the session at once, so session data is ready before callers use getApp(). Passing
	 * null clears the reference.
	 */
	public static synchronized void setApp(GoNetDroidApplication app, boolean loadSession) {
		Utils.app = app;
		if (loadSession && app != null) {
			app.getSession().load();
		}
	}
	
	/**
	 * Null input yields null, not an empty array; an element that getString cannot read makes it
	 * throw JSONException to the caller.
	 */
	public static String[] JSONArrayToStringArray(JSONArray array) throws JSONException {
		String[] result;
		if (array == null) {
			result = null;
		} else {
			int length = array.length();
			result = new String[length];
			for (int i = 0; i < length; i++) {
				result[i] = array.getString(i);
			}
		}
		return result;
	}
	
	/**
	 * The array-to-JSON converters never return null: null or empty input gives an empty
	 * JSONArray, unlike the JSON-to-array direction.
	 */
	public static JSONArray stringArrayToJSONArray(String[] array) throws JSONException{
		JSONArray result = new JSONArray();
		if(array != null && array.length != 0){
			for(int i=0;i< array.length; i++){
				result.put(array[i]);
			}
		}
		return result;
	}

	/**
	 * Null maps to null; each element goes through getInt, so a non-numeric element passes a
	 * JSONException to the caller.
	 */
	public static int[] JSONArrayToIntArray(JSONArray array) throws JSONException {
		int[] result;
		if (array == null) {
			result = null;
		} else {
			int length = array.length();
			result = new int[length];
			for (int i = 0; i < length; i++) {
				result[i] = array.getInt(i);
			}
		}
		return result;
	}

	public static int[] IntegerListToIntArray(List<Integer> list) {
		int[] result;
		if (list == null) {
			result = null;
		} else {
			int length = list.size();
			result = new int[length];
			for (int i = 0; i < length; i++) {
				result[i] = list.get(i);
			}
		}
		return result;
	}

	/**
	 * Each element's toString() becomes the string; a null list yields null.
	 */
	public static <T> String[] ListToStringArray(List<T> list) {
		String[] result;
		if (list == null) {
			result = null;
		} else {
			int length = list.size();
			result = new String[length];
			for (int i = 0; i < length; i++) {
				result[i] = list.get(i).toString();
			}
		}
		return result;
	}

	/**
	 * Linear scan that returns the index of the first LookupItem with a matching id, or -1.
	 * Negative ids count as never present, so the list is not searched for them.
	 */
	public static int GetPositionById(List<LookupItem> list, int id) {
		int result = -1;
		if (list != null && id >= 0) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == id) {
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	public static long currentTimestamp() {
		return System.currentTimeMillis();
	}

	public static long currentDate() {
		return getDate(currentTimestamp());
	}

	/**
	 * Uses the deprecated Date setters to set hour, minute and second to zero in the default time
	 * zone; a value at 14:35:20 local time becomes 00:00:00 of the same local day.
	 */
	public static long getDate(long timestamp) {
		Date result = new Date(timestamp);
		result.setHours(0);
		result.setMinutes(0);
		result.setSeconds(0);
		return result.getTime();
	}
	
	/**
	 * Picks the Polish plural form for a count and puts the number in front. v1 is used for
	 * exactly one, v234 for counts ending in 2, 3 or 4 (except those ending in 12, 13 or 14), and
	 * v5 for all others. Missing forms fall back, v234 to v1 and v5 to v234, so a single form
	 * given is used everywhere. Negative counts choose by absolute value but keep their sign in
	 * the text.
	 */
	public static String inflect(int cnt, String v1, String v234, String v5) {
		String result;
		if (isEmpty(v234)) {
			v234 = v1;
		}
		if (isEmpty(v5)) {
			v5 = v234;
		}
		result = cnt + " ";
		int abs = Math.abs(cnt);
		// Worked cases: 1 gives v1. For 22, 22 % 10 = 2 and 22 % 100 = 22, so v234. For 12, 12 %
		// 100 = 12 excludes it, so v5. For 21, 21 % 10 = 1 and it is not exactly 1, so v5.
		if (abs == 1) {
			result = result + v1;
		} else if (((abs % 10) == 2 || (abs % 10) == 3 || (abs % 10) == 4) && (abs % 100 != 12) && (abs % 100 != 13)
				&& (abs % 100 != 14)) {
			result = result + v234;
		} else {
			result = result + v5;
		}
		return result;
	}

	/**
	 * Joins the unread-message part and the new-mail part with " oraz " only when both counts are
	 * positive, and returns an empty string when both are zero or negative. With youHave true the
	 * text starts with "Masz " and uses other singular wordings; info(2, 1, true) gives "Masz 2
	 * nieprzeczytane wiadomości oraz 1 nową wiadomość e-mail".
	 */
	public static String info(int messages, int mails, boolean youHave) {
		String result = "";
		if (youHave) {
			if (messages + mails > 0) {
				result = "Masz ";
			}
			if (messages > 0) {
				result = result + inflect(messages, "nieprzeczytaną wiadomość", "nieprzeczytane wiadomości", "nieprzeczytanych wiadomości");
			}
			if (mails > 0) {
				result = result + (messages > 0 ? " oraz " : "")
						+ inflect(mails, "nową wiadomość e-mail", "nowe wiadomości e-mail", "nowych wiadomości e-mail");
			}
		} else {
			if (messages > 0) {
				result = result + inflect(messages, "nieprzeczytana wiadomość", "nieprzeczytane wiadomości", "nieprzeczytanych wiadomości");
			}
			if (mails > 0) {
				result = result + (messages > 0 ? " oraz " : "")
						+ inflect(mails, "nowa wiadomość e-mail", "nowe wiadomości e-mail", "nowych wiadomości e-mail");
			}
		}
		return result;
	}

	/**
	 * Multiplies by the cached density and rounds to the nearest pixel, so 16 dp at density 1.5
	 * becomes 24 px. While no application is registered, every input gives 0 because getDensity is
	 * then 0.
	 */
	public static int dpToPx(int dp) {
		return Math.round(dp * getDensity());
	}
	
	public static JSONArray intArrayToJSONArray(int[] array){
		JSONArray result = new JSONArray();
		if(array != null && array.length != 0){
			for(int i=0;i< array.length; i++){
				result.put(array[i]);
			}
		}
		return result;
	}
	
	public static JSONArray integerArrayToJSONArray(ArrayList<Integer> array){
		JSONArray result = new JSONArray();
		if(array != null && array.size() != 0){
			for(int i=0;i< array.size(); i++){
				result.put(array.get(i));
			}
		}
		return result;
	}
	
	public static JSONArray stringArrayListToJSONArray(ArrayList<String> array){
		JSONArray result = new JSONArray();
		if(array != null && array.size() != 0){
			for(int i=0;i< array.size(); i++){
				result.put(array.get(i));
			}
		}
		return result;
	}
	
	/**
	 * Joins the values with commas and no spaces, so {1, 2, 3} becomes "1,2,3"; null or empty
	 * gives an empty string. stringToIntArray reads this format back.
	 */
	public static String intArrayToString(int [] array){
		if(array == null || array.length == 0){
			return "";
		}else{
			StringBuilder sb = new StringBuilder();
		    for (int i = 0; i < array.length; i++){
		    	sb.append(i == (array.length-1)? array[i] : array[i]+",");
		    }
			return sb.toString();
		}
	}
	
	/**
	 * Splits on commas and parses each part with strToIntDef defaulting to 0, so "1,,x3" becomes
	 * {1, 0, 3}. String.split drops trailing empty parts, so "1,2," gives two elements. Null or
	 * empty input gives an empty array, never null.
	 */
	public static int[] stringToIntArray(String list){
		int[] result;
		if(isEmpty(list)){
			result = new int[] {};
		}else{
			String[] strings = list.split(",");
			result = new int[strings.length];
			for(int i=0;i<strings.length;i++){
				result[i] = strToIntDef(strings[i], 0);
			}
		}
		return result;
	}
	
	/**
	 * Returns at most count leading characters, clamped to the length. Null or empty input, or a
	 * count of zero or less, returns an empty string rather than null.
	 */
	public static String left(String string, int count){
		return (!isEmpty(string) && count > 0 ? string.substring(0,Math.min(string.length(), count)) : "");
	}
	
	/**
	 * Mirror of left that takes trailing characters: right("0012345678", 9) returns "012345678",
	 * and a count larger than the length returns the whole string.
	 */
	public static String right(String string, int count){
		return (!isEmpty(string) && count > 0 ? string.substring(Math.max(0, string.length() - count), string.length()) : "");
	}
	
	/**
	 * Binary units, dividing by 1024 per step, so 1536 bytes gives "1.50 kB" and 1048576 gives
	 * "1.00 MB". String.format uses the default locale, so the decimal separator follows the
	 * device; zero and negative sizes give "0 B".
	 */
	@SuppressLint("DefaultLocale")
	public static String formatSize(long size) {
		return (size <= 0 ? "0 B" :
				size < 1024 ? size+" B" :
				size < 1024*1024 ? String.format("%.2f kB", (float)size/1024.) :
				size < 1024*1024*1024 ? String.format("%.2f MB", (float)size/1024./1024.) :
				String.format("%.2f GB", (float)size/1024./1024./1024.));			
	}

	/**
	 * Same ladder as formatSize but decimal, dividing by 1000 per step. It takes hertz, matching
	 * getProcSpeed, so 1800000000 gives "1.80 GHz".
	 */
	@SuppressLint("DefaultLocale")
	public static String formatSpeed(long speed) {
		return (speed <= 0 ? "0 Hz" :
				speed < 1000 ? speed+" Hz" :
				speed < 1000*1000 ? String.format("%.2f kHz", (float)speed/1000.) :
				speed < 1000*1000*1000 ? String.format("%.2f MHz", (float)speed/1000./1000.) :
				String.format("%.2f GHz", (float)speed/1000./1000./1000.));
	}
	
	/**
	 * byteNo is a bit index: setBit(0, 3, true) returns 8 and setBit(15, 0, false) returns 14.
	 * Java masks int shift distances to 0–31, so larger indexes wrap around.
	 */
	public static int setBit(int value, int byteNo, boolean byteValue) {
		if (byteValue) {
			return value | (1 << byteNo);
		} else {
			return value & ~(1 << byteNo);
		}
	}

	/**
	 * Shift binds tighter than &, so this tests value & (1 << byteNo), with the same indexing as
	 * setBit.
	 */
	public static boolean getBit(int value, int byteNo) {
		return ( value & 1 << byteNo) != 0;
	}
	
	/**
	 * Puts the text on the system clipboard with caption as the clip label. The clipboard service
	 * comes from getApp(), so setApp must have run.
	 */
	@SuppressLint("NewApi")
	public static void copyToClipboard(String text, String caption) {
		getApp().getApplicationContext();
        ClipboardManager clipboard = (ClipboardManager)getApp().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(caption, text);
        clipboard.setPrimaryClip(clip);
	}

	public static String getMyPhoneNumber(Context context) {
		TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getLine1Number();
	}

	/**
	 * Returns a stable identifier: a name-based UUID made from a device identifier and cached for
	 * the process. The telephony device id is preferred and any exception from it is swallowed; if
	 * it is skipped or unavailable, the secure ANDROID_ID is used instead.
	 */
	public static String getDeviceId(Context context) {
		String result;
		if (deviceId != null) {
			result = deviceId.toString();
		} else {
			String tmp = null;
			// In demo builds the telephony identifier is never requested, so ANDROID_ID is always
			// the source.
			if (!Const.DEMO) {
				try {
					tmp = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				} catch (Exception e) { }
			}
			try {
				if (tmp != null) {
					// UUID.nameUUIDFromBytes hashes the UTF-8 bytes, so the same source identifier
					// always produces the same UUID and the raw identifier itself is not returned.
					deviceId = UUID.nameUUIDFromBytes(tmp.getBytes("utf8"));
				} else {
					tmp =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (tmp != null) {
						deviceId = UUID.nameUUIDFromBytes(tmp.getBytes("utf8"));
					}
				}	
			} catch (UnsupportedEncodingException e) {
				// The only checked exception possible here comes from the charset name, and it is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
			result = deviceId.toString();
		}
		return result;
	}

	/**
	 * Maps an API level to the name of the matching Build.VERSION_CODES constant; levels outside
	 * the table give "UNKNOWN". getPlatformVersion covers the same range of levels.
	 */
	public static String getVersionCode(int api) {
		String result;
		switch(api) {
			case 1: result = "BASE"; break;
			case 2: result = "BASE_1_1"; break;
			case 3: result = "CUPCAKE"; break;
			case 4: result = "DONUT"; break;
			case 5: result = "ECLAIR"; break;
			case 6: result = "ECLAIR_0_1"; break;
			case 7: result = "ECLAIR_MR1"; break;
			case 8: result = "FROYO"; break;
			case 9: result = "GINGERBREAD"; break;
			case 10: result = "GINGERBREAD_MR1"; break;
			case 11: result = "HONEYCOMB"; break;
			case 12: result = "HONEYCOMB_MR1"; break;
			case 13: result = "HONEYCOMB_MR2"; break;
			case 14: result = "ICE_CREAM_SANDWICH"; break;
			case 15: result = "ICE_CREAM_SANDWICH_MR1"; break;
			case 16: result = "JELLY_BEAN"; break;
			case 17: result = "JELLY_BEAN_MR1"; break;
			case 18: result = "JELLY_BEAN_MR2"; break;
			case 19: result = "KITKAT"; break;
			case 20: result = "KITKAT_WATCH"; break;
			case 21: result = "LOLLIPOP"; break;
			case 22: result = "LOLLIPOP_MR1"; break;
			case 23: result = "M"; break;
			case 24: result = "N"; break;
			case 25: result = "N_MR1"; break;
			case 26: result = "O"; break;
			case 27: result = "O_MR1"; break;
			case 28: result = "P"; break;
			case 29: result = "Q"; break;
			case 30: result = "R"; break;
			case 31: result = "S"; break;
			case 32: result = "S_V2"; break;
			case 33: result = "TIRAMISU"; break;
			case 34: result = "UPSIDE_DOWN_CAKE"; break;
			case 35: result = "VANILLA_ICE_CREAM"; break;
			case 36: result = "BAKLAVA"; break;
			default: result = "UNKNOWN";
		}
		return result;
	}

	/**
	 * Maps an API level to a readable platform version; any level outside the table gives "Android
	 * unknown".
	 */
	public static String getPlatformVersion(int api) {
		String result;
		switch(api) {
			case 1: result = "Android 1.0"; break;
			case 2: result = "Android 1.1"; break;
			case 3: result = "Android 1.5"; break;
			case 4: result = "Android 1.6"; break;
			case 5: result = "Android 2.0"; break;
			case 6: result = "Android 2.0.1"; break;
			case 7: result = "Android 2.1"; break;
			case 8: result = "Android 2.2"; break;
			case 9: result = "Android 2.3.0-2"; break;
			case 10: result = "Android 2.3.3-4"; break;
			case 11: result = "Android 3.0"; break;
			case 12: result = "Android 3.1"; break;
			case 13: result = "Android 3.2"; break;
			case 14: result = "Android 4.0.0-2"; break;
			case 15: result = "Android 4.0.3-4"; break;
			case 16: result = "Android 4.1"; break;
			case 17: result = "Android 4.2"; break;
			case 18: result = "Android 4.3"; break;
			case 19: result = "Android 4.4"; break;
			case 20: result = "Android 4.4W"; break;
			case 21: result = "Android 5.0"; break;
			case 22: result = "Android 5.1"; break;
			case 23: result = "Android 6.0"; break;
			case 24: result = "Android 7.0"; break;
			case 25: result = "Android 7.1"; break;
			case 26: result = "Android 8.0"; break;
			case 27: result = "Android 8.1"; break;
			case 28: result = "Android 9"; break;
			case 29: result = "Android 10"; break;
			case 30: result = "Android 11"; break;
			case 31: result = "Android 12"; break;
			case 32: result = "Android 12L"; break;
			case 33: result = "Android 13"; break;
			case 34: result = "Android 14"; break;
			case 35: result = "Android 15"; break;
			case 36: result = "Android 16"; break;
			default: result = "Android unknown";
		}
		return result;
	}

	/** Sprawdza czy można korzystać z sieci (null - można) */
	@SuppressWarnings("deprecation")
	public static ErrorGoNet checkNetwork(Context context) {
		// Code 2012 covers a missing context and no active network that is connected or
		// connecting. Code 2013 means the active network is neither Wi-Fi nor WiMAX and the
		// mobile-data preference is off. Code 2014 means mobile data is allowed, but the device is
		// roaming and the roaming preference is off.
		ErrorGoNet net = null;
		if (context == null) {
			net = new ErrorGoNet(2012);
		} else {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null || !ni.isConnectedOrConnecting()) {
				net = new ErrorGoNet(2012);
			} else {
				// Wi-Fi and WiMAX are never limited by the data-usage preferences.
				if (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_WIMAX) {
					net = null;
				} else {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					// If the user never set this preference, demo builds default to allowing
					// mobile data and other builds to refusing it.
					if (pref.getBoolean("pref_data_use_mobile", Const.DEMO)) { /** MAMY WŁĄCZONY TRANSFER DANYCH MOBILNYCH */
						if (ni.isRoaming()) {
							if (!pref.getBoolean("pref_data_use_roaming", false)) {
								net = new ErrorGoNet(2014);
							} 
						}
					} else {
						net = new ErrorGoNet(2013);
					}
				}
			}
		}
		return net;
	}

	/**
	 * Keeps only digits and returns the last nine, so "(0) 123-456-789" gives "123456789". Fewer
	 * than nine digits, null or empty input gives null.
	 */
	public static String przygotujNumerKomorkowy(String kierunek, String telefonkomorkowy) {
		String result = null;
		if (!isEmpty(telefonkomorkowy)) {
			String tel = telefonkomorkowy.replaceAll("[^0-9]+", "");
			if (tel.length() >= 9) {
				result = right(tel, 9);
			}
		}
		return result;
	}

	public static String przygotujNumerStacjonarny(String kierunek, String telefon) {
		String result = null;
		if (!isEmpty(telefon)) {
			String tel = telefon.replaceAll("[^0-9]+", "");
			if (tel.length() >= 7) {
				// Needs at least seven digits once separators are stripped. With no kierunek, the
				// last nine digits are used. With one, its last two characters go in front of the
				// last seven digits, so "022" and "123-45-67" give "221234567". kierunek is not
				// stripped, so its last two characters are taken as written.
				result = isEmpty(kierunek) ? right(tel, 9) : right(kierunek, 2) + right(tel, 7);
			}
		}
		return result;
	}

	/**
	 * An address counts as empty when the city is missing, or when both street and house number
	 * are missing; the apartment and postal code are not checked.
	 */
	public static boolean isAdresEmpty(String adres, String adresDom, String adresMieszkanie, String kodPocztowy, String miasto) {
		return (isEmpty(miasto) || (isEmpty(adres) && isEmpty(adresDom)));
	}

	/**
	 * Joins the non-empty parts in the order postal code, city, street, house number. A slash goes
	 * before the apartment only when a house number comes before it, so "00-000", "City",
	 * "Street", "5", "3" give "00-000 City Street 5/3". The final trim removes spaces left by
	 * missing later parts.
	 */
	public static String formatAdres(String adres, String adresDom, String adresMieszkanie, String kodPocztowy, String miasto) {
		String result = "";
		if (!isEmpty(kodPocztowy)) {
			result = result + kodPocztowy + " ";
		}
		if (!isEmpty(miasto)) {
			result = result + miasto + " ";
		}
		if (!isEmpty(adres)) {
			result = result + adres + " ";
		}
		if (!isEmpty(adresDom)) {
			result = result + adresDom;
		}
		if (!isEmpty(adresMieszkanie)) {
			if (!isEmpty(adresDom)) {
				result = result + "/" + adresMieszkanie;
			} else {
				result = result + adresMieszkanie;
			}
		}
		return result.trim();
	}

	/**
	 * Creates the directory and any missing parents. createNewFile does nothing when the path
	 * already exists as a directory, and IOExceptions are ignored, so this method never reports an
	 * outcome. saveToFile checks success by testing whether the written file exists.
	 */
	public static void createDirs(String path) {
		File dir = new File(path);
		try {
			dir.mkdirs();
			dir.createNewFile();
		} catch (IOException ie) {}
	}
	
	public static boolean fileExists(String file) {
		return new File(file).exists();
	}
	
	public static long fileSize(String file) {
		return new File(file).length();		
	}
	
	public static void deleteFile(String file) {
		new File(file).delete();
	}

	/**
	 * Does nothing when the source does not exist; the result of renameTo is discarded.
	 */
	public static void renameFile(String oldFile, String newFile) {
		if (fileExists(oldFile)) {
			new File(oldFile).renameTo(new File(newFile)); 
		}
	}
	
	public static String extractBaseName(String filePath) {
		File f = new File(filePath);
		String name;
		if (f.isDirectory()) {
			name = f.getName();
		} else {
			name = f.getName();
			// Drops the last extension: "a.b.c" gives "a.b" and "noext" stays as it is.
			// Directories keep their full name. A name with one leading dot and no other dot, such
			// as ".profile", is kept whole, while ".a.txt" becomes ".a".
			if (!name.startsWith(".") || name.lastIndexOf('.') != name.indexOf('.')) {
				if (name.contains(".")) {
					name = name.substring(0, name.lastIndexOf('.'));
				}
			}
		}
		return name;
	}

	public static String extractFileName(String filePath) {
		File f = new File(filePath);
		return f.getName();
	}

	/**
	 * Reads the file line by line in the platform default charset and rejoins the lines with the
	 * system line separator, so the original separators are normalised. Returns null and logs when
	 * the file cannot be opened or read.
	 */
	public static String readFileAsString(String file) {
		String result = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String lineSeparator = System.getProperty("line.separator");
			try {
		      StringBuilder stringBuilder = new StringBuilder();
		      String line = null;
		      while((line = reader.readLine()) != null) {
		        stringBuilder.append(line);
		        stringBuilder.append(lineSeparator);
		      }
		      // Every line got a trailing separator, so the last one is cut off. For an empty file
		      // the count is negative, and left then returns an empty string.
		      result = left(stringBuilder.toString(), stringBuilder.toString().length() - lineSeparator.length());
		    } finally {
		      try {
		    	  reader.close();	  
		      } catch (Exception ex) {}
		    }
		} catch (Exception e) {
			Log.logError(null, "W czasie wczytywania pliku "+file+" wystąpił błąd: "+e.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns null for a missing file, and also after logging any read error. The buffer is sized
	 * from File.length cast to int and filled whole, however many reads that takes.
	 */
	public static byte[] readFileAsBytes(String file) {
		byte[] result;
		if (!fileExists(file)) {
			result = null;
		} else {
			File f = new File(file);
			result = new byte[(int)f.length()];
			try {
				FileInputStream fis = new FileInputStream(f);
				try {
					new DataInputStream(fis).readFully(result);
				} finally {
					fis.close();
				}
			} catch (Exception e){
				Log.logError(null, "W czasie wczytywania pliku "+file+" wystąpił błąd: "+e.getMessage());
				result = null;
			}
		}
		return result;
	}

	/**
	 * Splits a duration given in minutes into days (1440 minutes each), hours and minutes. 1500
	 * gives 1 day, then 60 minutes left for 1 hour, then 0, shown as "1d 1h 0m".
	 */
	public static String formatTimer(int faktTimer) {
		String result;
		if (faktTimer == 0) {
			result = "0d 0h 0m";
		} else {
			int d = faktTimer / 1440;        // Dni (1440 = 24 * 60)
			int h = (faktTimer - 1440 * d) / 60; // Godziny
			int m = (faktTimer - 1440 * d - 60 * h);    // Minuty
			result = d+"d "+h+"h "+m+"m";
		}
		return result;
	}
	
	/**
	 * Adds calendar months in the default time zone, and Calendar clamps the day of month when the
	 * target month is shorter. Zero returns the input without creating a Calendar.
	 */
	public static long addMonth(long date, int months) {
		if (months != 0) {
			Calendar c = Calendar.getInstance(); 
			c.setTime(new Date(date));
			c.add(Calendar.MONTH, months);
			date = c.getTimeInMillis();
		}    
		return date;
	}
	
	/**
	 * Applies days, then months, then years as separate Calendar.add steps. Month steps clamp the
	 * day of month, so this order can change the result near month ends. Any amount may be
	 * negative.
	 */
	public static long changeDate(long date, int days, int months, int years) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(date));
		c.add(Calendar.DATE, days);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.YEAR, years);
		return c.getTimeInMillis();
	}
	
	/**
	 * Starts a mailto: view intent with subject and body extras. Any failure, including no app to
	 * handle it, shows a short toast and is logged instead of being thrown.
	 */
	public static void composeEmail(BaseActivity activity, String email, String subject, String body) {
		try {
			String fullEmail = "mailto:"+email;
			Intent mailIntent = new Intent(Intent.ACTION_VIEW);
			mailIntent.setData(Uri.parse(fullEmail));
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			mailIntent.putExtra(Intent.EXTRA_TEXT, body);
			activity.startActivity(mailIntent);
		} catch (Exception e) {
			activity.getApp().toastShort("W czasie uruchamiania klienta poczty wystąpił błąd: "+e.getMessage());
			Log.logError(activity, e.getMessage());
		}
	}

	public static void openBrowser(BaseActivity activity, String url) {
		try {
			String fullUrl;
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				fullUrl = "http://"+url;
			} else {
				fullUrl = url;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
			activity.startActivity(browserIntent);
		} catch (Exception e) {
			activity.getApp().toastShort("W czasie uruchamiania przeglądarki wystąpił błąd: "+e.getMessage());
			Log.logError(activity, e.getMessage());
		}
	}

	/**
	 * The overloads fill in defaults (empty title and subtitle, icon 0, title bar shown, no new
	 * window) and end in the full version.
	 */
	public static boolean openFile(BaseActivity activity, String path) {
		return openFile(activity, path, "", "", 0);
	}

	public static boolean openFile(BaseActivity activity, String path, String title, String subTitle, int ico) {
		return openFile(activity, path, title, subTitle, ico, false);
	}

	public static boolean openFile(BaseActivity activity, String path, String title, String subTitle, int ico, boolean hideTitleBar) {
		return openFile(activity, path, title, subTitle, ico, hideTitleBar, false);
	}
	
	public static boolean openFile(BaseActivity activity, String path, String title, String subTitle, int ico, boolean hideTitleBar, boolean newWindow) {
		boolean result = false;
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			File file = new File(path);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The extension is the text after the last dot, lowercased in the fixed locale. A name
			// without a dot yields the whole name, which then seldom maps to a MIME type.
			String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase(getLocale());
			String type = mime.getMimeTypeFromExtension(ext);
			if (ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("htm")) {
				activity.startWebViewActivity("file://"+path, title, subTitle, ico, hideTitleBar, newWindow);
			} else {
				intent.setDataAndType(activity.getFileUri(activity, file), type);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				// Checks that some activity can handle the intent before starting it, so a missing
				// viewer leads to a dialog rather than an ActivityNotFoundException.
				if (intent.resolveActivity(activity.getPackageManager()) == null) {
					// 3 - okno z komunikatem
					activity.executeDialog(3, activity.getDialogAlertArgs("Brak zainstalowanej aplikacji do otwarcia pliku tego typu!", file.getName()));
				} else {
					activity.startActivity(intent);
				}
			}
			result = true;
		} catch (Exception e) {
			activity.executeDialog(3, activity.getDialogAlertArgs("W czasie otwierania pliku \""+path+"\" wystąpił błąd (sprawdź czy możesz otwierać tego typu pliki na tym urządzeniu)", e.getMessage()));
			Log.logError(activity, "Błąd w czasie otwierania pliku: "+e.getMessage());
		}
		return result;
	}

	/**
	 * Both wrappers go to sendFile. Sharing uses a general chooser with no address, subject or
	 * body, while e-mail sending limits the targets to mail apps.
	 */
	public static boolean shareFile(BaseActivity activity, String path) { // Udostępnij
		return sendFile(activity, path, null, null, null, "Udostępnij", false);
	}

	public static boolean sendFileByEmail(BaseActivity activity, String path, String email, String subject, String body) {
		return sendFile(activity, path, email, subject, body, "Wyślij e-mail", true);
	}

	/**
	 * Builds one ACTION_SEND intent that carries the file as EXTRA_STREAM, typed from its
	 * extension. Address, subject and body are added only when non-empty. Returns true once an
	 * activity has started; exceptions are shown in dialog 3, logged, and give false.
	 */
	private static boolean sendFile(BaseActivity activity, String path, String email, String subject, String body, String chooserTitle, boolean emailOnly) {
		boolean result = false;
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			File file = new File(path);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase(getLocale());
			String type = mime.getMimeTypeFromExtension(ext);
			// Unknown extensions fall back to a generic binary type, so receivers still accept the
			// stream.
			if (type == null) {
				type = "application/octet-stream";
			}
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_STREAM, activity.getFileUri(activity, file));
			if (!isEmpty(email)) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });	
			}
			if (!isEmpty(subject)) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (!isEmpty(body)) {
				intent.putExtra(Intent.EXTRA_TEXT, body);
			}

			// Lets the receiving app read the content URI; the copies made below with new
			// Intent(intent) keep this flag.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			if (emailOnly) {
				/* 
				Dla maili taka logika:
				1. Jeśli istnieje jedna aplikacja, to do niej
				2. Jeśli istnieje wiele, to wszystkie i niech użytkownik wybiera
				3. Jeśli nie ma żadnej, to zwykłe ACTION_CHOOSER
				*/

				List<Intent> poczta = new ArrayList<Intent>();
				List<String> pakiety = new ArrayList<String>();
				// Mail apps are found by asking which activities handle a mailto: SENDTO intent.
				// Each package is added once, even if it has several matching activities, and gets
				// its own copy of the send intent pinned to that package.
				for (ResolveInfo ri : activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)) {
					String pkg = ri.activityInfo.packageName;
					if (!pakiety.contains(pkg)) {
						pakiety.add(pkg);
						poczta.add(new Intent(intent).setPackage(pkg));
					}
				}

				if (poczta.size() == 1) {
					activity.startActivity(poczta.get(0));
					result = true;
				} else if (poczta.size() > 1) {
					// With several mail apps, the first becomes the chooser's main target and the
					// rest go in EXTRA_INITIAL_INTENTS, so the chooser lists only mail apps.
					Intent chooser = Intent.createChooser(poczta.remove(0), chooserTitle);
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, poczta.toArray(new Intent[poczta.size()]));
					activity.startActivity(chooser);
					result = true;
				} else {
					// If no mail app is found, falls back to the general chooser for the
					// unrestricted intent.
					activity.startActivity(Intent.createChooser(intent, chooserTitle));
					result = true;
				}
			} else {
				activity.startActivity(Intent.createChooser(intent, chooserTitle));
				result = true;
			}
		} catch (Exception e) {
			activity.executeDialog(3, activity.getDialogAlertArgs("W czasie udostępniania pliku \""+path+"\" wystąpił błąd (sprawdź czy możesz udostępniać tego typu pliki na tym urządzeniu)", e.getMessage()));
			Log.logError(activity, "Błąd w czasie udostępniania pliku: "+e.getMessage());
		}
		return result;
	}

	/**
	 * Puts prefix in front of every line and wraps lines longer than lineLength minus the prefix
	 * length at spaces, so each output line, prefix included, stays near lineLength. Every output
	 * line ends with a newline. Empty or null text returns prefix itself, which may be null.
	 */
	public static String quoteText(String text, String prefix, int lineLength) {
		if (!isEmpty(text)) {
			String s = Utils.ifNull(prefix, "");
			int i = lineLength - s.length();
			String[] lines = text.split("\\n");
			StringBuffer sb = new StringBuffer(text.length() + lines.length*s.length() + 100);
			StringBuffer temp = new StringBuffer();
			int next;
			for (String line : lines) {
				// Short lines are copied whole; only longer lines are split into words.
				if (line.length() <= i) {
					sb.append(s + line + "\n");
				} else {
					String[] words = line.split(" ");
					for (int wordIndex = 0; wordIndex < words.length; wordIndex++) {
						temp.append(words[wordIndex] + " ");
						next = 0;
						if (wordIndex <= words.length - 2) {
							next = words[wordIndex+1].length();
						}
						// Flushes the buffered words when the next word would reach the limit, or
						// at the last word. With a limit of 10 and the words "aaaa bbbb cc": "aaaa
						// " plus the next 4 letters is 9, so it goes on. Then "aaaa bbbb " plus 2
						// is 12, so it flushes. That leaves "cc" for the last line. A single word
						// longer than the limit is never broken.
						if (temp.toString().length() + next >=  i || wordIndex == words.length - 1) {
							sb.append(s + temp.toString().trim() + "\n");
							temp.setLength(0);
						}
					}
				}
			}
			return sb.toString();
		}
		return prefix;
	}
	
	/**
	 * Encodes the bytes in the platform default charset. Base64.DEFAULT breaks long output into
	 * lines and adds a trailing newline; trim removes only the newline at the end. Null gives an
	 * empty string.
	 */
	public static String toBase64(String str) {
		return (str == null ? "" : Base64.encodeToString(str.getBytes(), Base64.DEFAULT).trim());
	}

	/**
	 * Decodes the bytes as UTF-8; malformed Base64 makes the decoder throw
	 * IllegalArgumentException, which is not caught here.
	 */
	public static String fromBase64(String str) {
		String result = "";
		try {
			result = new String(Base64.decode(str, Base64.DEFAULT),"UTF-8");
		} catch (UnsupportedEncodingException e) { }
		return result;
	}

	/**
	 * Each call builds a new Jackson JsonFactory; the caller owns the returned parser or generator
	 * and is responsible for closing it.
	 */
	public static JsonParser getJsonParser(InputStream source) throws JsonParseException, IOException{
		return new JsonFactory().createParser(source);
	}
	
	public static JsonGenerator getJsonGenerator(OutputStream stream) throws IOException{
		return new JsonFactory().createGenerator(stream);
	}

	/**
	 * Counts entries named cpu followed by digits in the sysfs CPU directory. Any exception,
	 * including a null listing for an unreadable directory, gives 1.
	 */
	public static int getProcNumCores() {
		int i;
		try {
			File dir = new File("/sys/devices/system/cpu/");
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
                 return false;
				}      
			}
			File[] files = dir.listFiles(new CpuFilter());
			i = files.length;
		} catch (Exception e) {
			i = 1; // na pewno mamy jeden, jak nie zadziałało wcześniej
		}
		return i;
	}

	/**
	 * Runs cat on cpu0's maximum-frequency sysfs file, whose value is in kilohertz, and multiplies
	 * by 1000 to get hertz for formatSpeed. Any failure gives 0.
	 */
	public static long getProcSpeed() {
		long result = 0;
		try {
			String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			String line = "";
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) {
				// The whole buffer is appended, including the unused zero bytes after the data.
				// trim removes those because it strips every character up to and including the
				// space.
				line = line + new String(buffer);
			}
			in.close();
			result = Long.valueOf(line.trim()) * 1000;
		} catch (Exception e) { }
		return result;
	}

	/**
	 * Returns the text of /proc/cpuinfo by running cat, also echoing each chunk to standard
	 * output. A failure returns what was read so far, possibly an empty string.
	 */
	public static String readCPUinfo() {
		String result = "";
		try {
			String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();

			InputStream in = process.getInputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				System.out.println(new String(buffer, 0, count));
				result = result + new String(buffer, 0, count);
			}
			in.close();
		} catch (Exception e) {}
		return result;
	}
	
	public static boolean in(int value, int ... values) {
        boolean found = false;
        if (values != null && values.length != 0) {
			// Arrays.binarySearch needs ascending order, hence the sort. The sort works in place,
			// so an array passed directly as the varargs argument is reordered for the caller.
			// Null or empty values give false.
			Arrays.sort(values);
			if (Arrays.binarySearch(values, value) >= 0) {
            	found = true;
        	}
        }
        return found;
    }

    /**
     * Same approach using natural String order; a null element in values makes the sort throw
     * NullPointerException.
     */
    public static boolean in(String value, String ... values) {
        boolean found = false;
        if (values != null && values.length != 0) {
        	Arrays.sort(values);
			if (Arrays.binarySearch(values, value) >= 0) {
            	found = true;
        	}
        }
        return found;
    }

    /**
     * Takes a string whose chars are UTF-8 bytes read as ISO-8859-1 and turns it back into proper
     * text. convertToUTF8 is the inverse, so "é" becomes two Latin-1 chars and back again. A null
     * argument throws NullPointerException.
     */
    public static String convertFromUTF8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("ISO-8859-1"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }
     
    public static String convertToUTF8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }
    
    /**
     * Removes single ampersands that mark keyboard accelerators and turns a doubled && into one
     * literal &, so "&Save && Close" gives "Save & Close". Strings without & are returned as the
     * same instance.
     */
    public static String stripAccelerator(String caption) {
        if (caption != null && caption.indexOf('&') >= 0) {
            StringBuilder sb = new StringBuilder(caption.length());
            for (int i = 0; i < caption.length(); i++) {
                char c = caption.charAt(i);
                if (c == '&') {
                    if (i + 1 < caption.length() && caption.charAt(i + 1) == '&') {
                        sb.append('&');
                        i++;
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        return caption;
    }
    
	// zwraca TRUE jeśli zapis się powiódł
	public static boolean saveToFile(String fileName, byte[] fileData, boolean replaceIfExists) {
		// Writes only when the name is non-empty and the file is absent or replaceIfExists is
		// true; parent directories are created first. Success means the file exists afterwards, so
		// an existing file skipped without replace returns false. Write errors are logged, not
		// thrown.
		boolean saved = false;
		if (!Utils.isEmpty(fileName)) {
			if (!Utils.fileExists(fileName) || replaceIfExists) {
				File f = new File(fileName);
				try {
					createDirs(f.getParent());
			    	FileOutputStream mFileOutStream = new FileOutputStream(f);
			    	try {
			    		mFileOutStream.write(fileData);
			    		mFileOutStream.flush();
			    	} finally {
			    		mFileOutStream.close();
			    	}
			    	saved = fileExists(fileName);
				} catch (Exception ex) {
					Log.logError(null,"W czasie zapisu pliku do \""+fileName+"\" wystąpił błąd:"+ex.getMessage());
				}
			}
		}
    	return saved;
	}
    
    /**
     * Class.getField sees public fields only, inherited ones included. It throws
     * NoSuchFieldException instead of returning null, so a missing field gets false through the
     * catch block.
     */
    public static boolean classHasField(Class cls, String field) {
    	boolean result = false;
    	try {
    		if (cls.getField(field) != null) {
    			result = true;
    		} else {
    			result = false;
    		}
    	} catch (Exception e) {}
    	return result;
    }
    
    /**
     * Copies the stream into memory in 16 KB chunks until end of stream and leaves the stream open
     * for the caller. After logging any read error it returns null, so callers must handle null.
     */
    public static byte[] inputStreamToByteArray(InputStream stream) {
    	byte[] result = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];
            while ((nRead = stream.read(data, 0, data.length)) != -1) {
              buffer.write(data, 0, nRead);
            }
            buffer.flush();
            result = buffer.toByteArray();
        } catch (Exception e) {
        	Log.logError(null, "(inputStreamToByteArray) wystąpił wyjątek: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Finds the power-of-two subsampling factor from the bounds held in options. For a 4000 x 3000
     * image and a 1000 x 1000 request, the halves are 2000 and 1500. Factor 2 then leaves 1000 and
     * 750, which are not above the request, so the loop stops and 2 is returned, decoding at 2000
     * x 1500. Images already inside the request return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    
    /**
     * Decodes only the header, so outWidth, outHeight and outMimeType are filled without
     * allocating pixels; outWidth and outHeight are -1 when the data cannot be decoded.
     */
    public static BitmapFactory.Options getInfoFromBitmap(byte[] data){
    	// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options;
    }

    /**
     * Reads the whole stream into memory first, because the bounds pass and the pixel pass each
     * need the data from the start.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream stream, int reqWidth, int reqHeight) {
    	byte[] data = Utils.inputStreamToByteArray(stream);
    	return (data == null ? null : decodeSampledBitmapFromByteArray(data, reqWidth, reqHeight));
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes pixels with
     * the computed inSampleSize, so large images are never fully allocated. A bound of zero or
     * less is replaced by the image's own size; that stops the loop in calculateInSampleSize, so
     * the image is decoded at full size. Out of memory during the pixel pass is logged with heap
     * figures and gives null.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
    	Bitmap bitmap = null;

    	// First decode with inJustDecodeBounds=true to check dimensions
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeByteArray(data, 0, data.length, options);

    	// Calculate inSampleSize
    	options.inSampleSize = calculateInSampleSize(options, (reqWidth <= 0 ? options.outWidth : reqWidth), (reqHeight <= 0 ? options.outHeight : reqHeight));

    	// Decode bitmap with inSampleSize set
    	options.inJustDecodeBounds = false;
    	try {
    		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    	} catch (OutOfMemoryError e) {
    		Log.logError(null,
    				"Brak pamięci (decodeSampledBitmapFromByteArray)."
    				+" Dostępna pamięć: " + Utils.formatSize(Runtime.getRuntime().maxMemory())
    				+", zaalokowana pamięć: " + Utils.formatSize(Runtime.getRuntime().totalMemory())
    				+", pamięć w użyciu: " + Utils.formatSize(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())
    				+", "+ e.getMessage());
    	}
    	return bitmap;
    }
    
    /**
     * When neither bound is positive, the file is decoded at full size in one pass. Otherwise it
     * uses the same two-pass sampling as the byte-array version and reads the file twice.
     */
    public static Bitmap decodeSampledBitmapFromFile(String file, int reqWidth, int reqHeight){
    	Bitmap bitmap = null;
    	if (reqWidth <= 0 && reqHeight <= 0) {
    		try {
    			bitmap = BitmapFactory.decodeFile(file, new BitmapFactory.Options());
    		} catch (OutOfMemoryError e) {
        		Log.logError(null, "Brak pamięci (decodeSampledBitmapFromFile)."
        				+" Dostępna pamięć: " + Utils.formatSize(Runtime.getRuntime().maxMemory())
        				+", zaalokowana pamięć: " + Utils.formatSize(Runtime.getRuntime().totalMemory())
        				+", pamięć w użyciu: " + Utils.formatSize(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())
        				+", "+ e.getMessage());
    		}
    	} else {
    		// First decode with inJustDecodeBounds=true to check dimensions
    		final BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(file, options);

    		// Calculate inSampleSize
    		options.inSampleSize = calculateInSampleSize(options, (reqWidth <= 0 ? options.outWidth : reqWidth), (reqHeight <= 0 ? options.outHeight : reqHeight));

    		// Decode bitmap with inSampleSize set
    		options.inJustDecodeBounds = false;
    		try {
    			bitmap = BitmapFactory.decodeFile(file, options);
    		} catch (OutOfMemoryError e) {
        		Log.logError(null, "Brak pamięci (decodeSampledBitmapFromFile)."
        				+" Dostępna pamięć: " + Utils.formatSize(Runtime.getRuntime().maxMemory())
        				+", zaalokowana pamięć: " + Utils.formatSize(Runtime.getRuntime().totalMemory())
        				+", pamięć w użyciu: " + Utils.formatSize(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())
        				+", "+ e.getMessage());
    		}
    	}
    	return bitmap;
    }
    
    /**
     * Decodes the image, rotates it by angle degrees with filtering and re-encodes it as JPEG at
     * quality, recycling both bitmaps afterwards. An angle of 0 or an out-of-memory error returns
     * the original bytes unchanged.
     */
    public static byte[] rotateBitmap(byte[] data, int angle, int quality) {
    	if (angle != 0) {
    		Bitmap originalBitmap;
    		Matrix matrix = new Matrix();
    		matrix.postRotate(angle);
    		try {
    			originalBitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
    			if (originalBitmap != null) {
    				Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
    				originalBitmap.recycle();
    				data = bitmapToByteArray(rotatedBitmap, quality);
    				rotatedBitmap.recycle();
    			}
    		} catch (OutOfMemoryError e) {
        		Log.logError(null,
        				"Brak pamięci (rotateBitmap)."
        				+" Dostępna pamięć: " + Utils.formatSize(Runtime.getRuntime().maxMemory())
        				+", zaalokowana pamięć: " + Utils.formatSize(Runtime.getRuntime().totalMemory())
        				+", pamięć w użyciu: " + Utils.formatSize(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())
        				+", "+ e.getMessage());
    		}
    	}
    	return data;
    }
    
    /**
     * Always encodes as JPEG, so transparency is lost; quality is passed on unchecked.
     */
    public static byte[] bitmapToByteArray(Bitmap bmp, int quality) {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
    	return bos.toByteArray();
    }
    
    /**
     * Sampling and scaling use the same bounds. Sampling cheaply brings the decode to within a
     * factor of two of them, then prepareBitmap scales to fit exactly and compresses.
     */
    public static byte[] prepareBitmapFromStream(InputStream stream, int maxWidth, int maxHeight, int quality) {
    	return prepareBitmap(decodeSampledBitmapFromStream(stream, maxWidth, maxHeight), maxWidth, maxHeight, quality);
    }
    
    public static byte[] prepareBitmapFromFile(String file, int maxWidth, int maxHeight, int quality) {
    	return prepareBitmap(decodeSampledBitmapFromFile(file, maxWidth, maxHeight), maxWidth, maxHeight, quality);
    }
    
    /**
     * Keeps the raw bytes so the EXIF orientation can be read after decoding. The sampled bitmap
     * is turned or mirrored to match the tag before scaling and compression. Null or empty data,
     * or an image that cannot be decoded, gives null.
     */
    public static byte[] prepareBitmapFromStreamExif(InputStream stream, int maxWidth, int maxHeight, int quality) {
    	byte[] result = null;
    	byte[] data = inputStreamToByteArray(stream);
    	if (data != null && data.length != 0) {
    		Bitmap bmp = Utils.decodeSampledBitmapFromByteArray(data, maxWidth, maxHeight);
    		if (bmp != null) {
    			result = Utils.prepareBitmap(rotateBitmapByExif(bmp, data), maxWidth, maxHeight, quality);
    		}
    	}
    	return result;
    }

	/**
	 * Applies the EXIF orientation tag to bmp and returns the result, recycling the original when
	 * a new bitmap was made. Without data, or below API 24, which lacks the stream-based
	 * ExifInterface constructor, the bitmap comes back unchanged.
	 */
	@SuppressLint("NewApi")
	public static Bitmap rotateBitmapByExif(Bitmap bmp, byte[] data) {
		if(bmp != null && data != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			int orientation;
			try { // odczytujemy rotację
				// An unreadable EXIF block leaves the bitmap untouched.
				ExifInterface exifInterface = new ExifInterface(new ByteArrayInputStream(data));
				orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch(Exception nee) {
				return bmp;
			}
			Matrix matrix = new Matrix();
			switch(orientation) { // i wykonujemy odpowiednią na Bitmapie
				case ExifInterface.ORIENTATION_NORMAL:
					return bmp;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.postScale(1, -1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					// Transpose and transverse combine a quarter turn with a horizontal mirror.
					// postScale comes after the rotation, so the mirror acts on the already
					// rotated image.
					matrix.postRotate(90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.postRotate(270);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
				default:
					return bmp;
			}
			try {
				Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				// createBitmap can return the same object when the matrix changes nothing, so the
				// source is recycled only if a different bitmap came back.
				if(rotatedBitmap != bmp) {
					bmp.recycle();
				}
				return rotatedBitmap;
			} catch (OutOfMemoryError e) {
				// zostawiamy bitmapę bez obrotu
				Log.logError(null, "Brak pamięci (rotateBitmapByExif): " + e.getMessage());
			}
		}
		return bmp;
	}

    /**
     * Scales only when both limits are positive and the image exceeds one of them, and never
     * enlarges. The input bitmap is recycled when a scaled copy replaces it, so callers must not
     * use it afterwards. Any out-of-memory error gives null.
     */
    public static byte[] prepareBitmap(Bitmap bmp, int maxWidth, int maxHeight, int quality) {
    	byte[] result;
    	if (bmp == null) {
    		result = null;
    	} else {
    		if (maxWidth > 0 && maxHeight > 0) {
    			// skalujemy proporcjonalnie, aby zmieścić się w maksymalnych wymiarach
				Bitmap scaled;
    			// The smaller ratio wins so both sides fit. For 4000 x 3000 into 1024 x 1024 the
    			// ratios are 0.256 and about 0.341, so 0.256 gives 1024 x 768.
    			float factor1 = (float)maxWidth/bmp.getWidth();
				float factor2 = (float)maxHeight/bmp.getHeight();
			    float factor = Math.min(factor1, factor2);
    			if (factor < 1.0f) {
    				Matrix matrix = new Matrix();
    				matrix.postScale(factor, factor);
    				try {
    					scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
    				} catch (OutOfMemoryError e) {
    					Log.logError(null, "Brak pamięci (prepareBitmapFromFile). Dostępna pamięć: " + Utils.formatSize(Runtime.getRuntime().maxMemory())+", zaalokowana pamięć: " + Utils.formatSize(Runtime.getRuntime().totalMemory())+", pamięć w użyciu: " + Utils.formatSize(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())+", "+ e.getMessage());
    					return null;
    				}
    				bmp.recycle();
    				bmp = scaled;
    			}
    		}
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		// Quality outside 1 to 100 falls back to 85.
    		int i = (quality <= 0 || quality > 100 ? 85 : quality);
    		try {
    			bmp.compress(Bitmap.CompressFormat.JPEG, i, os);
    		} catch (OutOfMemoryError e) {
    			Log.logError(null, "Brak pamięci (prepareBitmapFromFile). Dostępna pamięć: " + Utils.formatSize(Runtime.getRuntime().maxMemory())+", zaalokowana pamięć: " + Utils.formatSize(Runtime.getRuntime().totalMemory())+", pamięć w użyciu: " + Utils.formatSize(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())+", "+ e.getMessage());
    			return null;
    		}
    		result = os.toByteArray();
    	}
    	return result;
    }
    
    /**
     * Negative sizes are clamped to 0, giving an empty array rather than a
     * NegativeArraySizeException.
     */
    public static boolean[] getEmptyBooleanArray(int size, boolean defaultValue) {
    	boolean result[];
    	if (size < 0) {
    		size = 0; 
    	}
    	result = new boolean[size];
    	for (int i = 0; i < size; i++) {
    		result[i] = defaultValue;
    	}
    	return result;
    }

    /**
     * Scales by a power of ten, rounds half up with Math.round and scales back: roundTo(3.14159,
     * 2) computes 314.159, rounds it to 314 and returns 3.14. Binary floating point can push a
     * value written as an exact half either way.
     */
    public static double roundTo(double val, int decimalPlaces) {
        return Math.round(Math.pow(10, decimalPlaces) * val) / Math.pow(10, decimalPlaces);
    }
    
    /**
     * Uppercases the contact text in the default locale and takes the word before the first space.
     * A word not ending in A gives 1. A word ending in A gives 0 unless it is found in the
     * parameter C_KNF_KONTAKTY_IMIONA_MESKIE, in which case it gives 1. Empty input gives -1.
     */
    public static int plecNaPodstawieImienia(String kontakt) { // 0 - KOBIETA, 1 - MEZCZYZNA , -1 NIE TEGO
    	String imionaMeskie = ParamsCache.getValue("C_KNF_KONTAKTY_IMIONA_MESKIE").asString();
		int i = -1; 
		if (!isEmpty(kontakt)) {
			String imie = kontakt.toUpperCase().split(" ",2)[0];
			// indexOf is a plain substring test on the whole parameter text, so a word also
			// matches when it appears inside a longer listed entry.
			i = (imie.endsWith("A") ? (imionaMeskie.indexOf(imie) == -1 ? 0 : 1) : 1);	
		}
		return i;
	}
	
	/**
	 * Temat będzie uznany za spam jeśli zawiera choć jedno z wzorców podanych w parametrze C_KNF_POCZTA_DOMYSLNIE_USUN_SPAM
	 */
	public static boolean jestToSpam(String temat) {
		// Both the parameter and the subject are lowercased and each comma-separated token is
		// tested as a substring, so matching ignores case and tokens keep any spaces around the
		// commas. A null subject throws when a pattern is configured.
		String pattern = ParamsCache.getValue("C_KNF_POCZTA_DOMYSLNIE_USUN_SPAM").asString().toLowerCase();
		if (!Utils.isEmpty(pattern)) {
			String[] tokens = pattern.split(",");
			String s = temat.toLowerCase();
			for (int i = 0; i < tokens.length; i++) {
				if (s.contains(tokens[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Queries the media DATA column for the URI and returns the first row's value, and finally
	 * always closes the cursor. A URI without that column makes getColumnIndexOrThrow throw
	 * IllegalArgumentException to the caller.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Lowercases the text, then uppercases the first letter of each space-separated word. Runs of
	 * spaces collapse to one and the ends are trimmed, so "  hELLO   wORLD" gives "Hello World".
	 * Null gives an empty string.
	 */
	public static String capitalizeFully (String toCapitalize) {
		if (toCapitalize != null) {
			String[] words = toCapitalize.toLowerCase().split(" ");
			StringBuilder sb = new StringBuilder("");
			for (String word : words) {
				if (word.length() != 0) {
					sb.append(word.substring(0, 1).toUpperCase() + word.substring(1) + " ");
				}
			}
			return sb.toString().trim();
		} else {
			return "";
		}
	}
	
	/**
	 * Compares dot-separated versions number by number and returns 1, -1 or 0. Parts go through
	 * strToIntDef, so letters are dropped ("2b" counts as 2) and parts that cannot be parsed count
	 * as 0.
	 */
	public static int compareVersion(String versionA, String versionB) {
		String[] versionTokensA = versionA.split("\\.");
		String[] versionTokensB = versionB.split("\\.");

		List<Integer> versionNumbersA = new ArrayList<Integer>();
		List<Integer> versionNumbersB = new ArrayList<Integer>();
		
		for (String versionToken : versionTokensA) {
			versionNumbersA.add(strToIntDef(versionToken, 0));
		}

		for (String versionToken : versionTokensB) {
			versionNumbersB.add(strToIntDef(versionToken, 0));
		}

		int versionASize = versionNumbersA.size();
		int versionBSize = versionNumbersB.size();
		
		int maxSize = Math.max(versionASize, versionBSize);
	
		// A missing part counts as zero, so "1.2" equals "1.2.0". Numeric comparison makes "1.10"
		// greater than "1.9".
		for (int index = 0; index < maxSize; index++) {
			int a = (index < versionASize ? versionNumbersA.get(index) : 0); // jeśli nie ma numeru w versionA, to uznajemy, że tam jest 0 i w nieskończoność
			int b = (index < versionBSize ? versionNumbersB.get(index) : 0); // jeśli nie ma numeru w versionB, to uznajemy, że tam jest 0 i w nieskończoność
			if (a > b) return 1; // A ma większą wersję niż B
			else if (a < b) return -1; // B ma większą wersję niż A
		}
		
		return 0; // jeśli dotarliśmy aż dotąd, to znaczy, że wersje są takie same
	}
	
	/**
	 * Values that GoNetURL accepts are handled inside the app. Anything else opens as a VIEW
	 * intent, and failures show a long toast through getApp().
	 */
	public static void execute(BaseActivity activity, String value) {
		if (GoNetURL.IsValid(value)) {
			GoNetURL.Parse(activity, value);
		} else {
			try {
				Uri u = Uri.parse(value);
				Intent i = new Intent(Intent.ACTION_VIEW,u);
				activity.startActivity(i);
			} catch (Exception e) {
				Utils.getApp().toastLong("Wystąpił błąd w czasie próby otwarcia linku! ("+e.getMessage()+")");
			}
		}
	}
	
	/**
	 * Takes up to two uppercase initials from words split on whitespace, dots, @, underscores and
	 * hyphens, skipping words that start with neither a letter nor a digit; "alpha beta gamma"
	 * gives "AB". Empty input or no usable word gives "?".
	 */
	public static String initials(String name) {
		String s = (name == null ? "" : name.trim());
		String r = "";
		if (s.length() == 0) {
			r = "?";
		} else {
			String[] parts = s.split("[\\s.@_-]+");
			for (int i = 0; i < parts.length && r.length() < 2; i++) {
				if (parts[i].length() > 0 && Character.isLetterOrDigit(parts[i].charAt(0))) {
					r = r + Character.toUpperCase(parts[i].charAt(0));
				}
				// When an @ appears after the first character, only the first word counts, so
				// "alpha.beta@host" gives just "A".
				if (s.indexOf('@') > 0) break;
			}
			if (r.length() == 0) r = "?";
		}
		return r;
	}

	/**
	 * Reads the text by position as yyyy.MM.dd HH:mm: year at 0–4, month at 5–7, day at 8–10 and
	 * time at 11–16. Shorter strings and date parts that cannot be parsed are returned unchanged.
	 */
	public static String shortListDateTime(String date) {
		// Dzisiaj      -> 12:34
		// Wczoraj      -> wt 12:34
		// Ostatnie 7 dni -> pn 12:34
		// Wcześniej, ten rok    -> 26.08
		// Wcześniej, poprzedni lata -> 26.08.2017
		if (date != null && date.length() >= 16) {
			Calendar c = Calendar.getInstance();
			try {
				// Builds midnight of the given day in the default time zone, so it can be compared
				// day against day with midnight today.
				c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8, 10)), 0, 0, 0);
			} catch (NumberFormatException e) {
				return date;
			}
			c.set(Calendar.MILLISECOND, 0);
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			// Rounding soaks up the hour gained or lost across a daylight-saving change, which
			// would otherwise make the day count fractional.
			long days = Math.round((today.getTimeInMillis()-c.getTimeInMillis())  / (1000.0 * 60 * 60 * 24)); // w dniach
			String time = date.substring(11, 16);
			if (days == 0) {
				date = time;
			} else if (days > 0 && days < 7) {
				String[] names = new String[] {"nd","pn","wt","śr","czw","pt","sob"}; // Calendar.SUNDAY = 1 itd.
				// DAY_OF_WEEK runs from 1 for Sunday, hence the minus one when indexing the
				// abbreviations.
				date = names[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + time;
			} else {
				String dm = date.substring(8, 10) + "."+date.substring(5, 7);
				// Future dates give negative days and also land here; the year is added only when
				// it differs from the current year.
				date = (c.get(Calendar.YEAR) == today.get(Calendar.YEAR) ? dm : dm + "." + date.substring(0, 4));
			}
		}
		return date;
	}
}
