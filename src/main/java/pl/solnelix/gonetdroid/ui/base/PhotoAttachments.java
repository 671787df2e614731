package pl.solnelix.gonetdroid.ui.base;

import android.content.SharedPreferences;

/**
 * Photo settings for attachments (pref_zdjecia_*) and the target record that photos are added to.
 */
public class PhotoAttachments {

	/**
	 * Receives the table and record id the attachments go to, once the record id is known.
	 */
	public interface OnTarget {
		void onTarget(int tableId, int recordId);
	}

	/**
	 * Reads an int kept as text: blank or not a number gives def, a number outside min..max is
	 * moved to the nearer bound. ActivityPreferences checks typed values with the same rules.
	 */
	public static int getIntPref(SharedPreferences pref, String key, int def, int min, int max) {
		int value;
		try {
			value = Integer.parseInt(pref.getString(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Longer side of a photo in pixels.
	 */
	public static int getSize(SharedPreferences pref) {
		return getIntPref(pref, "pref_zdjecia_size", 1536, 480, 4096);
	}

	/**
	 * JPEG quality, 30..100.
	 */
	public static int getQuality(SharedPreferences pref) {
		return getIntPref(pref, "pref_zdjecia_quality", 85, 30, 100);
	}
}
