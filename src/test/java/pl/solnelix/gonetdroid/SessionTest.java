/*
 * Drives the app under Robolectric against the stub server and checks each session from two sides:
 * the app's, through the application object, and the server's, through StubServer.biezacy().sesje.
 * Small helpers return the dialog that is still showing, pick from a list dialog after checking
 * its items, and find or tap a main-grid tile by its Action caption. Every test starts from a
 * login through StartTest's screens. Replies come off the main thread, so each step that reaches
 * the server is followed by waitFor or waitForQuiet. The ping test fakes idle time by backdating
 * Request.lastRequest and, through reflection, a field of the server's session.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.android.internal.view.menu.MenuItemImpl;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Session;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.services.ServiceWorker;
import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivitySplash;
import stubserver.StubServer;
import stubserver.Sesje;

/** Profile choice, the main screen, and the session's life: re-login, ping, operator switch, logout. */
public class SessionTest extends ServerTest {

	/**
	 * Reads the session from the application object rather than from the activity, so the id
	 * checked is the one the app itself uses.
	 */
	private static Session session(Activity a) {
		return ((GoNetDroidApplication) a.getApplication()).getSession();
	}

	/**
	 * The latest alert dialog counts only while it is showing, so one already dismissed is treated
	 * like none; the result is also null when no dialog was ever created.
	 */
	private static AlertDialog shownDialog() {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Waits for a list dialog (profiles, operators), checks its items and picks one. */
	private static void pick(String[] items, int which) {
		// A showing dialog without a list view, such as a yes/no question, does not end this wait.
		waitFor("a list to choose from", () -> shownDialog() != null && shownDialog().getListView() != null);
		final CharSequence[] shown = shadowOf(shownDialog()).getItems();
		// Only the first items.length entries are compared: extra entries in the dialog pass,
		// while fewer entries make shown[i] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], shown[i].toString());
		// which is an index into the shown list, so pick(..., 1) takes the second entry.
		shadowOf(shownDialog()).clickOnItem(which);
	}

	/** Position of the tile with the caption in the main grid, -1 when none. */
	private static int tile(ActivityMain main, String caption) {
		final GridView grid = (GridView) main.findViewById(R.id.gdvMain);
		// Walks the adapter rather than the laid-out children, so a tile outside the visible area
		// is still found; the first matching caption wins, and an item that is not an Action
		// throws ClassCastException.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (caption.equals(((Action) grid.getAdapter().getItem(i)).getCaption()))
				return i;
		return -1;
	}

	private static void tapTile(ActivityMain main, String caption) {
		final GridView grid = (GridView) main.findViewById(R.id.gdvMain);
		final int i = tile(main, caption);
		// Fails with the caption in the message instead of clicking position -1.
		assertTrue("no tile " + caption, i >= 0);
		// The view argument is null, so the grid's click listener gets only the position and the
		// id, both set to the index.
		grid.performItemClick(null, i, i);
	}

	@Test
	public void chosenProfilesTilesAndCategoriesAreShown() throws Exception {
		// The login is done by hand here because StartTest.login always clicks the first profile,
		// and this test needs the second.
		final ActivityLogin login = StartTest.loginScreen();
		StartTest.typeAndSend(login, "jan", "haslo123");
		waitFor("the login screen to finish", login::isFinishing);
		// Robolectric does not deliver the login screen's result by itself; handing it to the
		// splash is what makes the splash offer the profiles.
		shadowOf(StartTest.splash).receiveResult(new Intent(StartTest.splash, ActivityLogin.class), shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		pick(new String[] {"Handlowiec", "Serwisant"}, 1);
		final ActivityMain main = start(nextStarted(StartTest.splash));
		// Only the chosen profile's tiles are on the grid: its Serwis tile is present and Sprzedaż
		// is absent.
		assertTrue(tile(main, "Serwis") >= 0);
		assertEquals(-1, tile(main, "Sprzedaż"));

		waitFor("the parameters", ParamsCache::getLoaded);
		// A category tile swaps the grid's content for the category's children and puts the
		// category name in the action bar title.
		tapTile(main, "Serwis");
		assertEquals("Serwis", main.getActionBar().getTitle().toString());
		assertTrue(tile(main, "Instalacje") >= 0);
		assertEquals(-1, tile(main, "Serwis"));
		// Inside a category, back returns to the top-level tiles instead of finishing the
		// activity.
		main.onBackPressed();
		assertTrue(tile(main, "Serwis") >= 0);
		assertFalse(main.isFinishing());
	}

	@Test
	public void actionsUsedOftenMoveOntoTheBar() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// "O programie" is not on the bar; used three times, it takes a place there.
		assertFalse(barItem(main, R.id.action_about).requestsActionButton());
		for (int i = 0; i < 3; i++)
			shadowOf(main).clickMenuItem(R.id.action_about);
		// Runs whatever the three clicks posted to the main looper before the bar is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(barItem(main, R.id.action_about).requestsActionButton());
	}

	private static MenuItemImpl barItem(Activity a, int id) {
		// The cast to the framework-internal MenuItemImpl is what gives access to
		// requestsActionButton, which the public MenuItem lacks.
		return (MenuItemImpl) shadowOf(a).getOptionsMenu().findItem(id);
	}

	@Test
	public void expiredSessionAsksForLoginAndTheOperationCanBeRepeated() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		waitFor("the parameters", ParamsCache::getLoaded);
		// The old id is kept to prove later that the new login produced a different session.
		final int old = session(main).getId();
		StubServer.biezacy().sesje.usun(old);

		// The first request made with the dropped session sends the main screen, not the splash,
		// to ActivityLogin.
		tapTile(main, "Zadania");
		final Intent again = nextStarted(main);
		assertEquals(ActivityLogin.class.getName(), again.getComponent().getClassName());
		final ActivityLogin login = start(again);
		// The login field arrives filled in with the user of the session that was lost.
		assertEquals("jan", ((android.widget.EditText) login.findViewById(R.id.edtLogin)).getText().toString());
		StartTest.typeAndSend(login, "jan", "haslo123");
		waitFor("the login screen to finish", login::isFinishing);
		// The result goes back to the main screen, the activity that started the login, which then
		// shows the toast.
		shadowOf(main).receiveResult(again, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("Zalogowano ponownie\nPonów ostatnią operację!", ShadowToast.getTextOfLatestToast());
		assertTrue(session(main).getId() > 0 && session(main).getId() != old);

		// The test repeats the tap itself, as the toast asks; this time it opens the list whose
		// Action carries table id 46.
		tapTile(main, "Zadania");
		final Action list = nextStarted(main).getParcelableExtra("pl.solnelix.gonetdroid.ACTION");
		assertEquals(46, list.getTableId());
	}

	@Test
	public void pingKeepsTheSessionAndStopsWhenItIsGone() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// Logging in started ServiceWorker, but Robolectric only records the intent, so the test
		// builds the service from that intent further down.
		final Intent ping = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceWorker.class.getName(), ping.getComponent().getClassName());
		// The session has been idle for 20 minutes, the app for over 5.
		final Sesje.Sesja s = StubServer.biezacy().sesje.sesja(session(main).getId(), true);
		// ostatnio is private in Sesje.Sesja, so it is reached through reflection; 20 * 60000 ms
		// backdates it by 20 minutes.
		final Field ostatnio = Sesje.Sesja.class.getDeclaredField("ostatnio");
		ostatnio.setAccessible(true);
		// Runs before the backdating, so no main-screen request still under way can move ostatnio
		// forward again afterwards.
		idleFor303s();
		ostatnio.setLong(s, System.currentTimeMillis() - 20 * 60000L);

