/*
 * Checks the authenticator codes and the fingerprint-held password through the app's Totp and
 * Biometria classes under Robolectric. Entries are parsed from otpauth URIs and stored with
 * Totp.put. They are then read back as codes, either on the codes screen opened from the login
 * screen or directly through Totp.codeFor by database id and login. The fingerprint test drives
 * BiometricPrompt through Robolectric's shadow and runs the main looper after each prompt, so the
 * callbacks have fired before anything is asserted. Each test runs between keystore() and
 * noKeystore().
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import pl.solnelix.gonetdroid.ui.ActivityAuthenticator;
import pl.solnelix.gonetdroid.ui.ActivityLogin;

/** Sign-in secrets: the authenticator's otpauth entries and RFC 6238 codes, and the password kept behind the fingerprint. */
public class AuthenticatorTest extends ServerTest {

	/** RFC 6238's SHA1 key "12345678901234567890" in Base32. */
	static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

	@Before
	public void keystore() {
		// Installed before each test and removed after it, so no test carries the keystore setup
		// into the next.
		AndroidKeyStoreStandIn.install();
	}

	@After
	public void noKeystore() {
		AndroidKeyStoreStandIn.uninstall();
	}

	@Test
	public void codesScreenFromTheLoginShowsTheRfcCodeOfAStoredEntry() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// Label "GoNet CRM:jan" with issuer GoNet CRM and no db parameter; put is expected to
		// return true for this new, valid entry.
		assertEquals(true, Totp.put(app, Totp.parseUri("otpauth://totp/GoNet%20CRM:jan?secret=" + RFC_SECRET + "&issuer=GoNet%20CRM")));
		final ActivityLogin login = StartTest.loginScreen();
		// RFC 6238 appendix B: at 1234567890 s the SHA1 code is 89005924 (six digits: 005924).
		Totp.setServerTime(app, 1234567890000L);
		final LinearLayout actions = (LinearLayout) login.findViewById(R.id.llLoginActions);
		// The third child of the login actions row opens the codes screen.
		actions.getChildAt(2).performClick(); // "Kody"
		final ActivityAuthenticator screen = start(nextStarted(login));
		// Reads the screen's private list of code views by reflection; exactly one view is
		// expected, for the one stored entry.
		final List<TextView> codes = ReflectionHelpers.getField(screen, "codes");
		assertEquals(1, codes.size());
		// The screen groups the six digits three and three, with a space between the groups.
		assertEquals("005 924", codes.get(0).getText().toString());
		// The same entry asked for directly: an empty database id and the login in upper case
		// still match the entry stored for "jan".
		assertEquals("005924", Totp.codeFor(app, "", "JAN"));
	}

	@Test
	public void otherAlgorithmsBadKeysAndOtherLoginsGiveNoCode() {
		final Context app = RuntimeEnvironment.getApplication();
		// Only SHA1, six digits and the totp type are accepted; each other case here is expected
		// to yield null.
		assertNull(Totp.parseUri("otpauth://totp/x:jan?secret=" + RFC_SECRET + "&algorithm=SHA256"));
		assertNull(Totp.parseUri("otpauth://totp/x:jan?secret=" + RFC_SECRET + "&digits=8"));
		// "1" lies outside the Base32 alphabet (A–Z, 2–7), so this secret is refused.
		assertNull(Totp.parseUri("otpauth://totp/x:jan?secret=AB1C"));
		assertNull(Totp.parseUri("otpauth://hotp/x:jan?secret=" + RFC_SECRET));
		Totp.put(app, Totp.parseUri("otpauth://totp/GoNet%20CRM:jan?secret=" + RFC_SECRET + "&db=1"));
		Totp.put(app, Totp.parseUri("otpauth://totp/Inny:ola?secret=" + RFC_SECRET));
		// The entry bound to db=1 gives nothing when database 2 is asked for.
		assertNull(Totp.codeFor(app, "2", "jan"));
		// The entry for ola, stored under the label prefix Inny, is expected to give no code even
		// for database 1.
		assertNull(Totp.codeFor(app, "1", "ola"));
		// jan under database 1 matches the db=1 entry and gets a six-digit code.
		assertEquals(6, Totp.codeFor(app, "1", "jan").length());
	}

	@Test
	public void fingerprintKeepsThePasswordEncryptedAndGivesItBackOnlyToTheFinger() throws Exception {
		final ActivityLogin login = StartTest.loginScreen();
		((ShadowBiometricManager) Shadow.extract(login.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
		final List<Object> got = new ArrayList<Object>();
		// The callback collects whatever savePassword reports; after the recognised finger it is
		// expected to hold just true.
		Biometria.savePassword(login, "jan", "haslo123", got::add);
		finger(true);
		assertEquals("[true]", got.toString());
		// Asked with the login in upper case, the saved password is still found.
		assertTrue(Biometria.hasPassword(login, "JAN"));
		// The plain password must not appear anywhere in the default preferences' contents.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getAll().toString().contains("haslo123"));
		final Biometria.Callback callback = new Biometria.Callback() {
			@Override
			public void onPassword(String password) {
				got.add(password);
			}

			@Override
			public void onFallback(String message) {
				got.add("fallback");
			}
		};
		// Three reads follow. A recognised finger hands back the password, and a cancelled prompt
		// falls back. A login with no saved password falls back without any prompt step.
		Biometria.readPassword(login, "jan", callback);
		finger(true);
		Biometria.readPassword(login, "jan", callback);
		finger(false);
		Biometria.readPassword(login, "ola", callback);
		assertEquals("[true, haslo123, fallback, fallback]", got.toString());
	}

	/** The system prompt reports a recognised finger, or the user's cancel. */
	private static void finger(boolean recognised) {
		if (recognised)
			ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		else
			ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Anulowano");
		// Running the main looper lets the prompt's result reach the Biometria callbacks before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
