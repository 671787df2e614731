/*
 * Drives the splash and login screens under Robolectric against the stub server, whose JSON data
 * each test edits before it starts an activity so the app reads the changed answers. The pattern
 * is the same throughout: change the server data, launch, poll with waitFor until the UI reaches
 * the expected state, then assert on both the screen and the stub's own records. The tests cover
 * the version check, cache refresh, fallback server slots, login validation, two-factor codes,
 * expired passwords and a stored password. The stub server and the default SharedPreferences are
 * shared by the helpers and the tests, and several tests read back what the app wrote into them.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Session;
import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivitySplash;
import stubserver.MetodySesji;
import stubserver.StubServer;

/** The splash and login screens' jobs: version gate, cache flush, server slots, login variants. */
public class LoginTest extends ServerTest {

	/**
	 * Uses the MAIN/LAUNCHER intent and setup(), so the splash runs its start-up checks as on a
	 * real launch. Each call builds a fresh activity instance.
	 */
	private static ActivitySplash launch() {
		return Robolectric.buildActivity(ActivitySplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/**
	 * Returns the live server JSON, not a copy. Values put into it only take effect for requests
	 * made afterwards, so the tests change it before calling launch().
	 */
	private static JSONObject serwer() {
		return StubServer.biezacy().dane.serwer();
	}

	/**
	 * The latest alert dialog is null until one has been built, so that is checked first. Only the
	 * most recent dialog counts, so an older, dismissed one does not make this true.
	 */
	private static boolean dialogShown() {
		return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
	}

	/**
	 * The session is held by the application object, so it can still be read after the login
	 * activity is finishing.
	 */
	private static Session session(Activity a) {
		return ((GoNetDroidApplication) a.getApplication()).getSession();
	}

	@Test
	public void versionGateStopsAnOutdatedAppAndOffersANewerOne() throws Exception {
		// A minimum of 99.0 is meant to be above the app's own version. The splash must then show
		// the "Błąd!" alert and start no other activity.
		serwer().put("minVersion", "99.0");
		final ActivitySplash outdated = launch();
		waitFor("the outdated-version alert", LoginTest::dialogShown);
		assertEquals("Błąd!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(outdated).getNextStartedActivity());

		// With the minimum lowered and a newer APK offered, the splash shows the update bar and
		// waits. Only the connect button moves on to the login screen.
		serwer().put("minVersion", "1.0").put("apkVersion", "1.5");
		final ActivitySplash newer = launch();
		final View update = newer.findViewById(R.id.llSplashUpdate);
		waitFor("the update bar", update::isShown);
		assertEquals("1.5", ((TextView) newer.findViewById(R.id.txvSplashVersionNew)).getText().toString());
		assertNull(shadowOf(newer).getNextStartedActivity());
		newer.findViewById(R.id.btnSplashConnect).performClick();
		assertEquals(ActivityLogin.class.getName(), nextStarted(newer).getComponent().getClassName());
	}

	@Test
	public void serverAskingForACacheFlushGetsFreshMetadata() throws Exception {
		// The first login records the device's cache version on the stub. Changing a caption
		// together with cacheVersion 2 then checks that the second login refetches metadata
		// instead of using its cache.
		StartTest.login("jan", "haslo123").finish();
		// The server's metadata changes (a tile's category renamed) together with its cache version.
		StubServer.biezacy().dane.element("categories", "id", 1).put("caption", "Odbiorcy");
		serwer().put("cacheVersion", 2);
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// The stub's urzadzenia map is keyed by device id and must now hold 2 for this device.
		assertEquals(Integer.valueOf(2), StubServer.biezacy().urzadzenia.get(Utils.getDeviceId(main)));
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		assertEquals("Odbiorcy", ((Action) tiles.getAdapter().getItem(0)).getCaption());
	}

	@Test
	public void anUnreachableServerLeadsToPickingAnotherSlot() throws Exception {
		int dead;
		// Port 0 gets a free loopback port. The socket is closed when the try block ends, so
		// nothing listens on that port and slot 1 cannot be reached.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			dead = s.getLocalPort();
		}
		final android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Slot 1 gets the dead port. Slot 2, named "Oddział", gets loopback and the stub's port,
		// and setServerUrl makes slot 1 the current one.
		Const.Pref.Server.setPort(p, String.valueOf(dead), 1);
		Const.Pref.Server.setName(p, "Oddział", 2);
		Const.Pref.Server.setHost(p, "127.0.0.1", 2);
		Const.Pref.Server.setPort(p, String.valueOf(port), 2);
		HTTPSUtils.setServerUrl(RuntimeEnvironment.getApplication(), 1);

		final ActivitySplash splash = launch();
		// When slot 1 cannot be reached, the splash shows a dialog listing the slots. The wait
		// lasts until the "Oddział" entry is visible in it.
		waitFor("the location sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Oddział") != null);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Oddział");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		splash.findViewById(R.id.btnSplashConnect).performClick();
		assertEquals(ActivityLogin.class.getName(), nextStarted(splash).getComponent().getClassName());
		// The default of 1 means this assertion also fails if pref_server_last was never written.
		assertEquals(2, p.getInt("pref_server_last", 1));
	}

	@Test
	public void emptyLoginIsCaughtBeforeAnythingIsSent() throws Exception {
		final ActivityLogin login = StartTest.loginScreen();
		((EditText) login.findViewById(R.id.edtPassword)).setText("haslo123");
		login.findViewById(R.id.btnLoginOk).performClick();
		// Validation must focus the login field and show its message inside boxLogin, with no
		// alert dialog shown.
		assertTrue(login.findViewById(R.id.edtLogin).isFocused());
		assertTrue(findText(login.findViewById(R.id.boxLogin), "Wpisz login użytkownika!") != null);
		assertFalse(dialogShown());
	}

	@Test
	public void loginScreenShowsTheWelcomeAndMainOpensTheStartUrl() throws Exception {
		// With this start URL set, the 46 in it must come back as the table id of the Action
		// passed to the activity that main starts.
		StubServer.biezacy().dane.element("globalParams", "name", "C_KNF_MOBILE_START_URL").put("value", "gonet://46?action=list");
		final ActivityLogin login = StartTest.loginScreen();
		final TextView welcome = (TextView) login.findViewById(R.id.txvWelcome);
		waitFor("the welcome text", welcome::isShown);
		assertEquals("Witamy w systemie (serwer zastępczy)", welcome.getText().toString());
		login.finish();
		final ActivityMain main = StartTest.login("jan", "haslo123");
		final Action list = nextStarted(main).getParcelableExtra("pl.solnelix.gonetdroid.ACTION");
		assertEquals(46, list.getTableId());
	}

	@Test
	public void twoFactorCodeIsAskedAndChecked() throws Exception {
		final ActivityLogin login = StartTest.loginScreen();
		StartTest.typeAndSend(login, "anna", "tajne456");
		final EditText code = (EditText) login.findViewById(R.id.edtCode);
		waitFor("the code field", code::isShown);
		// The correct code comes from the stub's TOTP helper for the current time. The wrong one
		// changes only the first digit, adding one and wrapping 9 to 0, so its length stays the
		// same: "482913" becomes "582913" and "912345" becomes "012345".
		final String good = MetodySesji.kodTotp("JBSWY3DPEHPK3PXP", System.currentTimeMillis());
		code.setText((good.charAt(0) == '9' ? '0' : (char) (good.charAt(0) + 1)) + good.substring(1));
		// No button is clicked: setting the text alone gets the code checked. A wrong code gives
		// an alert while the screen stays open.
		waitFor("the wrong code refused", LoginTest::dialogShown);
		assertFalse(login.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		code.setText(good);
		waitFor("the login screen to finish", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The stub's own session record must now be marked as logged in.
		assertTrue(StubServer.biezacy().sesje.sesja(session(login).getId(), true).zalogowana);
	}

	@Test
	public void expiredPasswordMustBeChangedFirst() throws Exception {
		final ActivityLogin login = StartTest.loginScreen();
		StartTest.typeAndSend(login, "ewa", "stare789");
		// This user's password has expired, so the change panel appears and the info text names
		// the expiry.
		waitFor("the password change panel", login.findViewById(R.id.llChangePassword)::isShown);
		assertTrue(((TextView) login.findViewById(R.id.txvInfo)).getText().toString().contains("wygasło z dniem 01.12.2026"));
		((EditText) login.findViewById(R.id.edtOldPassword)).setText("stare789");
		((EditText) login.findViewById(R.id.edtNewPassword)).setText("nowe4321");
		login.findViewById(R.id.btnLoginOk).performClick();
		waitFor("the login screen to finish", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The new password must reach both the stub's user record and the app's session.
		assertEquals("nowe4321", StubServer.biezacy().dane.uzytkownikPoLoginie("ewa").getString("password"));
		assertEquals("nowe4321", session(login).getPassword());
	}

	@Test
	public void modulesSheetSaysThereAreNoneAndLoginGrantsNoLicence() throws Exception {
		final ActivityLogin login = StartTest.loginScreen();
		((EditText) login.findViewById(R.id.edtLogin)).setText("jan");
		((EditText) login.findViewById(R.id.edtPassword)).setText("haslo123");
		// Tapping "Moduły" with the credentials filled in asks for the modules. The stub offers
		// none, which is reported in a toast.
		tap(login.getWindow().getDecorView(), "Moduły");
		waitFor("the modules answer", () -> "Brak dostępnych modułów dodatkowych!".equals(ShadowToast.getTextOfLatestToast()));
		StartTest.typeAndSend(login, "jan", "haslo123");
		waitFor("the login screen to finish", login::isFinishing);
		assertEquals(0, session(login).getLicence());
	}

	@Test
	public void storedPasswordLogsInAtTheNextStart() throws Exception {
		final ActivityLogin first = StartTest.loginScreen();
		((CheckBox) first.findViewById(R.id.chbStorePassword)).setChecked(true);
		StartTest.typeAndSend(first, "jan", "haslo123");
		// "Log in with the fingerprint?" - no: the password stays in the app's encrypted store.
		waitFor("the fingerprint question", () -> dialogShown()
				&& "Logowanie odciskiem palca".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The negative button declines the fingerprint login, so the password is kept in the
		// preferences instead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the first login", first::isFinishing);
		// The stored value is only checked as non-empty; its content is not compared with the
		// password.
		final String stored = PreferenceManager.getDefaultSharedPreferences(first).getString("pref_other_default_password", "");
		assertFalse(stored.isEmpty());

		// The next login screen comes prefilled with the login and finishes by itself, with
		// nothing typed or clicked.
		final ActivityLogin next = StartTest.loginScreen();
		assertEquals("jan", ((EditText) next.findViewById(R.id.edtLogin)).getText().toString());
		waitFor("the login by the stored password", next::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
	}
}
