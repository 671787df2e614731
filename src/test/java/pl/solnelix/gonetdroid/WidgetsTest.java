/*
 * Checks the home-screen widgets through Robolectric's ShadowAppWidgetManager after a login done
 * before each test. Widgets are placed, the widget job NotificationsTest.WIDGET is run by hand,
 * and the views the providers draw, or the rows WidgetListService's factory builds, are read back.
 * Row buttons are imitated by broadcasts to WidgetActionReceiver. Such a broadcast changes
 * WidgetState at once and schedules an action job, which wykonajAkcje runs before the stub
 * server's records are polled. Data thus flows from the stub server through the job into
 * WidgetState and then into the drawn views. The last test calls WidgetState directly, without any
 * screen.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.solnelix.gonetdroid.scanner.ScannerActivity;
import pl.solnelix.gonetdroid.services.MessageCountChecker;
import pl.solnelix.gonetdroid.ui.ActivityLauncher;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.system.ActivityZadanie;
import pl.solnelix.gonetdroid.widgets.CalendarWidgetProvider;
import pl.solnelix.gonetdroid.widgets.CheckMessagesWidgetProvider;
import pl.solnelix.gonetdroid.widgets.CounterMailWidgetProvider;
import pl.solnelix.gonetdroid.widgets.CounterMessagesWidgetProvider;
import pl.solnelix.gonetdroid.widgets.LockAuthActivity;
import pl.solnelix.gonetdroid.widgets.LockWidgetProvider;
import pl.solnelix.gonetdroid.widgets.MailListWidgetProvider;
import pl.solnelix.gonetdroid.widgets.MessagesListWidgetProvider;
import pl.solnelix.gonetdroid.widgets.TasksListWidgetProvider;
import pl.solnelix.gonetdroid.widgets.WidgetActionReceiver;
import pl.solnelix.gonetdroid.widgets.WidgetDeleteActivity;
import pl.solnelix.gonetdroid.widgets.WidgetItem;
import pl.solnelix.gonetdroid.widgets.WidgetListService;
import pl.solnelix.gonetdroid.widgets.WidgetPrefs;
import pl.solnelix.gonetdroid.widgets.WidgetState;
import stubserver.StubServer;

/** The home-screen widgets after a real login: drawn by their providers from the check they ask for, their rows and buttons. */
public class WidgetsTest extends ServerTest {

