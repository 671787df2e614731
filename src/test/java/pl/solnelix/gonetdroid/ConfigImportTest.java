/*
 * Drives a first start with empty preferences through the settings import. The splash offers an
 * import and asks for the server address. It fetches the configuration from StubServer's separate
 * config port and shows a summary before opening the login screen. shownDialog() is shared with
 * other tests to wait for a real question rather than a progress dialog.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.ActivitySplash;
import stubserver.StubServer;

/** A device without settings imports them from the server's plain-HTTP /config (INI) and connects. */
public class ConfigImportTest extends ServerTest {

	/** The alert shown once it is up; the wait dialog of a running request doesn't count. */
	static AlertDialog shownDialog() {
		// Polls until the newest alert is showing and has no pbProgress view, the mark of the wait
		// dialog.
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pbProgress) == null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void importedSettingsLeadToTheLoginScreen() throws Exception {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Cleared so the splash finds no connection settings and offers the import.
		pref.edit().clear().commit();
		final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// "No connection settings. Import them from the server?"
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the address question", () -> shownDialog().findViewById(R.id.edtValue) != null);
		final AlertDialog address = shownDialog();
		((EditText) address.findViewById(R.id.edtValue)).setText("127.0.0.1:" + StubServer.portKonfiguracji());
		address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the import's summary", () -> findText(shownDialog().getWindow().getDecorView(),
				"Zaimportowano identyfikator bazy danych oraz ustawienia dla 1 lokalizacji.") != null);
		assertEquals("BAZA1", Const.Pref.Server.getDBID(pref));
		// The imported URL points at the main server port over https, not at the config port it
		// was fetched from.
		assertEquals("https://127.0.0.1:" + port, Const.Pref.Server.getURL(pref, 1));
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the summary leads on to the login screen.
		assertEquals(ActivityLogin.class.getName(), nextStarted(splash).getComponent().getClassName());
	}
}
