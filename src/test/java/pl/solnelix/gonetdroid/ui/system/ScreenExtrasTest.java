/*
 * Runs the actions that the ui/system screens add for their records against the stub server. Each
 * test checks the record the server now holds, or what the app started. List actions are reached
 * by a long press on a row and a tap on the action's label, and form actions through the sheet
 * opened with MENU_SHEET. Most actions ask for confirmation, answered with the positive button,
 * and then write asynchronously. The checks therefore poll with waitFor through record, which
 * reads the stub server's data.
 */
package pl.solnelix.gonetdroid.ui.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.solnelix.gonetdroid.FormsTest;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.ListsTest;
import pl.solnelix.gonetdroid.ServerTest;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import stubserver.StubServer;

/** The screens' own actions (ui/system): on a list row as its long-press card runs them, on a form from its sheet. */
public class ScreenExtrasTest extends ServerTest {

	@Test
	public void startedTaskOpensForEditingAndReassignedOneLeavesTheList() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), null, "Zadania");
		assertTrue(list instanceof ActivityZadania);
		// Starting the task on row 1 asks for confirmation and then opens the task for editing.
		ListsTest.longPressAndTap(list, 1, "Rozpocznij");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		final Intent edit = nextStarted(list);
		// The edit screen is the item class for table 46, opened on record 1.
		assertEquals(ActivityItem.getClass(46).getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
		ListsTest.longPressAndTap(list, 1, "Zmień zleceniobiorcę");
		// The operator list arrives from the server before a choice can be made from it.
		waitFor("the operators", () -> ListsTest.shownChoice("Anna Nowak") >= 0);
		ListsTest.choose(ListsTest.shownChoice("Anna Nowak"));
		// The stub server must now hold operator 2 as the task's assignee.
		waitFor("the task handed over", () -> record(46, 1).optInt("idzleceniobiorcy") == 2);
		// A summary dialog with an OK button follows the reassignment; once it is closed, the list
		// no longer shows the task.
		waitFor("the summary", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("OK"));
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the list without it", () -> ListsTest.rows(list).isEmpty());
	}

	@Test
	public void rememberedMessageIsMarkedRead() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Komunikacja", "Wiadomości");
		// Sorted so the check does not depend on the list's row order.
		assertEquals(Arrays.asList("Nowy cennik", "Spotkanie w piątek"), sorted(ListsTest.rows(list)));
		ListsTest.longPressAndTap(list, 2, "Pamiętam");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the message read", () -> !record(45, 2).isNull("dataodczytu"));
		// Only record 2 gets a read date; record 1 stays unread.
		assertTrue(record(45, 1).isNull("dataodczytu"));
	}

	@Test
	public void smsToAContactGoesToItsMobileNumber() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontakty");
		ListsTest.longPressAndTap(list, 1, "Wyślij sms");
		final Intent sms = nextStarted(list);
		// Spaces are removed before matching, so the number may arrive formatted.
		assertTrue(sms.getStringExtra("address"), sms.getStringExtra("address").replace(" ", "").contains("600100011"));
	}

	@Test
	public void noteContentIsCopied() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), null, "Notatki");
		ListsTest.longPressAndTap(list, 1, "Kopiuj treść");
		final ClipboardManager clipboard = list.getSystemService(ClipboardManager.class);
		// The clipboard write can land later, so its content is polled.
		waitFor("the copied content", () -> clipboard.hasPrimaryClip()
				&& "Papier, tonery, kawa.".equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
	}

	@Test
	public void batchJobIsStartedAndStopped() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		// Opens the list for table 77 straight from an empty action instead of from a tile.
		main.startListActivity(Action.getEmpty(77, 3), 0);
		final ActivityList list = start(nextStarted(main));
		assertTrue(list instanceof ActivityZWZadania);
		ListsTest.longPressAndTap(list, 2, "Uruchom");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		// Row 2's job must become active, and below, row 1's job inactive, each after confirming.
		waitFor("the job started", () -> record(77, 2).optBoolean("aktywne"));
		ListsTest.longPressAndTap(list, 1, "Zatrzymaj");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the job stopped", () -> !record(77, 1).optBoolean("aktywne"));
	}

	@Test
	public void messageOpenedFromTheListIsRememberedFromItsSheet() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Komunikacja", "Wiadomości");
		final ActivityItem form = FormsTest.openRow(list, ListsTest.position(list, 1));
		assertTrue(form instanceof ActivityWiadomosc);
		// MENU_SHEET with -1 opens the form's sheet, whose action is then tapped by its label.
		form.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pamiętam");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the message read", () -> !record(45, 1).isNull("dataodczytu"));
	}

	@Test
	public void taskFinishedOnItsEditFormIsDone() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), null, "Zadania");
		ListsTest.longPressAndTap(list, 1, "Edytuj");
		final ActivityItem form = FormsTest.shown(start(nextStarted(list)));
		form.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Zakończ zadanie");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the task done", () -> record(46, 1).optInt("status") == 2);
		// Finishing the task also sets ukonczono to 100.
		assertEquals(100, record(46, 1).optInt("ukonczono"));
	}

	@Test
	public void planIsFrozenFromItsSheet() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Sprzedaż", "Plany sprzedaży");
		final ActivityItem form = FormsTest.openRow(list, 0);
		assertTrue(form instanceof ActivityPlan);
		form.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Zamróż (blokada przeliczania)");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		// The plan's record in table 110 must be marked zamrozony.
		waitFor("the plan frozen", () -> record(110, 1).optBoolean("zamrozony"));
	}

	@Test
	public void offerAcceptedFromTheOrdersList() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Sprzedaż", "Zamówienia i oferty");
		// Zmień status offers a choice list; Zaakceptuj must set status 1, the accepting operator
		// 1 and an acceptance date.
		ListsTest.longPressAndTap(list, 2, "Zmień status");
		ListsTest.choose(ListsTest.shownChoice("Zaakceptuj"));
		waitFor("the offer accepted", () -> record(52, 2).optInt("status") == 1);
		assertEquals(1, record(52, 2).optInt("idoperatoraakc"));
		assertFalse(record(52, 2).isNull("dataakceptacji"));
	}

	@Test
	public void contactIsCalledOnTheNumberChosenFromItsSheet() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontakty");
		final ActivityItem form = FormsTest.openRow(list, ListsTest.position(list, 1));
		form.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Zadzwoń");
		final android.widget.ListView numbers = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The contact has two numbers; the loop finds the position of the mobile one, which
		// contains 600.
		assertEquals(2, numbers.getCount());
		int mobile = 0;
		while (!numbers.getItemAtPosition(mobile).toString().contains("600"))
			mobile++;
		ListsTest.choose(mobile);
		final Intent call = nextStarted(form);
		// The dial intent must use a tel: URI carrying the mobile number, with spaces ignored.
		assertTrue(call.getDataString(), call.getDataString().startsWith("tel:") && call.getDataString().replace(" ", "").contains("600100011"));
	}

	@Test
	public void contractorWithoutAFullAddressSaysSoForTheMap() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		// Opens record 1 of table 25 for viewing through a gonet link.
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "25/1?action=view");
		final ActivityItem form = FormsTest.shown(start(nextStarted(main)));
		// onExtrasClick returns true when the action is handled; here the action shows only a
		// toast, because the address is incomplete.
		assertTrue(form.onExtrasClick(110, -1)); // "Na mapie ..."
		assertEquals("Brak lub niekompletny adres!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	static org.json.JSONObject record(int table, int id) {
		// Holds the lock on the stub server's data while reading, so the lookup does not
		// interleave with other code synchronised on the same object.
		synchronized (StubServer.biezacy().dane) {
			return StubServer.biezacy().dane.tabele.get(table).rekord(id);
		}
	}

	static java.util.List<String> sorted(java.util.List<String> l) {
		// Sorts in place and returns the same list.
		java.util.Collections.sort(l);
		return l;
	}
}
