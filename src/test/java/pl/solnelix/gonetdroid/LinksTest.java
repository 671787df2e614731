package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.ui.ActivityLauncher;
import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivitySplash;
import pl.solnelix.gonetdroid.ui.ActivityWebView;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.system.ActivityKontrahent;
import pl.solnelix.gonetdroid.ui.system.ActivityKorespondencja;
import pl.solnelix.gonetdroid.ui.system.ActivityMailBox;
import pl.solnelix.gonetdroid.ui.system.ActivityZadanie;
import pl.solnelix.gonetdroid.widgets.WidgetPendingAction;

/** gonet:// links as Android delivers them (a VIEW intent to ActivityLauncher), with a session and without one. */
public class LinksTest extends ServerTest {

	/** Android hands the link to the launcher. */
	private static ActivityLauncher view(String link) {
		return Robolectric.buildActivity(ActivityLauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
	}

	/** The screen the link opens: its class is checked and its intent returned. */
	private static Intent opens(String link, Class<?> screen) {
		final Intent next = nextStarted(view(link));
		assertEquals(link, screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void withoutASessionTheLinkWaitsForTheLoginAndOpensAfterIt() throws Exception {
		final ActivityLauncher launcher = view("gonet://25/2");
		final Intent forwarded = nextStarted(launcher);
		assertEquals(ActivitySplash.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("gonet://25/2", forwarded.getStringExtra("pl.solnelix.gonetdroid.GONETURL"));
		assertTrue(launcher.isFinishing());

		// The user logs in on the splash screen the link was handed to.
		StartTest.splash = start(forwarded);
		final ActivityLogin login = start(nextStarted(StartTest.splash));
		StartTest.typeAndSend(login, "jan", "haslo123");
		waitFor("the login screen to finish", login::isFinishing);
		shadowOf(StartTest.splash).receiveResult(new Intent(StartTest.splash, ActivityLogin.class), shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		waitFor("the main screen", () -> {
			final AlertDialog profiles = ShadowAlertDialog.getLatestAlertDialog();
			if (profiles != null && profiles.isShowing() && profiles.getListView() != null)
				shadowOf(profiles).clickOnItem(0);
			return shadowOf(StartTest.splash).peekNextStartedActivity() != null;
		});
		final ActivityMain main = start(shadowOf(StartTest.splash).getNextStartedActivity());
		final Intent record = nextStarted(main);
		assertEquals(ActivityKontrahent.class.getName(), record.getComponent().getClassName());
		assertEquals(2, record.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
	}

	@Test
	public void withASessionListFormAndFoundRecordLinksOpenTheirScreens() throws Exception {
		StartTest.login("jan", "haslo123");
		assertEquals(25, ((Action) opens("gonet://25", ActivityList.class).getParcelableExtra("pl.solnelix.gonetdroid.ACTION")).getTableId());
		assertEquals(0, opens("gonet://25/?action=add", ActivityKontrahent.class).getIntExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", -1));
		// The launcher goes away once the record's window covers it.
		final ActivityController<ActivityLauncher> launcher = Robolectric.buildActivity(ActivityLauncher.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("gonet://25/1"))).setup();
		Intent card = nextStarted(launcher.get());
		assertEquals(2, card.getIntExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", -1));
		assertEquals(1, card.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
		launcher.pause().stop();
		assertTrue(launcher.get().isFinishing());
		card = opens("gonet://25/3?action=edit", ActivityKontrahent.class);
		assertEquals(1, card.getIntExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", -1));
		assertEquals(3, card.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
		// Found by its code (the tax number of ACME, record 1).
		assertEquals(1, opens("gonet://25/?find=525-000-00-01&field=nip", ActivityKontrahent.class).getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
	}

	@Test
	public void taskAndMailLinksOpenTheirScreens() throws Exception {
		StartTest.login("jan", "haslo123");
		// A task action opens the task and leaves the action for it.
		assertEquals(2, opens("gonet://46/2?action=finish", ActivityZadanie.class).getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
		assertEquals("finish", WidgetPendingAction.take(46, "2"));
		// A widget's mail link (mailbox, hex UIDL) opens that mail and leaves the reply for it.
		final Intent mail = opens("gonet://34/0?mb=1&uh=" + GoNetURL.toHex("a1b2c3-0002") + "&nr=2&action=reply", ActivityItem.getClass(34));
		assertTrue(mail.hasExtra("pl.solnelix.gonetdroid.METADATAITEMS"));
		assertEquals("reply", WidgetPendingAction.take(34, "a1b2c3-0002"));
		// A mail can't be opened from a plain link: the mailbox opens; a new mail opens its form.
		opens("gonet://34", ActivityMailBox.class);
		assertEquals("Wiadomości e-mail nie da się otworzyć z linku - otwieram skrzynkę.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, opens("gonet://34/?action=new", ActivityKorespondencja.class).getIntExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", -1));
	}

	@Test
	public void printoutAndUserActionLinksRunOnTheRecord() throws Exception {
		StartTest.login("jan", "haslo123");
		final String printout = opens("gonet://70/1?action=preview&id=1", ActivityWebView.class).getStringExtra("pl.solnelix.gonetdroid.URL");
		assertTrue(printout, printout.startsWith("file://") && printout.endsWith("Karta_kontrahenta.html"));
		assertTrue(Utils.readFileAsString(printout.substring(7)).contains("ACME"));

		// The user action "Saldo kontrahenta" (181) run on ACME answers in a dialog.
		final AlertDialog balance = answers(() -> view("gonet://25/1?action=run&run=181"), "Informacja");
		// The record's actions offered by a link (user ones only), one picked.
		view("gonet://25/1?action=actions&types=user&caption=ACME%20%26%20Co");
		waitFor("the actions", () -> ShadowDialog.getLatestDialog() != balance && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Saldo kontrahenta") != null);
		final View actions = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNull(findText(actions, "Edytuj"));
		assertTrue(findText(actions, "ACME & Co") != null);
		answers(() -> tap(actions, "Saldo kontrahenta"), "Informacja");
	}

	/** Does what, then waits for the dialog with the title. */
	private static AlertDialog answers(Runnable what, String title) {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		what.run();
		waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void wrongLinksAreRefusedWithAMessage() throws Exception {
		StartTest.login("jan", "haslo123");
		view("gonet://999");
		assertEquals("Nieprawidłowa tabela (999)!", ShadowToast.getTextOfLatestToast());
		view("gonet://25/1?action=foo");
		assertEquals("Nieprawidłowa akcja (foo)!", ShadowToast.getTextOfLatestToast());
		// An action the table hasn't: an error, whose OK closes the launcher.
		final ActivityLauncher[] launcher = new ActivityLauncher[1];
		answers(() -> launcher[0] = view("gonet://25/1?action=run&run=999"), "Błąd!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher[0].isFinishing());
	}
}
