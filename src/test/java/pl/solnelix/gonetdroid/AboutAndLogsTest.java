/*
 * Robolectric tests, run against the server that ServerTest provides, of the about screen, the log
 * viewer and crash reporting, driven through real activity launches. Each test opens a screen
 * through StartTest or a menu click, then takes each queued intent with nextStarted and builds it
 * with start, so a screen is checked only after the one before it has launched it. The crash test
 * replaces the JVM-wide default uncaught exception handler, so the before field and restoreHandler
 * put it back after every test.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.ui.ActivityAbout;
import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivityMemo;
import pl.solnelix.gonetdroid.ui.ActivitySplash;
import pl.solnelix.gonetdroid.ui.ActivityWebView;

/** The about screen, the log viewer, the crash report and the splash screen's offer to send it. */
public class AboutAndLogsTest extends ServerTest {

	/**
	 * Read when JUnit builds the test instance, which happens once per test, so it holds the
	 * handler that was in place before any test body changed it.
	 */
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void aboutShowsTheRefusedLicenceServerUserAndDevice() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// The click only queues an intent on main; nextStarted takes that intent and start builds
		// ActivityAbout from it.
		shadowOf(main).clickMenuItem(R.id.action_about);
		final ActivityAbout about = start(nextStarted(main));
		// The server replacement refuses every licence: no name, number or module, support long over (red).
		assertEquals("", text(about, R.id.txvLicenceName));
		assertEquals("", text(about, R.id.txvLicenceNumber));
		assertEquals("", text(about, R.id.txvLicenceModules));
		assertEquals(Color.RED, ((TextView) about.findViewById(R.id.txvSupportDate)).getCurrentTextColor());
		assertTrue(text(about, R.id.txvServerAddress).contains("127.0.0.1:" + port));
		assertEquals("2026.1 (serwer zastępczy)", text(about, R.id.txvServerVersion));
		assertEquals("jan", text(about, R.id.txvUserLogin));
		// Joining with the empty string turns the numeric session id into its decimal text so it
		// can be compared with the label.
		assertEquals("" + main.getSession().getId(), text(about, R.id.txvUserSessionId));
		assertEquals(Build.MODEL, text(about, R.id.txvDeviceModel));
		assertEquals(Utils.getDeviceId(about), text(about, R.id.txvDeviceID));
	}

	@Test
	public void logsOfEarlierRunsOpenInTheViewer() throws Exception {
		// External storage is marked mounted before the app writes or lists its log files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ActivityMain main = StartTest.login("jan", "haslo123");
		shadowOf(main).clickMenuItem(R.id.action_about);
		final ActivityAbout about = start(nextStarted(main));
		// The about menu item with id 5 lists the logs of earlier runs, and none exist before a
		// run has ended, so a toast is shown instead.
		shadowOf(about).clickMenuItem(5);
		assertEquals("Brak plikow log!", ShadowToast.getTextOfLatestToast());
		// Closing the app writes the run's log.
		shadowOf(main).clickMenuItem(R.id.action_finish);
		// Closing main must leave exactly one log, and logs[0] is then used to check both the
		// chooser entry and the viewer's URL.
		final File[] logs = new File(Log.logDir()).listFiles();
		assertEquals(1, logs.length);

		shadowOf(about).clickMenuItem(5);
		final AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(logs[0].getName(), shadowOf(choose).getItems()[0].toString());
		shadowOf(choose).clickOnItem(0);
		final Intent viewer = nextStarted(about);
		assertEquals("file://" + logs[0].getPath(), viewer.getStringExtra("pl.solnelix.gonetdroid.URL"));
		final ActivityWebView web = start(viewer);
		final String loaded = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		// The viewer loads the file URL with a query string appended, so only the part before the
		// '?' is compared.
		assertTrue(loaded, loaded.startsWith("file://" + logs[0].getPath() + "?"));
		assertTrue(Utils.readFileAsString(logs[0].getPath()).contains("Zapisywanie pliku log ..."));

		// The internal log (log.txt) is missing: the memo says so.
		about.onExtrasClick(13, -1);
		final Intent memo = nextStarted(about);
		assertEquals(ActivityMemo.class.getName(), memo.getComponent().getClassName());
		assertEquals("Nie udało się odczytać pliku log", memo.getStringExtra("pl.solnelix.gonetdroid.MEMO"));
	}

	@Test
	public void aCrashIsReportedAndTheNextStartOffersToSendIt() throws Exception {
		// A one-element array lets the lambda pass back the throwable, because a lambda can only
		// capture effectively final locals.
		final Throwable[] passedOn = new Throwable[1];
		// The handler that was there before the app's own: it gets the crash after the report (and ends the thread here).
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			passedOn[0] = e;
			throw new Error("the crashed thread ends here");
		});
		StartTest.loginScreen();
		final Thread crashing = new Thread(() -> {
			throw new IllegalStateException("awaria", new ArithmeticException("dzielenie przez zero"));
		});
		crashing.start();
		// Joining waits until every handler has run, so crash.log has been written before it is
		// read.
		crashing.join();
		assertTrue(passedOn[0] instanceof IllegalStateException);
		final File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
		final String text = Utils.readFileAsString(report.getPath());
		// The report opens with the throwable's toString, then has a Stack trace section and a
		// Cause section that names the wrapped ArithmeticException.
		assertTrue(text, text.startsWith("java.lang.IllegalStateException: awaria"));
		assertTrue(text, text.contains("Stack trace:") && text.contains("Cause:") && text.contains("java.lang.ArithmeticException: dzielenie przez zero"));

		// The next start asks whether to send the report; "no" deletes it and goes on to connect.
		final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The splash asks this only because crash.log still exists, and the file must survive
		// until the user answers.
		final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pytanie", shadowOf(question).getTitle().toString());
		assertEquals("Tak", question.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(report.exists());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work posted by the negative button, which removes the
		// report and starts ActivityLogin.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(report.exists());
		assertEquals(ActivityLogin.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	/**
	 * Reads the text of a TextView on the about screen, found by its view id.
	 */
	private static String text(ActivityAbout about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}
}
