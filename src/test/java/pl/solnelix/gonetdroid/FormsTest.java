/*
 * Drives ActivityItem record forms and ActivityList lists under Robolectric against StubServer,
 * whose state holds the tables by number, the record locks, and a handler per request method. A
 * typical path opens a list from the main tiles, opens a row with openRow, and waits for the pages
 * with shown. It then sets fields with set or doSetValue, presses OK, confirms with answer, waits
 * for the form to finish, and reads the stored record back from StubServer. Screens started for a
 * result are started by hand, and their result is passed back with receiveResult. record() wraps
 * server handlers so a test can check which requests were sent.
 */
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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.views.DBEditTextDialog;
import stubserver.Dane.Tabela;
import stubserver.StubServer;

/** Record forms against the server replacement: opened, filled, validated, saved and closed. */
public class FormsTest extends ServerTest {

	@Test
	public void contactFormShowsTheServersPagesInItsPager() throws Exception {
		// The contacts list is reached through the "Klienci" tile and then "Kontakty".
		final ActivityList list = ListsTest.openFromTiles(StartTest.login("jan", "haslo123"), "Klienci", "Kontakty");
		final ActivityItem form = openRow(list, 0);
		final ViewPager pager = (ViewPager) form.findViewById(R.id.pager);
		// The three pages are matched by three action bar tabs; their titles are upper-cased so
		// the check does not depend on case.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("OGÓLNE", form.getActionBar().getTabAt(0).getText().toString().toUpperCase());
		assertEquals("DOSTĘP", form.getActionBar().getTabAt(1).getText().toString().toUpperCase());
		assertEquals("ADRES", form.getActionBar().getTabAt(2).getText().toString().toUpperCase());
		// Checks both the controller's stored value and the text actually shown in the pager.
		assertEquals("Piotr Malinowski", form.itemController.getValue("kontakt").asString());
		assertTrue(findText(pager, "Piotr Malinowski") != null);
	}

