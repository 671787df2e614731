/*
 * Tests ServiceNotification's background checks against the stub server by running its jobs by
 * hand instead of through JobScheduler. The tests write settings to the default SharedPreferences,
 * and the app uses them to decide whether the periodic job is scheduled. A login, a widget request
 * or MessageDueReceiver schedules the other jobs, and wykonaj cancels a pending job and runs it on
 * a freshly created service. Results are read back from the notification manager, WidgetState,
 * stored preferences and the alarm manager. bazaINoc runs before each test and resets shared
 * preference and static timing state, since all tests run in one process.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.solnelix.gonetdroid.receivers.BootReceiver;
import pl.solnelix.gonetdroid.receivers.MessageDueReceiver;
import pl.solnelix.gonetdroid.services.ServiceNotification;
import pl.solnelix.gonetdroid.ui.ActivityLauncher;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivityPreferences;
import pl.solnelix.gonetdroid.widgets.WidgetState;

/** The background check of new messages and mail (ServiceNotification jobs), its notification, receivers and settings. */
public class NotificationsTest extends ServerTest {

	/**
	 * Job ids the tests look up in JobScheduler. Each must match the id the app schedules under,
	 * or getPendingJob returns null and wykonaj fails.
	 */
	static final int OKRESOWE = 1001, TERAZ = 1002, WIDGET = 1003, WKROTCE = 1004;

	@Before
	public void przed() {
		bazaINoc();
	}

	static void bazaINoc() {
		// The database id the server settings carry, and no quiet hours (16:00-08:00 by default).
		prefs().edit().putString("pref_server_db_id", "1").putString("pref_notification_sleep_from", "00:00")
				.putString("pref_notification_sleep_to", "00:00").commit();
		// A check of a previous test in this process would make the routine check wait a minute.
		ReflectionHelpers.setStaticField(ServiceNotification.class, "lastCheckStart", 0L);
	}

