package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivitySplash;

/** The start as a user goes through it: splash, connection test, login, profile, main screen. */
public class StartTest extends ServerTest {

	@Test
	public void loginLeadsToTheProfilesTiles() throws Exception {
		final ActivityMain main = login("jan", "haslo123");
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		assertTrue(tiles.getAdapter().getCount() > 0);
		tiles.measure(0, 0);
		tiles.layout(0, 0, 1080, 1920);
		final TextView first = (TextView) tiles.getAdapter().getView(0, null, tiles).findViewById(R.id.txvItem);
		assertFalse(first.getText().toString().isEmpty());
	}

	@Test
	public void wrongPasswordOrKeyIsRefusedOnTheLoginScreen() throws Exception {
		final ActivityLogin login = loginScreen();
		typeAndSend(login, "jan", "zle-haslo");
		final EditText password = (EditText) login.findViewById(R.id.edtPassword);
		waitFor("the password field marked", password::isFocused);
		// The right password with a wrong encryption key: the key field is marked.
		password.setText("haslo123");
		final EditText key = (EditText) login.findViewById(R.id.edtKey);
		key.setText("9999");
		login.findViewById(R.id.btnLoginOk).performClick();
		waitFor("the key field marked", key::isFocused);
		assertFalse(login.isFinishing());
		assertTrue(((GoNetDroidApplication) login.getApplication()).getSession().getId() <= 0);
	}

	/** The server's encryption key, which the user types at the first login. */
	static final String KEY = "1234";

	/** Starts the app as the launcher does and goes to its login screen. */
	static ActivitySplash splash;

	static ActivityLogin loginScreen() throws Exception {
		splash = Robolectric.buildActivity(ActivitySplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final Intent intent = nextStarted(splash);
		assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
		return start(intent);
	}

	static void typeAndSend(ActivityLogin login, String user, String password) {
		((EditText) login.findViewById(R.id.edtLogin)).setText(user);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
		((EditText) login.findViewById(R.id.edtKey)).setText(KEY);
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		login.findViewById(R.id.btnLoginOk).performClick();
		// "Should this login be the default one on this device?" (asked while no default login is kept)
		final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		if (question != before && question.isShowing()) {
			question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Logs in through the screens and returns the main screen (the first profile picked when there are several). */
	static ActivityMain login(String user, String password) throws Exception {
		final ActivityLogin login = loginScreen();
		typeAndSend(login, user, password);
		waitFor("the login screen to finish", login::isFinishing);
		shadowOf(splash).receiveResult(new Intent(splash, ActivityLogin.class), shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		waitFor("the main screen", () -> {
			// The profile chooser (a list) when there are several profiles.
			if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			}
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		final Intent mainIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), mainIntent.getComponent().getClassName());
		final ActivityMain main = start(mainIntent);
		// Its own requests (user info, the welcome's message count, parameters) are answered before the test goes on.
		waitForQuiet("the main screen's requests");
		return main;
	}
}
