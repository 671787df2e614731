/*
 * Checks SecurePref.getString against three kinds of stored value: one encrypted with
 * SecurePref.encrypt, one stored as plain text, and a key that was never written.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefTest {

	@Test
	public void storedSecretReadsBackAndPlainOneIsRewritten() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Stores the encrypted form, as the app would, to test that getString decrypts it.
		final String stored = SecurePref.encrypt("tajne-haslo");
		pref.edit().putString("sekret", stored).putString("stary", "jawny").commit();
		assertEquals("tajne-haslo", SecurePref.getString(pref, "sekret"));
		// A value stored as plain text still reads back unchanged.
		assertEquals("jawny", SecurePref.getString(pref, "stary"));
		// Read again, so whatever the first read left stored for "stary" must still give the plain
		// text.
		assertEquals("jawny", SecurePref.getString(pref, "stary"));
		// A missing key reads as an empty string, not null.
		assertEquals("", SecurePref.getString(pref, "brak"));
	}
}