	@Test
	public void checkPostsTheNotificationWhoseTapOpensBothLists() throws Exception {
		// Checking while the app runs: the login schedules the periodic check and one soon after.
		prefs().edit().putString("pref_notification_check2", "1").commit();
		StartTest.login("jan", "haslo123");
		assertNotNull(scheduler().getPendingJob(OKRESOWE));
		// Runs the one-off check at once rather than waiting for the scheduler; the notification
		// appears asynchronously.
		wykonaj(TERAZ);
		waitFor("the notification", () -> notifications().getActiveNotifications().length > 0);
		// Looks the posted notification up by notification id 1.
		final Notification n = shadowOf(notifications()).getNotification(1);
		// The expected title comes from the same Utils.info call with 2, 1 and false, so the test
		// follows the app's wording.
		assertEquals(Utils.info(2, 1, false), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// one line for each new message and mail
		assertEquals(3, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		final Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// The tap carries both table ids in this order; the launcher opens the list class of the
		// first one, 45.
		assertArrayEquals(new int[] { 45, 34 }, tap.getIntArrayExtra("pl.solnelix.gonetdroid.TABLEIDS"));
		final ActivityLauncher launcher = start(tap);
		assertEquals(pl.solnelix.gonetdroid.ui.base.ActivityList.getClass(45).getName(), nextStarted(launcher).getComponent().getClassName());
	}

	@Test
	public void quietHoursSkipThePeriodicCheck() throws Exception {
		prefs().edit().putString("pref_notification_check2", "1").commit();
		StartTest.login("jan", "haslo123");
		final java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm");
		// A quiet window from one hour ago to one hour ahead contains the current time.
		prefs().edit().putString("pref_notification_sleep_from", hm.format(new java.util.Date(System.currentTimeMillis() - 3600000L)))
				.putString("pref_notification_sleep_to", hm.format(new java.util.Date(System.currentTimeMillis() + 3600000L))).commit();
		// onStartJob returning false means the job ended at once and started no background work,
		// so the check was skipped.
		assertFalse(wykonaj(TERAZ));
	}

	@Test
	public void passwordIsTradedForATokenThatLaterChecksSign() throws Exception {
		StartTest.login("jan", "haslo123");
		// Logging in stores a non-empty password through SecurePref for the background check.
		assertFalse(SecurePref.getString(prefs(), "pref_notification_password").isEmpty());
		// Schedules the widget job, which wykonaj then runs. Its work finishes asynchronously,
		// hence the waits that follow.
		ServiceNotification.checkNowForWidgets(app());
		wykonaj(WIDGET);
		waitFor("the token kept", () -> !SecurePref.getString(prefs(), "pref_notification_token").isEmpty());
		// After the exchange for a token, the password entry is left empty.
		assertEquals("", prefs().getString("pref_notification_password", ""));
		waitFor("the counts saved", () -> WidgetState.load(app()).messages == 2);
		// The next check signs with the token; a message read meanwhile shows in it.
		MessagesTest.rekord(1).put("dataodczytu", System.currentTimeMillis());
		ServiceNotification.checkNowForWidgets(app());
		wykonaj(WIDGET);
		// Only one unread message remains after message 1 was stamped read, so the count drops
		// from 2 to 1.
		waitFor("the signed check", () -> WidgetState.load(app()).messages == 1);
		// A token the server no longer knows is dropped and the widgets ask for a login.
		stubserver.StubServer.biezacy().dane.root.remove("_tokeny");
		ServiceNotification.checkNowForWidgets(app());
		wykonaj(WIDGET);
		waitFor("the login state", () -> WidgetState.load(app()).state == WidgetState.NO_LOGIN);
		assertEquals("", prefs().getString("pref_notification_token", ""));
	}

	@Test
	public void settingSchedulesAndStopsThePeriodicCheck() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The user changes the check on the open settings screen.
		assertEquals(ActivityPreferences.class, start(nextStarted(main)).getClass());
		final SharedPreferences p = prefs();
		// The interval is committed before the mode, so the job scheduled when the mode changes
		// carries 30 minutes.
		p.edit().putString("pref_notification_time", "30").commit();
		p.edit().putString("pref_notification_check2", "2").commit();
		JobInfo job = scheduler().getPendingJob(OKRESOWE);
		assertNotNull(job);
		// 30 minutes is 1800000 ms.
		assertEquals(30 * 60000L, job.getIntervalMillis());
		// Mode "0" cancels the periodic job.
		p.edit().putString("pref_notification_check2", "0").commit();
		assertNull(scheduler().getPendingJob(OKRESOWE));
	}

	@Test
	public void bootRestoresTheAlwaysOnCheckOnly() throws Exception {
		prefs().edit().putString("pref_notification_check2", "1").commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootReceiver.class));
		// Idling the main looper delivers the broadcast before the assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Under mode "1" a boot schedules nothing; only mode "2" restores the periodic job.
		assertNull(scheduler().getPendingJob(OKRESOWE));
		prefs().edit().putString("pref_notification_check2", "2").commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootReceiver.class));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(scheduler().getPendingJob(OKRESOWE));
	}

	@Test
	public void postponedMessageSetsTheAlarmWhoseReceiverChecksAgain() throws Exception {
		StartTest.login("jan", "haslo123");
		prefs().edit().putString("pref_notification_check2", "2").commit();
		// The message activates one hour from now.
		final long due = System.currentTimeMillis() + 3600000L;
		MessagesTest.rekord(2).put("dataaktywacji", due);
		ServiceNotification.checkNowForWidgets(app());
		wykonaj(WIDGET);
		final org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(app().getSystemService(android.app.AlarmManager.class));
		waitFor("the alarm for the postponed message", () -> alarms.peekNextScheduledAlarm() != null);
		// The alarm fires 5000 ms after the activation: due = now + 3600000 gives a trigger at now
		// + 3605000.
		assertEquals(due + 5000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		final Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MessageDueReceiver.class.getName(), alarm.getComponent().getClassName());
		// Clears all jobs, so a pending WKROTCE job found afterwards can only come from the
		// receiver.
		scheduler().cancelAll();
		// Calls the receiver directly with the alarm's saved intent instead of waiting for alarm
		// delivery.
		new MessageDueReceiver().onReceive(app(), alarm);
		// Online, the check runs shortly after the alarm.
		assertNotNull(scheduler().getPendingJob(WKROTCE));
	}

	/** Runs a pending job of ServiceNotification as JobScheduler does: binds the service and starts the job with its extras. */
	static boolean wykonaj(int jobId) {
		final JobInfo job = scheduler().getPendingJob(jobId);
		assertNotNull("job " + jobId + " scheduled", job);
		// Cancelled first, as the scheduler drops a one-off job when it starts it, so a later
		// getPendingJob for this id sees only new scheduling.
		scheduler().cancel(jobId);
		final ServiceNotification service = Robolectric.buildService(ServiceNotification.class).create().get();
		service.onBind(new Intent());
		// Only the job id and the job's extras are filled; the other constructor arguments are
		// null, 0 or false. The result is onStartJob's own value, true while work goes on in the
		// background.
		return service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), null, null, 0, false, false, false, null, null, null));
	}

	static JobScheduler scheduler() {
		return app().getSystemService(JobScheduler.class);
	}

	static NotificationManager notifications() {
		return app().getSystemService(NotificationManager.class);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}
}