	@Test
	public void everyRecordFormOpensWithThePagesOfItsDefinition() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		final List<String> failed = new ArrayList<String>();
		// Each table number is opened in view mode for record 1 through the app's own URI
		// handling.
		for (int table : new int[] {1, 4, 11, 13, 21, 22, 24, 25, 27, 31, 41, 42, 45, 46, 48, 52, 57, 58, 60, 61, 63, 64, 65, 86, 94, 110}) {
			GoNetURL.Parse(main, GoNetURL.C_GONET_URI + table + "/1?action=view");
			Intent opened = nextStarted(main);
			// Intents with no component are skipped until an activity intent comes.
			while (opened.getComponent() == null) // a permission the form before asked for
				opened = nextStarted(main);
			final ActivityItem form = start(opened);
			// ActivityItem.getClass maps the table number to the form class that must open.
			assertEquals(ActivityItem.getClass(table), form.getClass());
			// Failures are collected rather than thrown, so one run reports every table that
			// fails.
			try {
				shown(form);
				assertFalse(form.isFinishing());
			} catch (AssertionError e) {
				failed.add(table + " " + form.getClass().getSimpleName() + ": " + e.getMessage());
			}
			// The form is finished before the next table, so each URI is opened from the main
			// screen again.
			form.finish();
		}
		assertTrue(failed.toString(), failed.isEmpty());
	}

	@Test
	public void noteWithoutSubjectIsNotSentAndWithOneIsSaved() throws Exception {
		// Handlers are wrapped before login so that every later validateItem and insertItem
		// request is counted.
		final List<String> sent = record("validateItem", "insertItem");
		final ActivityMain main = StartTest.login("jan", "haslo123");
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		// The tile is clicked by its position, found through its caption.
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Dodaj notatkę"), 0);
		final ActivityItem form = shown(start(nextStarted(main)));
		set(form, "tresc", "Zadzwonić jutro");
		// With only the content filled, OK must not reach the server: the list stays empty after
		// idling.
		form.onOkClick();
		idle();
		assertTrue(sent.isEmpty());
		// Typed as a user types it: a free-text field keeps the case it is typed in.
		final DBEditTextDialog temat = (DBEditTextDialog) form.itemController.getDbControls().get("temat");
		// The field's text dialog is opened, filled and committed with IME DONE, the way a user
		// would enter it, rather than through set().
		form.doChooseValue(temat);
		temat.setText("Telefon do Zielonej Doliny");
		temat.onEditorAction(EditorInfo.IME_ACTION_DONE);
		form.onOkClick();
		// Confirms the save question.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", form::isFinishing);
		assertTrue(sent.contains("insertItem"));
		boolean found = false;
		// Table 31 holds the notes; the flag is set if any record has the typed subject.
		for (JSONObject r : StubServer.biezacy().dane.tabele.get(31).rekordy)
			found |= "Telefon do Zielonej Doliny".equals(r.optString("temat"));
		assertTrue(found);
	}

	@Test
	public void editedContractorIsValidatedSavedAndUnlocked() throws Exception {
		final List<String> sent = record("validateItem", "updateItem");
		final ActivityList list = ListsTest.openFromTiles(StartTest.login("jan", "haslo123"), "Klienci", "Kontrahenci");
		// Position 1 of the list is expected to be record 2, whose NIP is checked at the end.
		final ActivityItem form = openRow(list, 1);
		form.onEditClick();
		final ActivityItem edit = shown(start(nextStarted(form)));
		// Opening the edit form takes a lock on the server, which the save must release.
		assertFalse(StubServer.biezacy().dane.blokady.isEmpty());
		set(edit, "nip", "521-000-00-02");
		edit.onOkClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", edit::isFinishing);
		// The exact order shows that validation is sent before the update.
		assertEquals("[validateItem, updateItem]", sent.toString());
		assertTrue(StubServer.biezacy().dane.blokady.isEmpty());
		assertEquals("521-000-00-02", StubServer.biezacy().dane.tabele.get(25).rekord(2).optString("nip"));
	}

	@Test
	public void orderLineDeletedOnTheFormLowersTheOrdersValue() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(StartTest.login("jan", "haslo123"), "Sprzedaż", "Zamówienia i oferty");
		// ListsTest.position gives the row position of the record with that id, here order 1.
		final ActivityItem form = openRow(list, ListsTest.position(list, 1));
		form.onEditClick();
		final ActivityItem edit = shown(start(nextStarted(form)));
		final DataSet lines = edit.getDetailItem("zamdetail").getDataSet();
		assertEquals(2, lines.count());
		// The line that is not the servers' (22800 after its discount) goes.
		final int other = lines.getValue(0, "nazwa").asString().equals("Serwer R10") ? 1 : 0;
		// Deletes the chosen line by its id.
		edit.onExtrasDetailClick("zamdetail", ActivityItem.MENU_DETAIL_DELETE, lines.getValue(other, "id").asInteger());
		edit.onOkClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", edit::isFinishing);
		// Order 1 keeps only the server's line, so its value becomes 22800.
		assertEquals(22800, StubServer.biezacy().dane.tabele.get(52).rekord(1).optDouble("wartosc"), 0.001);
	}

	@Test
	public void contractorsStoredTextShowsAsWrittenWithItsLinkWhole() throws Exception {
		// The text mixes an ampersand, HTML tags, an entity and a URL whose query holds "&". It is
		// written into contractor 1 before the list opens, so the form loads it.
		final String text = "Kowalski & Syn <b>Serwis</b> &lt; http://firma.pl/?a=1&b=2";
		StubServer.biezacy().dane.tabele.get(25).rekord(1).put("pelnanazwa", text);
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontrahenci");
		final android.widget.EditText name = (android.widget.EditText) openRow(list, ListsTest.position(list, 1)).itemController.getDbControls().get("pelnanazwa");
		waitFor("the stored name", () -> name.getText().toString().startsWith("Kowalski"));
		// The field shows the text literally, with the tags and entity not interpreted.
		assertEquals(text, name.getText().toString());
		// A single link is expected, and it must span the whole URL, including "&b=2".
		final android.text.style.URLSpan[] links = name.getText().getSpans(0, name.length(), android.text.style.URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("http://firma.pl/?a=1&b=2", links[0].getURL());
	}

	@Test
	public void duplicateNipRefusedAtTheServersQuestionMarksTheField() throws Exception {
		// Only updateItem is counted; the refused save must not send it.
		final List<String> sent = record("updateItem");
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontrahenci");
		final ActivityItem form = openRow(list, ListsTest.position(list, 2));
		form.onEditClick();
		final ActivityItem edit = shown(start(nextStarted(form)));
		set(edit, "nip", "525-000-00-01");
		edit.onOkClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Waits until the server's question about the NIP is up, past any progress dialog.
		ConfigImportTest.shownDialog(); // the server's question
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The field's error line shows under it (the app marks a refused field with a blank message).
		final View box = (View) ((View) edit.itemController.getDbControls().get("nip")).getParent();
		// The error line is looked for among the views in the field's parent box.
		waitFor("the field marked", () -> findText(box, " ") != null);
		assertFalse(edit.isFinishing());
		// Answering no keeps the form open and sends no update.
		assertTrue(sent.isEmpty());
	}

	@Test
	public void contractorsSheetOpensItsContactsListFilteredByIt() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontrahenci");
		final ActivityItem form = openRow(list, ListsTest.position(list, 1));
		// MENU_SHEET with -1 opens the record's sheet dialog, whose entries are tapped by caption.
		form.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Osoby kontaktowe");
		final ActivityList contacts = start(nextStarted(form));
		// Exactly these two contacts, in this order, belong to contractor 1.
		waitFor("the contractor's contacts", () -> ListsTest.adapter(contacts) != null
				&& ListsTest.rows(contacts).equals(java.util.Arrays.asList("Piotr Malinowski", "Katarzyna Lis")));
	}

	@Test
	public void ordersOfAContractorAreOfferedOnlyWithTheOrdersModule() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontrahenci");
		final ActivityItem without = openRow(list, ListsTest.position(list, 1));
		without.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		// Without the licence bit, the sheet offers no orders entry. The next line sets the
		// session licence to 1 << 14, which is 16384, and the second attempt then finds the entry.
		assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Zamówienia / oferty") == null);
		((GoNetDroidApplication) list.getApplication()).getSession().setLicence(1 << 14);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the list takes a tap a second after the last
		// Contractor 1 is opened again from the same list, now under the new licence.
		final ActivityItem with = openRow(list, ListsTest.position(list, 1));
		with.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Zamówienia / oferty");
		final ActivityList orders = start(nextStarted(with));
		// Contractor 1 has exactly one order.
		waitFor("the contractor's orders", () -> ListsTest.adapter(orders) != null && ListsTest.rows(orders).equals(java.util.Arrays.asList("ZAM/1/2026")));
	}

	@Test
	public void editLeftWithBackReleasesItsLock() throws Exception {
		// updateItem is recorded too, so the test can show that leaving with back sends only the
		// unlock.
		final List<String> sent = record("unlockItem", "updateItem");
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontrahenci");
		// Long-presses record 1 and picks "Edytuj" from its menu.
		ListsTest.longPressAndTap(list, 1, "Edytuj");
		final ActivityItem edit = shown(start(nextStarted(list)));
		assertEquals(1, StubServer.biezacy().dane.blokady.size());
		edit.onBackPressed();
		// Back must release the server lock before the form ends.
		waitFor("the lock released", () -> StubServer.biezacy().dane.blokady.isEmpty());
		assertTrue(edit.isFinishing());
		assertEquals("[unlockItem]", sent.toString());
	}

	@Test
	public void noteDeletedFromItsSheetLeavesTheList() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), null, "Notatki");
		final ActivityItem form = openRow(list, 0);
		form.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Usuń");
		answer(DialogInterface.BUTTON_POSITIVE);
		// A deleted note stays in table 31, flagged usuniety.
		waitFor("the note deleted", () -> StubServer.biezacy().dane.tabele.get(31).rekord(1).optBoolean("usuniety"));
		waitFor("the form closed", form::isFinishing);
	}

	@Test
	public void archivedContractorLeavesTheList() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontrahenci");
		final ActivityItem form = openRow(list, ListsTest.position(list, 3));
		form.onExtrasClick(ActivityItem.MENU_SHEET, -1);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Do archiwum");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Archiving sets the arc flag on contractor 3 rather than removing it.
		waitFor("the record archived", () -> StubServer.biezacy().dane.tabele.get(25).rekord(3).optBoolean("arc"));
		waitFor("the form closed", form::isFinishing);
	}

	@Test
	public void recordInfoShowsTheRecordsHistory() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), null, "Notatki");
		final ActivityItem form = openRow(list, 0);
		// MENU_RECORD_INFO with -1 opens the history dialog, recognised by its "Informacja"
		// caption.
		form.onExtrasClick(ActivityItem.MENU_RECORD_INFO, -1);
		waitFor("the record's history", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Informacja") != null);
	}

	@Test
	public void copiedContractorIsSavedAsANewRecord() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontrahenci");
		// Copying record 3 opens a new form prefilled from that contractor.
		ListsTest.longPressAndTap(list, 3, "Kopiuj");
		final ActivityItem copy = shown(start(nextStarted(list)));
		// The short name comes over from the original.
		assertEquals("Elektron", copy.itemController.getValue("skrotnazwy").asString());
		set(copy, "skrotnazwy", "Elektron 2");
		set(copy, "nip", "");
		// The copy is saved with a new short name and an empty NIP.
		copy.onOkClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", copy::isFinishing);
		final Tabela kontrahenci = StubServer.biezacy().dane.tabele.get(25);
		// The newest record in table 25 is the copy; the city shows that the other fields came
		// over.
		final JSONObject added = kontrahenci.rekordy.get(kontrahenci.rekordy.size() - 1);
		assertEquals("Elektron 2", added.optString("skrotnazwy"));
		assertEquals("Poznań", added.optString("miasto"));
	}

	@Test
	public void contractorPickedFromItsChooseListFillsTheContactsField() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		// The parameters must be loaded before the new form opens.
		waitFor("the parameters", ParamsCache::getLoaded);
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Klienci"), 0);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Dodaj kontakt"), 0);
		final ActivityItem form = shown(start(nextStarted(main)));
		// Choosing the contractor starts the choose list as a new activity.
		form.doChooseValue(form.itemController.getDbControls().get("idkontrahenta"));
		final Intent toChoose = nextStarted(form);
		final ActivityList chooser = start(toChoose);
		waitFor("the choose list", () -> ListsTest.adapter(chooser) != null && !ListsTest.adapter(chooser).isEmpty());
		final ListView rows = (ListView) chooser.findViewById(R.id.lsvList);
		// Row position of contractor 2, tapped with 2 as its row id.
		final int budMar = ListsTest.position(chooser, 2);
		rows.performItemClick(rows.getAdapter().getView(budMar, null, rows), budMar, 2);
		assertTrue(chooser.isFinishing());
		// Robolectric does not pass results between activities, so the chooser's result is handed
		// to the form by hand.
		shadowOf(form).receiveResult(toChoose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// Both the id 2 and the contractor's shown name "Bud-Mar" must reach the form.
		waitFor("the field filled", () -> form.itemController.getValue("idkontrahenta").asInteger() == 2
				&& findText(form.findViewById(R.id.pager), "Bud-Mar") != null);
	}

	@Test
	public void priorityPickedFromItsDictionaryIsSavedWithTheNewTask() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		waitFor("the parameters", ParamsCache::getLoaded);
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Dodaj zadanie"), 0);
		final ActivityItem form = shown(start(nextStarted(main)));
		// Choosing the priority opens a dictionary dialog, not an activity.
		form.doChooseValue(form.itemController.getDbControls().get("priorytet"));
		waitFor("the dictionary", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wysoki") != null);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wysoki");
		idle();
		// "Wysoki" is stored as priority 2.
		assertEquals(2, form.itemController.getValue("priorytet").asInteger());
		set(form, "info", "Przegląd u klienta");
		// Contractor and assignee are both set to id 1 so the new task can be saved.
		form.doSetValue(form.itemController.getDbControls().get("idkontrahenta"), Value.getValue(1, 2));
		form.doSetValue(form.itemController.getDbControls().get("idzleceniobiorcy"), Value.getValue(1, 2));
		form.onOkClick(); // progress (ukonczono) left as the new form gives it
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", form::isFinishing);
		final Tabela zadania = StubServer.biezacy().dane.tabele.get(46);
		// The newest task in table 46 holds the chosen priority.
		assertEquals(2, zadania.rekordy.get(zadania.rekordy.size() - 1).optInt("priorytet"));
	}

	@Test
	public void taskPostponedOnItsFormIsSavedPostponed() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		// Opens task 1 straight into edit mode through the app's URI.
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "46/1?action=edit");
		final ActivityItem edit = shown(start(nextStarted(main)));
		edit.onExtrasClick(304, -1); // "Odłóż / reaktywuj"
		// Confirms the postponement, then the save.
		answer(DialogInterface.BUTTON_POSITIVE);
		edit.onOkClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", edit::isFinishing);
		// A postponed task is saved with status 3.
		assertEquals(3, StubServer.biezacy().dane.tabele.get(46).rekord(1).optInt("status"));
	}

	@Test
	public void orderLinesQuantityAndDiscountRecalculateItsValue() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Sprzedaż", "Zamówienia i oferty");
		ListsTest.longPressAndTap(list, 1, "Edytuj");
		final ActivityItem order = shown(start(nextStarted(list)));
		final DataSet lines = order.getDetailItem("zamdetail").getDataSet();
		// Index of the "Serwer R10" line, which is either 0 or 1.
		final int serwer = lines.getValue(0, "nazwa").asString().equals("Serwer R10") ? 0 : 1;
		order.onExtrasDetailClick("zamdetail", ActivityItem.MENU_DETAIL_EDIT, lines.getValue(serwer, "id").asInteger());
		final ActivityItem line = shown(start(nextStarted(order)));
		// With quantity 3 the value is 34200, that is 3 × 11400 at the line's current discount.
		line.doSetValue(line.itemController.getDbControls().get("ilosc"), Value.getValue(3.0, 4));
		assertEquals(34200, line.itemController.getValue("wartoscporabaciewaldok").asDouble(), 0.001);
		// The app keeps a discount as a negative percentage (a positive one is a surcharge, shown red).
		line.doSetValue(line.itemController.getDbControls().get("rabatproc"), Value.getValue(-10.0, 4));
		// At −10% the price is 10800, that is 12000 less 10%, and the value is 3 × 10800 = 32400.
		assertEquals(10800, line.itemController.getValue("cenaporabaciewaldok").asDouble(), 0.001);
		assertEquals(32400, line.itemController.getValue("wartoscporabaciewaldok").asDouble(), 0.001);
	}

	@Test
	public void newOrderWithTwoLinesIsSavedAndReadBackWithItsValue() throws Exception {
		// jan holds every right of the app but selling below the purchase price
		final StringBuilder rights = new StringBuilder();
		// Each public field of Const.Rights is a String[] whose first element is the right's code.
		// Every code except the one for selling below the purchase price is comma-joined into
		// jan's rights, and this must happen before login so the session gets them.
		for (java.lang.reflect.Field right : Const.Rights.class.getFields())
			if (right.get(null) != Const.Rights.UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_CENY_ZAKUPU)
				rights.append(((String[]) right.get(null))[0]).append(',');
		StubServer.biezacy().dane.uzytkownikPoLoginie("jan").put("rights", rights);
		final ActivityMain main = ListsTest.loggedIn();
		waitFor("the parameters", ParamsCache::getLoaded);
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Sprzedaż"), 0);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Nowe zamówienie"), 0);
		// The new order is taken from the "Sprzedaż" group, with contractor 1 set.
		final ActivityItem order = forContractor1(shown(start(nextStarted(main))));
		addLine(order, 1, line -> {
			// 2 × 12000.00 sold against 2 × 9500.00 bought
			assertEquals(5000, line.itemController.getValue("zysk").asDouble(), 0.001);
			// Margin is profit over purchase cost: 5000 × 100 / 19000 ≈ 26.32.
			assertEquals(5000 * 100 / 19000d, line.itemController.getValue("marza").asDouble(), 0.001);
			// at 30% off the price is below the purchase price, and jan may not sell so
			line.doSetValue(line.itemController.getDbControls().get("rabatproc"), Value.getValue(-30.0, 4));
			// At −30% the price is 12000 × 0.7 = 8400, below the 9500 purchase price, so OK must
			// be refused.
			line.onOkClick();
			final View price = (View) ((View) line.itemController.getDbControls().get("cenawaldok")).getParent();
			// The refusal is shown under the price field, whose parent box is searched.
			waitFor("the price refused", () -> findText(price, "Brak uprawnień do sprzedaży poniżej ceny zakupu!") != null);
			assertFalse(line.isFinishing());
			// The discount is put back to 0 so that OK in addLine can close the line.
			line.doSetValue(line.itemController.getDbControls().get("rabatproc"), Value.getValue(0.0, 4));
		});
		// Product 3 goes in unchanged; the read-back value expects its price to be 150.
		addLine(order, 3, line -> {});
		saveAsOrder(order);
		final Tabela orders = StubServer.biezacy().dane.tabele.get(52);
		// The newest order's id is used to reopen it in view mode and read it back.
		final int id = orders.rekordy.get(orders.rekordy.size() - 1).getInt("id");
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "52/" + id + "?action=view");
		final ActivityItem saved = shown(start(nextStarted(main)));
		assertEquals(2, saved.getDetailItem("zamdetail").getDataSet().count());
		// The value is 2 × 12000 + 2 × 150 = 24300.
		assertEquals(2 * 12000 + 2 * 150, saved.itemController.getValue("wartosc").asDouble(), 0.001);
	}

	@Test
	public void euroOrderWithAEuroLineIsSavedWithItsRate() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "52?action=add");
		final ActivityItem order = forContractor1(shown(start(nextStarted(main))));
		// Currency id 2 is set before the rate is chosen.
		order.doSetValue(order.itemController.getDbControls().get("idwaluty"), Value.getValue(2, 2));
		order.doChooseValue(order.itemController.getDbControls().get("idkursuwaluty"));
		pick(order, 1); // the EUR rate, 4.215
		// Waits until the chosen rate has reached the form.
		waitFor("the rate", () -> order.itemController.getValue("kursl").asDouble() == 4.215);
		// the line in EUR takes the order's rate
		addLine(order, 1, line -> line.doSetValue(line.itemController.getDbControls().get("idwaluty"), Value.getValue(2, 2)));
		saveAsOrder(order);
		final List<JSONObject> orders = StubServer.biezacy().dane.tabele.get(52).rekordy, lines = StubServer.biezacy().dane.tabele.get(51).rekordy;
		// Both the order and its line keep rate record 1.
		assertEquals(1, orders.get(orders.size() - 1).optInt("idkursuwaluty"));
		// the line at that rate, its price in PLN
		assertEquals(1, lines.get(lines.size() - 1).optInt("idkursuwaluty"));
		// The line's net price is stored in PLN: 12000 × 4.215 = 50580.
		assertEquals(12000 * 4.215, lines.get(lines.size() - 1).optDouble("cenanetto"), 0.001);
	}

	@Test
	public void productsAddedInBulkTwiceGetDistinctLineIds() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "52?action=add");
		final ActivityItem order = forContractor1(shown(start(nextStarted(main))));
		// Two separate bulk additions, each of every product offered.
		for (int batch = 1; batch <= 2; batch++) {
			// Count before the batch, so the wait below knows when new lines have come.
			final int before = order.getDetailItem("zamdetail").getDataSet().count();
			order.onExtrasDetailClick("zamdetail", 305, -1); // "Dodaj wiele pozycji ..."
			answer(DialogInterface.BUTTON_POSITIVE); // quantity 1
			final Intent toChoose = nextStarted(order);
			final ActivityList chooser = start(toChoose);
			waitFor("the choose list", () -> ListsTest.adapter(chooser) != null && !ListsTest.adapter(chooser).isEmpty());
			chooser.onExtrasClick(15, -1); // select all
			chooser.onOkClick();
			// The chooser's selection is handed to the order by hand.
			shadowOf(order).receiveResult(toChoose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
			// Waits until the batch's lines have joined the order.
			waitFor("the products added", () -> order.getDetailItem("zamdetail").getDataSet().count() > before);
		}
		final DataSet lines = order.getDetailItem("zamdetail").getDataSet();
		final java.util.Set<Integer> ids = new java.util.HashSet<Integer>();
		for (int i = 0; i < lines.count(); i++)
			ids.add(lines.getValue(i, "id").asInteger());
		// The id set is as large as the line count only if no id repeats across the two batches.
		assertEquals(lines.count(), ids.size());
	}

	/** The order form with contractor 1 (ACME) set, once its price group has come. */
	private static ActivityItem forContractor1(ActivityItem order) throws Exception {
		// Contractor 1's price group arrives later, so the wait below must pass before any line is
		// added.
		order.doSetValue(order.itemController.getDbControls().get("idkontrahenta"), Value.getValue(1, 2));
		waitFor("the contractor's price group", () -> "Hurt".equals(order.getDisplayValue("grupacenowa")));
		return order;
	}

	/** Adds a line of the product at that place of the products on sale to the order form, with quantity 2, set up as given. */
	private static void addLine(ActivityItem order, int product, Consumer<ActivityItem> setUp) throws Exception {
		// MENU_DETAIL_ADD with -1 starts a new line form for the order.
		order.onExtrasDetailClick("zamdetail", ActivityItem.MENU_DETAIL_ADD, -1);
		final Intent toLine = nextStarted(order);
		final ActivityItem line = shown(start(toLine));
		line.doChooseValue(line.itemController.getDbControls().get("idtowaru"));
		// The product is chosen by its record id in the choose list.
		pick(line, product);
		// The price is filled once the product has loaded; quantity is set only after that.
		waitFor("the product's price", () -> line.itemController.getValue("cenawaldok").asDouble() > 0);
		line.doSetValue(line.itemController.getDbControls().get("ilosc"), Value.getValue(2.0, 4));
		// The test's own setup runs before OK and may change values or check refusals.
		setUp.accept(line);
		line.onOkClick();
		// Waits until the line has closed, then hands its result to the order as Android would.
		waitFor("the line to close", line::isFinishing);
		shadowOf(order).receiveResult(toLine, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
	}

	/** Saves the order form as an order ("Zapisz jako": zamówienie) and waits for it to close. */
	private static void saveAsOrder(ActivityItem order) {
		order.onOkClick();
		// OK first asks which kind to save as; the choice is made before the confirmation is
		// answered.
		ListsTest.choose(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the order to close", order::isFinishing);
	}

	@Test
	public void reservationShowsItsLines() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Inne", "Rezerwacje");
		final ActivityItem form = openRow(list, ListsTest.position(list, 1));
		assertEquals(2, form.getDetailItem("zasobyrezerwacjedetail").getDataSet().count());
	}

	/** Taps the list's row at the position and starts the form it opens. */
	public static ActivityItem openRow(ActivityList list, int position) throws Exception {
		// The row id passed is the adapter's item id at that position.
		final ListView rows = (ListView) list.findViewById(R.id.lsvList);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getAdapter().getItemId(position));
		final ActivityItem form = start(nextStarted(list));
		return shown(form);
	}

	/** Starts the choose list the screen opened, taps the record's row and hands the choice back, as Android does. */
	public static void pick(Activity from, int id) throws Exception {
		// Takes the choose list the screen has just started and starts it.
		final Intent toChoose = nextStarted(from);
		final ActivityList chooser = start(toChoose);
		waitFor("the choose list", () -> ListsTest.adapter(chooser) != null && !ListsTest.adapter(chooser).isEmpty());
		final ListView rows = (ListView) chooser.findViewById(R.id.lsvList);
		// The id is the record's id; it is mapped to its row position and also passed as the row
		// id.
		final int at = ListsTest.position(chooser, id);
		rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, id);
		// The chooser's result is delivered to the calling screen by hand.
		shadowOf(from).receiveResult(toChoose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Waits for the form's pages to be filled from the form definition. */
	public static ActivityItem shown(ActivityItem form) {
		final ViewPager pager = (ViewPager) form.findViewById(R.id.pager);
		// Pages count as filled once the pager has an adapter and the controller holds controls.
		waitFor("the form's pages", () -> pager.getAdapter() != null && !form.itemController.getDbControls().isEmpty());
		return form;
	}

	/** Sets a field's value as its control does when the user commits an entry. */
	public static void set(ActivityItem form, String key, String text) {
		// Goes straight through doSetValue, without opening the field's own editor.
		form.doSetValue(form.itemController.getDbControls().get(key), Value.getValue(text, 1));
	}

	/** Answers the shown question with the button. */
	public static void answer(int button) {
		// Idles first so a dialog posted by the previous step is showing; idles again after the
		// click so the work it starts can run.
		idle();
		final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question != null && question.isShowing());
		question.getButton(button).performClick();
		idle();
	}

	/**
	 * Runs the tasks queued on Robolectric's main looper.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records the names of the given methods as the server receives them. */
	public static List<String> record(String... methods) throws Exception {
		// Synchronized, because the wrapped handlers add to the list while the server runs them
		// and the test reads it.
		final List<String> sent = java.util.Collections.synchronizedList(new ArrayList<String>());
		for (final String name : methods) {
			// The current handler is captured before it is replaced, and the wrapper passes each
			// request on to it. Calling record twice for one name wraps it twice, and the name is
			// then counted twice.
			final StubServer.Metoda method = StubServer.biezacy().metody.get(name);
			StubServer.biezacy().metody.put(name, w -> {
				sent.add(name);
				return method.wykonaj(w);
			});
		}
		return sent;
	}
}
