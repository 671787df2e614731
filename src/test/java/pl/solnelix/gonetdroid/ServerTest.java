package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.solnelix.gonetdroid.services.ServiceWorker;
import pl.solnelix.gonetdroid.threads.RequestThread;
import stubserver.StubServer;
import stubserver.UstawieniaSerwera;

/** Base of the tests that run the app's screens against the server replacement (stubs/server) on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected int port;

	@Before
	public void startServer() throws Exception {
		// The device is on Wi-Fi (the app refuses mobile data unless its setting allows it).
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// ... and has an ANDROID_ID, as every device has.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// Binding ServiceWorker hands back its binder, as Android does.
		final ServiceWorker worker = Robolectric.buildService(ServiceWorker.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ServiceWorker.class), worker.onBind(null));
		port = StubServer.start(0);
		UstawieniaSerwera.wskaz(RuntimeEnvironment.getApplication(), port);
	}

	@After
	public void stopServer() {
		// What the test started (requests, the notification check's task) ends in it, not in the next test's setup.
		waitForQuiet("the app's requests and tasks to end");
		StubServer.stop();
	}

	/**
	 * Waits until no request of the app is under way and no task of AsyncTask's pool runs, on three checks in a row
	 * with the main looper run between them, so that replies and results are delivered and what they start is seen.
	 */
	public static void waitForQuiet(String what) {
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] quietChecks = {0};
		waitFor(what, () -> (quietChecks[0] = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RequestThread)
				? quietChecks[0] + 1 : 0) >= 3);
	}

	/** Runs the main looper (where the app's replies land) until the condition holds, at most 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the activity to start another one and returns that intent. */
	public static Intent nextStarted(Activity from) {
		final Intent[] next = new Intent[1];
		waitFor("an activity started from " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The shown view (under root) whose text is the given one, or null. */
	public static TextView findText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
			return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final TextView found = findText(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The first view of the class under root. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, Class<T> c) {
		if (c.isInstance(root))
			return (T) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final T found = find(((ViewGroup) root).getChildAt(i), c);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the shown text under root as a user would: the click goes to the nearest view that takes clicks, or list row. */
	public static void tap(View root, String text) {
		View v = findText(root, text);
		assertTrue("no \"" + text + "\" shown", v != null);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			final AdapterView<?> list = (AdapterView<?>) v.getParent();
			final int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
	}

	/** Starts the activity an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		final Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		final ActivityController<T> controller = Robolectric.buildActivity(c, intent);
		return controller.setup().get();
	}
}