	/**
	 * Set anew before each test, after the login.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void zalogowany() throws Exception {
		// Prepared through NotificationsTest.bazaINoc before the login.
		NotificationsTest.bazaINoc();
		StartTest.login("jan", "haslo123");
		widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// getViewFor then builds views afresh from each update's RemoteViews, so a read after an
		// update shows the new content.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
	}

	@Test
	public void inboxWidgetShowsTheCountsOfItsCheckAndOpensTheMessages() throws Exception {
		final int id = widgets.createWidget(CheckMessagesWidgetProvider.class, R.layout.widget_inbox_wide);
		// Before any check has run, the counter shows an en dash.
		assertEquals("\u2013", tekst(widgets.getViewFor(id), R.id.wCntMsg));
		NotificationsTest.wykonaj(NotificationsTest.WIDGET);
		// The stub data gives 2 messages and 1 mail once the widget job has run.
		waitFor("the counts", () -> "2".equals(tekst(widgets.getViewFor(id), R.id.wCntMsg)));
		assertEquals("1", tekst(widgets.getViewFor(id), R.id.wCntMail));
		widgets.getViewFor(id).findViewById(R.id.wChipMsg).performClick();
		// The chip starts ActivityLauncher rather than the list; the launcher in turn starts the
		// list for table 45.
		final Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(ActivityLauncher.class.getName(), open.getComponent().getClassName());
		assertEquals(ActivityList.getClass(45).getName(), nextStarted(start(open)).getComponent().getClassName());
	}

	@Test
	public void refreshButtonShowsTheCheckAndAsksForIt() throws Exception {
		final int id = widgets.createWidget(CheckMessagesWidgetProvider.class, R.layout.widget_inbox_wide);
		// Clearing all jobs first means the pending job found below can only come from the click.
		NotificationsTest.scheduler().cancelAll();
		widgets.getViewFor(id).findViewById(R.id.wRefresh).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The status reads "checking" right after the click, before any job has run.
		assertEquals(app().getString(R.string.widget_status_checking), tekst(widgets.getViewFor(id), R.id.wStatus));
		assertNotNull(NotificationsTest.scheduler().getPendingJob(NotificationsTest.WIDGET));
	}

	@Test
	public void countersShowUnreadMailAndMessages() throws Exception {
		final int mail = widgets.createWidget(CounterMailWidgetProvider.class, R.layout.widget_counter);
		final int messages = widgets.createWidget(CounterMessagesWidgetProvider.class, R.layout.widget_counter);
		// Before a check, the badge is hidden rather than showing 0.
		assertEquals(View.GONE, widgets.getViewFor(mail).findViewById(R.id.wBadge).getVisibility());
		NotificationsTest.wykonaj(NotificationsTest.WIDGET);
		waitFor("the badges", () -> "2".equals(tekst(widgets.getViewFor(messages), R.id.wBadge)));
		assertEquals("1", tekst(widgets.getViewFor(mail), R.id.wBadge));
	}

	@Test
	public void messageReadFromItsRowIsReadOnTheServer() throws Exception {
		final RemoteViews row = wiersze(MessagesListWidgetProvider.class, WidgetItem.TYPE_MESSAGE, 2)[0];
		final WidgetItem item = WidgetState.load(app()).items(WidgetItem.TYPE_MESSAGE).get(0);
		// apply inflates the row's RemoteViews into a real view, so the third action button's
		// description can be read.
		assertEquals(app().getString(R.string.widget_mark_read), row.apply(app(), new FrameLayout(app())).findViewById(R.id.wAct3).getContentDescription());
		przycisk("read", item);
		// The read row is hidden locally at once, leaving 1 of the 2 messages before the job runs.
		assertEquals(1, WidgetState.load(app()).items(WidgetItem.TYPE_MESSAGE).size());
		wykonajAkcje();
		// Once the job has run, the server record's dataodczytu is no longer pusty.
		waitFor("the message read on the server", () -> !MessagesTest.pusty(MessagesTest.rekord(item.id).opt("dataodczytu")));
	}

	@Test
	public void postponedMessageComesBackLater() throws Exception {
		wiersze(MessagesListWidgetProvider.class, WidgetItem.TYPE_MESSAGE, 2);
		final WidgetItem item = WidgetState.load(app()).items(WidgetItem.TYPE_MESSAGE).get(0);
		final long before = System.currentTimeMillis();
		przycisk("postpone", item);
		wykonajAkcje();
		// 3600000 ms is one hour: dataaktywacji must reach at least an hour after the button
		// press.
		waitFor("the message postponed an hour", () -> MessagesTest.rekord(item.id).optLong("dataaktywacji") >= before + 3600000L);
		// Postponing leaves the message unread.
		assertTrue(MessagesTest.pusty(MessagesTest.rekord(item.id).opt("dataodczytu")));
	}

	@Test
	public void mailDeletedFromItsRowAfterTheQuestion() throws Exception {
		final RemoteViews row = wiersze(MailListWidgetProvider.class, WidgetItem.TYPE_MAIL, 1)[0];
		final WidgetItem item = WidgetState.load(app()).items(WidgetItem.TYPE_MAIL).get(0);
		final View shown = row.apply(app(), new FrameLayout(app()));
		assertEquals(item.from, ((TextView) shown.findViewById(R.id.wFrom)).getText().toString());
		assertEquals(app().getString(R.string.widget_delete), shown.findViewById(R.id.wAct3).getContentDescription());
		przycisk("delete_now", item);
		// Deleting needs a confirmation, so the button starts WidgetDeleteActivity instead of
		// removing the mail directly.
		final Intent question = shadowOf(app()).getNextStartedActivity();
		assertEquals(WidgetDeleteActivity.class.getName(), question.getComponent().getClassName());
		start(question);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the answer, which schedules the action job.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		wykonajAkcje();
		// Mails are in table 34 and keyed by item.number. The record is fetched once and re-read
		// inside the wait, so the wait relies on rekord returning the same JSONObject the server
		// updates.
		final JSONObject mail = StubServer.biezacy().dane.tabela(34).rekord(item.number);
		waitFor("the mail deleted on the server", () -> mail.optBoolean("usuniety"));
	}

	@Test
	public void mailSeenFromItsRowLeavesItUnreadButSeen() throws Exception {
		final RemoteViews row = wiersze(MailListWidgetProvider.class, WidgetItem.TYPE_MAIL, 1)[0];
		final WidgetItem item = WidgetState.load(app()).items(WidgetItem.TYPE_MAIL).get(0);
		assertEquals(app().getString(R.string.widget_mark_seen_mail), row.apply(app(), new FrameLayout(app())).findViewById(R.id.wAct2).getContentDescription());
		przycisk("seen", item);
		wykonajAkcje();
		final JSONObject mail = StubServer.biezacy().dane.tabela(34).rekord(item.number);
		waitFor("the mail seen on the server", () -> mail.optBoolean("seen"));
		// The mail is seen but readed stays false.
		assertTrue(!mail.optBoolean("readed"));
	}

	@Test
	public void tappedRowOpensTheMessageThroughTheLauncher() throws Exception {
		wiersze(MessagesListWidgetProvider.class, WidgetItem.TYPE_MESSAGE, 2);
		final WidgetItem item = WidgetState.load(app()).items(WidgetItem.TYPE_MESSAGE).get(0);
		przycisk("open", item);
		final Intent link = shadowOf(app()).getNextStartedActivity();
		// The row opens a gonet link for table 45 and the item's id, which ActivityLauncher turns
		// into the record screen with RECORDID set.
		assertEquals("gonet://45/" + item.id, link.getDataString());
		final Intent message = nextStarted(start(link));
		assertEquals(ActivityItem.getClass(45).getName(), message.getComponent().getClassName());
		assertEquals(item.id, message.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
	}

	@Test
	public void tasksAndCalendarListTheOperatorsOpenTasks() throws Exception {
		// Task 1 starts an hour from now, so the calendar has an upcoming entry to list.
		StubServer.biezacy().dane.tabela(46).rekord(1).put("terminrozpoczecia", System.currentTimeMillis() + 3600000L);
		final RemoteViews task = wiersze(TasksListWidgetProvider.class, WidgetItem.TYPE_TASK, 1)[0];
		assertEquals("Oferta na dostawę", tekst(task.apply(app(), new FrameLayout(app())), R.id.wFrom));
		widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_list);
		NotificationsTest.wykonaj(NotificationsTest.WIDGET);
		waitFor("the calendar entry", () -> WidgetState.load(app()).items(WidgetItem.TYPE_CALENDAR).size() == 1);
		final RemoteViewsService.RemoteViewsFactory calendar = fabryka(WidgetItem.TYPE_CALENDAR);
		// The single entry yields 2 rows; the first carries the day label, checked to read
		// "today".
		assertEquals(2, calendar.getCount());
		assertEquals(app().getString(R.string.widget_today), tekst(calendar.getViewAt(0).apply(app(), new FrameLayout(app())), R.id.wDay));
	}

	@Test
	public void taskFinishedFromItsRowIsFinishedOnTheServer() throws Exception {
		final RemoteViews row = wiersze(TasksListWidgetProvider.class, WidgetItem.TYPE_TASK, 1)[0];
		final WidgetItem item = WidgetState.load(app()).items(WidgetItem.TYPE_TASK).get(0);
		assertEquals(app().getString(R.string.widget_task_finish), row.apply(app(), new FrameLayout(app())).findViewById(R.id.wAct2).getContentDescription());
		przycisk(WidgetPrefs.A_FINISH, item);
		// The button goes through ActivityLauncher to the task screen; window focus is what lets
		// that screen ask its question, and the positive answer finishes the task.
		final Intent task = nextStarted(start(shadowOf(app()).getNextStartedActivity()));
		Robolectric.buildActivity(ActivityZadanie.class, task).setup().windowFocusChanged(true);
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the task finished on the server", () -> StubServer.biezacy().dane.tabela(46).rekord(item.id).optInt("status") == 2);
		// Pressing start on the finished task asks nothing and leaves status 2 unchanged.
		przycisk(WidgetPrefs.A_START, item);
		Robolectric.buildActivity(ActivityZadanie.class, nextStarted(start(shadowOf(app()).getNextStartedActivity()))).setup().windowFocusChanged(true);
		FormsTest.idle();
		assertFalse("no start question", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2, StubServer.biezacy().dane.tabela(46).rekord(item.id).optInt("status"));
	}

	@Test
	public void lockWidgetOpensTheLoginScanWhichClosesWhenTheScanIsLeft() throws Exception {
		final int id = widgets.createWidget(LockWidgetProvider.class, R.layout.widget_lock);
		widgets.getViewFor(id).findViewById(R.id.wLock).performClick();
		final Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(LockAuthActivity.class.getName(), open.getComponent().getClassName());
		final ActivityController<LockAuthActivity> lock = Robolectric.buildActivity(LockAuthActivity.class, open).setup();
		// LockAuthActivity opens ScannerActivity as soon as it is set up.
		assertEquals(ScannerActivity.class.getName(), shadowOf(lock.get()).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming stands for leaving the scan and coming back; 700 ms of looper time
		// runs the delayed work that finishes the activity.
		lock.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(lock.get().isFinishing());
	}

	/** Places a list widget, runs the check it asks for and returns the rows its list service gives. */
	private RemoteViews[] wiersze(Class<? extends android.appwidget.AppWidgetProvider> provider, int type, int count) {
		widgets.createWidget(provider, R.layout.widget_list);
		NotificationsTest.wykonaj(NotificationsTest.WIDGET);
		// WidgetState must hold exactly count items of the type before the rows are built.
		waitFor("the list items", () -> WidgetState.load(app()).items(type).size() == count);
		final RemoteViewsService.RemoteViewsFactory factory = fabryka(type);
		// One row per factory entry, built in order from position 0.
		final RemoteViews[] rows = new RemoteViews[factory.getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = factory.getViewAt(i);
		return rows;
	}

	/** The list service's factory as the launcher binds it for a list of the given type. */
	private static RemoteViewsService.RemoteViewsFactory fabryka(int type) {
		// A fresh service instance per call; EXTRA_TYPE selects which list the factory serves.
		final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetListService.class).create().get()
				.onGetViewFactory(new Intent(app(), WidgetListService.class).putExtra(WidgetListService.EXTRA_TYPE, type));
		// Called in the order a widget host uses, onCreate and then onDataSetChanged, before the
		// count or the views are read.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	/** The broadcast a row's button sends: the list's template filled with the button's action and the row's item. */
	private static void przycisk(String action, WidgetItem item) throws Exception {
		// An explicit intent to the receiver, carrying the action name and the item serialized as
		// a JSON string; idling lets the receiver's main-thread work finish.
		app().sendBroadcast(new Intent(app(), WidgetActionReceiver.class).putExtra(WidgetActionReceiver.EXTRA_ACTION, action)
				.putExtra(WidgetActionReceiver.EXTRA_ITEM, item.toJson().toString()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Runs the action job a widget button scheduled. */
	private static void wykonajAkcje() {
		for (JobInfo job : NotificationsTest.scheduler().getAllPendingJobs())
			if (job.getId() >= 20000) {
				NotificationsTest.wykonaj(job.getId());
				return;
			}
		// Reached when no pending job has such an id.
		throw new AssertionError("no widget action job");
	}

	private static String tekst(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static android.app.Application app() {
		return NotificationsTest.app();
	}

	@Test
	public void failedRowActionGivesBackOnlyTheCountItTookOff() {
		// Uses WidgetState directly with the Robolectric application; no login screen or server is
		// involved.
		final android.content.Context c = RuntimeEnvironment.getApplication();
		// Type, mailbox and uidl make up the item for key(), which actionFinished uses to find the
		// hidden item.
		final WidgetItem mail = new WidgetItem();
		mail.type = WidgetItem.TYPE_MAIL;
		mail.mailboxId = 1;
		mail.uidl = "a";
		// Hidden at a count of 0, then failed: the count stays 0.
		WidgetState.saveResult(c, checked(0, mail), 0);
		// Hiding at a count of 0 takes nothing off, so a failed action has nothing to give back.
		WidgetState.hideItem(c, mail);
		WidgetState.actionFinished(c, mail.key(), mail.type, false);
		assertEquals(0, WidgetState.load(c).mails);
		// Hidden at 0, a check of 3 taken down to 2 while it runs, then failed: 3 again.
		WidgetState.hideItem(c, mail);
		WidgetState.saveResult(c, checked(3, mail), 0);
		// The result of 3 arrives while the item is still hidden and is stored as 3 - 1 = 2.
		assertEquals(2, WidgetState.load(c).mails);
		WidgetState.actionFinished(c, mail.key(), mail.type, false);
		// The failure gives back exactly the one it took off, 2 + 1 = 3.
		assertEquals(3, WidgetState.load(c).mails);
	}

	/** A check's result with that many unread mails and that one item listed. */
	private static MessageCountChecker.Result checked(int mails, WidgetItem item) {
		// ReflectionHelpers calls the constructor regardless of its access. The nine arguments
		// must match its parameter types and order; the second int carries the mail count and the
		// list holds the single item.
		return ReflectionHelpers.callConstructor(MessageCountChecker.Result.class, ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, mails), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, -1),
				ClassParameter.from(boolean.class, false), ClassParameter.from(long.class, 0L), ClassParameter.from(int.class, 0),
				ClassParameter.from(java.util.List.class, java.util.Collections.singletonList(item)), ClassParameter.from(boolean.class, true));
	}
}