		// Start id 1. The finally block destroys the service even when an assertion fails.
		final ServiceController<ServiceWorker> worker = Robolectric.buildService(ServiceWorker.class, ping).create().startCommand(0, 1);
		try {
			waitFor("the ping", () -> {
				try {
					// The ping has reached the server once ostatnio falls within the last 60000 ms
					// again.
					return ostatnio.getLong(s) > System.currentTimeMillis() - 60000L;
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			});
			// While the session exists, the ping thread keeps running.
			assertTrue(worker.get().pingThread.isAlive());

			// With the session removed and the app idle again, a second start command with id 2 is
			// delivered, and the test waits for pingThread to end.
			StubServer.biezacy().sesje.usun(s.id);
			idleFor303s();
			worker.withIntent(ping).startCommand(0, 2);
			waitFor("the ping thread to stop", () -> !worker.get().pingThread.isAlive());
		} finally {
			worker.destroy();
		}
	}

	/** Once the main screen's own requests have ended, dates the last request 303 s back, as the ping thread reads it. */
	private static void idleFor303s() {
		waitForQuiet("the main screen's requests to end");
		// 303000 ms is 5 minutes 3 seconds; Request.lastRequest is static, so setting it affects
		// every later reader.
		Request.lastRequest = System.currentTimeMillis() - 303000L;
	}

	@Test
	public void serviceAccountSwitchesToAnOperatorAndBack() throws Exception {
		final ActivityMain service = StartTest.login("serwis", "serwis000");
		// This login is a service account, the only kind for which the test expects the operator
		// list.
		assertTrue(session(service).isServiceAccount());
		shadowOf(service).clickMenuItem(77022);
		// The list must show the three operators in this order; the first one is chosen.
		pick(new String[] {"Jan Kowalski", "Anna Nowak", "Ewa Wiśniewska"}, 0);
		final Intent restart = nextStarted(service);
		// Picking an operator finishes the main screen and starts ActivitySplash again, which then
		// asks for the profile.
		assertTrue(service.isFinishing());
		final ActivitySplash splash = start(restart);
		pick(new String[] {"Handlowiec", "Serwisant"}, 0);
		final ActivityMain operator = start(nextStarted(splash));
		final int operatorSession = session(operator).getId();
		// On the server, the new main screen's session carries user id 1, the operator picked.
		assertEquals(1, StubServer.biezacy().sesje.sesja(operatorSession, true).idUzytkownika());
		assertEquals("Konto: Jan Kowalski", operator.getActionBar().getSubtitle().toString());

		// The second menu item leads back: the splash starts the login screen, the operator's
		// session ends on the server, and the app's session id drops to zero or below.
		shadowOf(operator).clickMenuItem(77023);
		final ActivitySplash back = start(nextStarted(operator));
		assertEquals(ActivityLogin.class.getName(), nextStarted(back).getComponent().getClassName());
		waitFor("the operator's session closed", () -> !StubServer.biezacy().sesje.zyje(operatorSession));
		assertTrue(session(back).getId() <= 0);
	}

	@Test
	public void backTwiceClosesTheAppAndLogsOut() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		final int id = session(main).getId();
		// The first back only shows a toast and keeps the activity.
		main.onBackPressed();
		assertEquals("Naciśnij ponownie aby zakończyć", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second back finishes it; the logout on the server happens later, hence the wait.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		waitFor("the server's logout", () -> !StubServer.biezacy().sesje.zyje(id));
		assertTrue(session(main).getId() <= 0);
	}
}
