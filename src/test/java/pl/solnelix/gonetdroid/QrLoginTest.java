/*
 * Drives the app's confirmation of a login shown on a computer, against the server that ServerTest
 * starts. Each test hands the link to the app in one of three ways: a launcher intent,
 * GoNetURL.Parse, or AuthQR.handleScanned. confirm then waits for the question, presses its
 * positive button, and reports whether a toast or a new dialog followed. A new dialog means a
 * refusal. pending reads the server's record of that login afterwards, to check who confirmed it
 * and whether it was confirmed.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.ui.ActivityLauncher;
import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import stubserver.StubServer;

/** Confirming a login shown on a computer (its QR code's gonet://auth link): by session, by TOTP code, by password; refusals. */
public class QrLoginTest extends ServerTest {

	/**
	 * The r=1 here is the record pending reads, and pc is the computer name that the expected
	 * questions and toasts repeat.
	 */
	static final String LINK = "gonet://auth?r=1&s=Q7w9Zk2p&pc=BIURO-01";

	/**
	 * Runs before every test, so each key store call the login code makes finds
	 * AndroidKeyStoreStandIn installed.
	 */
	@Before
	public void keystore() {
		AndroidKeyStoreStandIn.install();
	}

	/**
	 * Removing it after every test keeps one test's keys out of the next.
	 */
	@After
	public void noKeystore() {
		AndroidKeyStoreStandIn.uninstall();
	}

	/**
	 * The server's "logowaniaQR" entry whose r is 1, the same r as LINK, read live so that fields
	 * set by the app's confirmation show up.
	 */
	static JSONObject pending() {
		return StubServer.biezacy().dane.element("logowaniaQR", "r", 1);
	}

	/** Waits for the login question, answers "Zaloguj" and returns the dialog shown after the server's answer (or null). */
	static AlertDialog confirm(String question) {
		// The title check keeps other dialogs out, such as a leftover refusal from a previous
		// call, which is still the latest and still showing.
		waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Logowanie do GoNet CRM".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Kept so the answer can be told apart: any later dialog is a different object.
		final AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(asked).getMessage().toString());
		// Without the reset, a toast from an earlier confirmation would end the wait below before
		// the server has answered.
		ShadowToast.reset();
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The answer is either a new dialog (a refusal) or a toast (a success), whichever comes
		// first.
		waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != asked || ShadowToast.getTextOfLatestToast() != null);
		// null means only a toast followed, so the question dialog is still the latest one.
		return ShadowAlertDialog.getLatestAlertDialog() != asked ? ShadowAlertDialog.getLatestAlertDialog() : null;
	}

	@Test
	public void linkOpenedWithASessionConfirmsOnceAndThenIsRefused() throws Exception {
		// With a logged-in session the app can confirm without asking for a password.
		final BaseActivity main = StartTest.login("jan", "haslo123");
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
		Robolectric.buildActivity(ActivityLauncher.class, view).setup();
		// null here means a toast came rather than a refusal dialog.
		assertEquals(null, confirm("Czy chcesz zalogować się do GoNet CRM na komputerze BIURO-01?"));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Potwierdzono logowanie na komputerze BIURO-01"));
		// The server records the confirming operator, and jan is expected to be operator 1.
		assertEquals(1, pending().getInt("idoperatora"));

		// The same link again, now through the running main screen: the server already holds this
		// login as confirmed, so the same question ends in a refusal.
		GoNetURL.Parse(main, LINK);
		final AlertDialog refused = confirm("Czy chcesz zalogować się do GoNet CRM na komputerze BIURO-01?");
		assertEquals("To logowanie zostało już potwierdzone", shadowOf(refused).getMessage().toString());
	}

	@Test
	public void secondStepIsConfirmedWithThePhonesCodeWithoutASession() throws Exception {
		// Marks the pending login as anna's, whose account needs the second step, so the server
		// expects a TOTP code.
		pending().put("login", "anna"); // anna has the second step on
		// Enrols anna's code key on the phone, which the app needs in order to compute the code it
		// sends.
		Totp.put(RuntimeEnvironment.getApplication(), Totp.parseUri("otpauth://totp/GoNet%20CRM:anna?secret=JBFHX9CSUMMI2IFV&issuer=GoNet%20CRM"));
		final ActivityLogin login = StartTest.loginScreen();
		final boolean[] ok = new boolean[1];
		// The "&f=2" suffix changes the wording of the question (see the confirm below). The
		// callback records whether the flow reported success.
		AuthQR.handleScanned(login, LINK + "&f=2", "anna", (done, message) -> ok[0] = done);
		final AlertDialog after = confirm("Potwierdzić logowanie do GoNet CRM na komputerze BIURO-01?");
		// Accepts either no dialog after the answer or one without a message; any refusal text
		// fails.
		assertEquals(null, after == null ? null : shadowOf(after).getMessage());
		assertTrue(ok[0] && pending().optBoolean("potwierdzone"));
	}

	@Test
	public void withoutASessionTheSavedPasswordConfirmsAndAWrongOneIsRefused() throws Exception {
		// The saved login is jan with a wrong password, so the server's refusal is tested first.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_other_default_login", "jan").putString("pref_other_default_password", "zle-haslo").commit();
		// Only the login screen, so no session exists and the saved password is the only
		// credential.
		final BaseActivity login = StartTest.loginScreen();
		AuthQR.handleScanned(login, LINK, null, null);
		final AlertDialog refused = confirm("Czy chcesz zalogować się do GoNet CRM na komputerze BIURO-01?");
		assertEquals("Nieprawidłowy login lub hasło", shadowOf(refused).getMessage().toString());

		// Same default preferences as above: the activity and the application share the package's
		// default file.
		PreferenceManager.getDefaultSharedPreferences(login).edit().putString("pref_other_default_password", "haslo123").commit();
		AuthQR.handleScanned(login, LINK, null, null);
		assertEquals(null, confirm("Czy chcesz zalogować się do GoNet CRM na komputerze BIURO-01?"));
		assertEquals(1, pending().getInt("idoperatora"));
	}

	/**
	 * Scanning an otpauth link enrols a code key rather than confirming a login. A second key for
	 * the same account must ask before replacing.
	 */
	@Test
	public void scannedTwoStepCodeIsEnrolledWithTheCodeToTypeAndAnotherKeyAsksFirst() throws Exception {
		final ActivityLogin login = StartTest.loginScreen();
		final String uri = "otpauth://totp/GoNet%20CRM:anna?secret=JBFHX9CSUMMI2IFV&issuer=GoNet%20CRM";
		AuthQR.handleScanned(login, uri, null, null);
		assertEquals("Dodano konto GoNet CRM: anna", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Expects the message to show the current code after "kod:", as two groups of three
		// digits, e.g. "kod: 123 456".
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("(?s).*kod:\\s+\\d{3} \\d{3}\\s.*"));
		// Same account and issuer, with only the secret changed.
		AuthQR.handleScanned(login, uri.replace("JBFHX9CSUMMI2IFV", "GEZDGNBVGY3TQOJQ"), null, null);
		assertEquals("Zastąpić konto GoNet CRM: anna?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Cancelling must leave the first secret enrolled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Anuluj"
		assertEquals("JBFHX9CSUMMI2IFV", Totp.load(login).get(0).secret);
	}
}
