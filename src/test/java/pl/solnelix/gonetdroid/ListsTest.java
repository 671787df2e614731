/*
 * List-screen tests that log in through the screens and open a list from the main grid's tiles.
 * Each test then drives the list with the same callbacks the UI uses: search submit, onExtrasClick
 * menu ids, swipes and pull-to-refresh. They compare the rows shown or StubServer's tables.
 * Results arrive asynchronously, so most checks poll with waitFor instead of asserting at once.
 * Robolectric records started activities instead of running them, so each screen is taken from
 * nextStarted and started by hand, and its result is handed back with receiveResult. The static
 * helpers at the end are shared with other test classes.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.FilterItem;
import pl.solnelix.gonetdroid.entities.FilterItems;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.ui.ActivityCriteria;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.ActivityListAdapter;
import stubserver.StubServer;

/** List screens against the server replacement: opened from a tile, searched, filtered, sorted, paged and acted on. */
public class ListsTest extends ServerTest {

	@Test
	public void contractorsTileListsTheUnarchivedOnes() throws Exception {
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), "Klienci", "Kontrahenci");
		// Only unarchived contractors are listed, three of them, in the list's default order.
		assertEquals(Arrays.asList("ACME", "Bud-Mar", "Elektron"), rows(list));
	}

	@Test
	public void searchNarrowsTheList() throws Exception {
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), "Klienci", "Kontrahenci");
		// Submits the text as the search view would; the rows change once the server answers.
		list.onQueryTextSubmit("bud");
		waitFor("the searched rows", () -> rows(list).equals(Arrays.asList("Bud-Mar")));
	}

	@Test
	public void criteriaWithADictionaryValueFilterTheList() throws Exception {
		// A null category means the "Zadania" tile is tapped directly on the main grid.
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), null, "Zadania");
		assertEquals(Arrays.asList("Oferta na dostawę"), rows(list));
		// Menu id 26 opens the criteria screen; its intent is kept so the result can be delivered
		// against the same request.
		list.onExtrasClick(26, -1);
		final Intent toCriteria = nextStarted(list);
		final ActivityCriteria criteria = start(toCriteria);
		// Menu id 7 adds a condition, and the field is then picked by name in the dialog that
		// opens.
		criteria.onExtrasClick(7, -1);
		pickInList(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "Status");
		// When the next dialog's title contains "warunek", it asks for the kind of condition
		// first, and the first kind is chosen.
		if (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("warunek"))
			choose(0);
		// The dictionary's four values load asynchronously, so the dialog is polled until its list
		// holds all of them.
		waitFor("the dictionary's values", () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 4);
		choose(0); // "Nowe": the user's task is under way
		criteria.onOkClick();
		// The criteria result is passed back to the list by hand; the list reloads with the
		// condition and must end up with no rows.
		shadowOf(list).receiveResult(toCriteria, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
		waitFor("the filtered rows", () -> rows(list).isEmpty());
	}

	@Test
	public void criteriaWithSeveralValuesPickedFromATableFilterTheList() throws Exception {
		synchronized (StubServer.biezacy().dane) {
			// Before login, the "maildo" recipients are rewritten and a third record is added, so
			// the three correspondence rows point at contractors 1, 3 and 2.
			StubServer.biezacy().dane.tabela(27).rekord(1).put("maildo", new JSONArray("[1]"));
			StubServer.biezacy().dane.tabela(27).rekord(2).put("maildo", new JSONArray("[3]"));
			StubServer.biezacy().dane.tabela(27).dodaj(new JSONObject("{temat:'Oferta wysłana',maildo:[2],arc:false}"));
		}
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), "Komunikacja", "Korespondencja");
		assertEquals(3, rows(list).size());
		list.onExtrasClick(26, -1);
		final Intent toCriteria = nextStarted(list);
		final ActivityCriteria criteria = start(toCriteria);
		criteria.onExtrasClick(7, -1);
		pickInList(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "Do");
		// Choosing "równy" opens a list of records to pick values from, recorded as the next
		// started activity.
		choose(shownChoice("równy"));
		final Intent toChoose = nextStarted(criteria);
		final ActivityList chooser = start(toChoose);
		// Polls until the chooser shows all three contractors.
		waitFor("the choose list", () -> adapter(chooser) != null && adapter(chooser).getCount() == 3);
		final ListView rows = (ListView) chooser.findViewById(R.id.lsvList);
		for (int id : new int[] {1, 3}) {
			// Records 1 and 3 are tapped with their row view, position and id, as a real tap
			// passes them.
			rows.performItemClick(rows.getAdapter().getView(position(chooser, id), null, rows), position(chooser, id), id);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the list takes taps again after a second
		}
		chooser.onOkClick();
		shadowOf(criteria).receiveResult(toChoose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// The picked contractors appear in the criteria screen as their addresses joined by a
		// space.
		waitFor("the picked values", () -> findText(criteria.getWindow().getDecorView(), "piotr@acme.test info@elektron.test") != null);
		criteria.onOkClick();
		shadowOf(list).receiveResult(toCriteria, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
		// Only the rows addressed to contractors 1 and 3 remain; the added one, addressed to 2, is
		// filtered out.
		waitFor("the filtered rows", () -> rows(list).equals(Arrays.asList("Rozmowa o ofercie", "Zapytanie o serwis")));
	}

	@Test
	public void sortOrderChosenFromTheMenuReordersTheRows() throws Exception {
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), "Klienci", "Kontrahenci");
		// Menu id 30 opens the sort menu, and the descending short-name order is found by its
		// caption, not by its position.
		list.onExtrasClick(30, -1);
		final ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int descending = -1;
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals("Skrót nazwy malejąco"))
				descending = i;
		choose(descending);
		// Descending by short name puts Elektron, Bud-Mar and ACME in that order.
		waitFor("the reordered rows", () -> rows(list).equals(Arrays.asList("Elektron", "Bud-Mar", "ACME")));
	}

	@Test
	public void groupingByTheManagerAddsAHeaderPerManager() throws Exception {
		final ActivityList list = openFromTiles(loggedIn(), "Klienci", "Kontrahenci");
		// Menu id 20 opens the grouping choice.
		list.onExtrasClick(20, -1);
		choose(shownChoice("Opiekun"));
		// The adapter's count includes header rows, so two more than the real count means two
		// manager headers over three contractors.
		waitFor("the groups", () -> adapter(list).getCount() == adapter(list).getRealCount() + 2);
		assertEquals(3, adapter(list).getRealCount());
	}

	@Test
	public void otherLayoutShowsTheFullNames() throws Exception {
		final ActivityList list = openFromTiles(loggedIn(), "Klienci", "Kontrahenci");
		// Menu id 28 opens the layout choice; "Tylko nazwa" makes text0 show the full name instead
		// of the short one.
		list.onExtrasClick(28, -1);
		choose(shownChoice("Tylko nazwa"));
		waitFor("the full names", () -> rows(list).equals(Arrays.asList("ACME Sp. z o.o.", "Bud-Mar Marek Zieliński", "Elektron S.A.")));
	}

	@Test
	public void summaryChosenFromTheMenuTotalsTheList() throws Exception {
		final ActivityList list = openFromTiles(loggedIn(), "Sprzedaż", "Zamówienia i oferty");
		// Menu id 22 opens the summary choice; the caption and the total are read from the footer
		// text views.
		list.onExtrasClick(22, -1);
		choose(shownChoice("Wartość"));
		final TextView caption = (TextView) list.findViewById(R.id.txvTotal0), total = (TextView) list.findViewById(R.id.txvTotal1);
		waitFor("the total", () -> "Razem netto".contentEquals(caption.getText()));
		// The total is formatted for display, so everything except digits, commas and dots is
		// stripped, and a comma becomes the decimal point. For example, "32 000,00 zł" becomes
		// "32000.00".
		assertEquals(32000, Double.parseDouble(total.getText().toString().replaceAll("[^0-9,.]", "").replace(",", ".")), 0.001);
	}

	@Test
	public void swipingPagesThroughTheList() throws Exception {
		// Sets a page size of two records in the default preferences before the list opens and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_lists_default_rec_count", "2").commit();
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), "Klienci", "Kontrahenci");
		assertEquals(Arrays.asList("ACME", "Bud-Mar"), rows(list));
		// A right-to-left swipe loads the next page, holding the one remaining record; a
		// left-to-right swipe reloads the first two.
		list.onSlideRightToLeft(0);
		waitFor("the next page", () -> rows(list).equals(Arrays.asList("Elektron")));
		list.onSlideLeftToRight(0);
		waitFor("the first page", () -> rows(list).equals(Arrays.asList("ACME", "Bud-Mar")));
	}

	@Test
	public void longPressOffersTheRecordsActions() throws Exception {
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), "Klienci", "Kontrahenci");
		// Record 2's "Edytuj" must start the contractor form on that record, with an action of
		// type 1.
		longPressAndTap(list, 2, "Edytuj");
		final Intent edit = nextStarted(list);
		assertEquals(ActivityItem.getClass(25).getName(), edit.getComponent().getClassName());
		assertEquals(2, edit.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
		assertEquals(1, ((Action) edit.getParcelableExtra("pl.solnelix.gonetdroid.ACTION")).getActionType());
	}

	@Test
	public void selectedTaskIsFinishedByTheMultiAction() throws Exception {
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), null, "Zadania");
		// Three menu ids in turn; the last one raises the multi-action dialog. Only record 1 must
		// be affected, as the checks below show.
		list.onExtrasClick(18, -1);
		list.onExtrasClick(15, -1);
		list.onExtrasClick(33, -1);
		assertEquals("Zakończ zaznaczone", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0).toString());
		choose(0);
		// Status 2 marks record 1 finished, while record 2 keeps 0, so the action touched only the
		// selected task.
		waitFor("the task finished", () -> StubServer.biezacy().dane.tabele.get(46).rekord(1).optInt("status") == 2);
		assertEquals(0, StubServer.biezacy().dane.tabele.get(46).rekord(2).optInt("status"));
	}

	@Test
	public void orderCancelledFromTheListReadsCancelled() throws Exception {
		final ActivityList list = openFromTiles(loggedIn(), "Sprzedaż", "Zamówienia i oferty");
		// Here the second argument is the record the action runs on, 2; calls that act on no
		// record pass -1.
		list.onExtrasClick(302, 2); // "Zmień status"
		choose(1); // "Anuluj"
		// The cancelled order holds status 2 in table 52, and its form must show it as
		// "Anulowane".
		waitFor("the order cancelled", () -> StubServer.biezacy().dane.tabele.get(52).rekord(2).optInt("status") == 2);
		final ActivityItem order = FormsTest.openRow(list, position(list, 2));
		waitFor("its status", () -> "Anulowane".equals(order.getDisplayValue("status")));
	}

	@Test
	public void orderSentByEmailFromTheListGoesToItsAddress() throws Exception {
		final ActivityList list = openFromTiles(loggedIn(), "Sprzedaż", "Zamówienia i oferty");
		list.onExtrasClick(304, 1); // "Wyślij przez e-mail"
		// Picks the printout at position 2, after which the mail form is recorded as the next
		// started activity.
		FormsTest.pick(list, 2); // the printout "Oferta / zamówienie"
		final ActivityItem mail = FormsTest.shown(start(nextStarted(list)));
		// The recipient comes from record 1's address.
		assertEquals("piotr@acme.test", mail.getDisplayValue("maildo"));
	}

	@Test
	public void projectContactIsCalledAtItsNumbers() throws Exception {
		final ActivityMain main = loggedIn();
		// The project contacts list of table 11 is opened through a gonet URL instead of a tile.
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "11?action=list");
		final ActivityList list = start(nextStarted(main));
		waitFor("the project's contacts", () -> adapter(list) != null && !adapter(list).isEmpty());
		// Record 1's call action must offer its numbers, each shown with its kind.
		list.onExtrasClick(303, 1); // "Zadzwoń ..."
		waitFor("the numbers to choose", () -> shownChoice("600100011 Komórka") >= 0);
	}

	@Test
	public void pullToRefreshShowsANewRecord() throws Exception {
		final ActivityList list = openFromTiles(StartTest.login("jan", "haslo123"), "Klienci", "Kontrahenci");
		// The record is added after the list has loaded, so only a refresh can show it.
		synchronized (StubServer.biezacy().dane) {
			StubServer.biezacy().dane.tabele.get(25).dodaj(new JSONObject().put("skrotnazwy", "Delta").put("arc", false));
		}
		final SwipeRefreshLayout pull = (SwipeRefreshLayout) list.findViewById(R.id.srlList);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
		waitFor("the new row", () -> rows(list).contains("Delta"));
	}

	/** Long-presses the record's row and taps the action on the card that opens. */
	public static void longPressAndTap(ActivityList list, int id, String action) {
		final ListView view = (ListView) list.findViewById(R.id.lsvList);
		final int row = position(list, id);
		// The dialog shown before the press is kept so the new action card can be told apart from
		// it.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A long press is ignored while the list reloads.
		waitFor("the action card", () -> view.getOnItemLongClickListener().onItemLongClick(view, adapter(list).getView(row, null, view), row, id)
				&& ShadowAlertDialog.getLatestAlertDialog() != before);
		// The action is found on the card by its text and tapped, then the main looper runs what
		// the tap posted.
		tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of a list dialog that shows the text. */
	public static void pickInList(ListView items, String text) {
		for (int i = 0; i < items.getCount(); i++)
			if (text.equals(items.getItemAtPosition(i).toString())) {
				// No view is passed, and the position doubles as the id.
				items.performItemClick(null, i, i);
				// Idling runs what the click posted, such as opening the next dialog, before the
				// caller goes on.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + text + " to pick");
	}

	/** The position of the text in the shown choice dialog, -1 when it has none. */
	public static int shownChoice(String text) {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns -1 while no dialog is showing or it has no list yet, so waitFor can poll this
		// during loading.
		for (int i = 0; d != null && d.isShowing() && d.getListView() != null && i < d.getListView().getCount(); i++)
			if (text.equals(d.getListView().getItemAtPosition(i).toString()))
				return i;
		return -1;
	}

	/** Chooses the item of the shown choice dialog. */
	public static void choose(int position) {
		// Idles before clicking so pending work such as showing the dialog has run, and after so
		// the choice's effects run before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void filtersSendTheirActiveConditionsAndSurviveTheTripToTheCriteriaScreen() throws Exception {
		// Three values: an inactive search on the short name, an inactive manager filter with id
		// 2, and an active "arc" equal to false.
		final FilterValues filters = new FilterValues(new JSONArray(
				"[{fieldKey:skrotnazwy,condition:8,values:[''],search:skrotnazwy,active:false},"
				+ "{fieldKey:idmanagera,condition:1,values:[2],active:false},{fieldKey:arc,condition:1,values:[false],active:true}]"));
		// Only active values are sent, and without their search and active keys.
		assertEquals("[{\"fieldKey\":\"arc\",\"condition\":1,\"values\":[false]}]", filters.getCondition().toString());
		filters.getSearchFilterValue().setActive(true);
		filters.getSearchFilterValue().setValue("BUD", 1);
		// Once activated, the search value with its new text "BUD" comes first in the sent
		// conditions.
		assertEquals("{\"fieldKey\":\"skrotnazwy\",\"condition\":8,\"values\":[\"BUD\"]}", filters.getCondition().get(0).toString());
		// An id whose dictionary text is not known yet is looked up before the criteria screen opens.
		final FilterItems items = new FilterItems();
		// The manager field is tied to the DBOPR dictionary with no text known for id 2, so that
		// id must be looked up.
		items.getItems().put("idmanagera", new FilterItem("idmanagera", 2, "Opiekun", "DBOPR", -1, false, ""));
		assertEquals("[{\"dictionary\":\"DBOPR\",\"id\":2}]", filters.getUnresolvedValues(items).toString());
		// moveActiveToTop puts the active search and "arc" first, leaving idmanagera at index 2
		// for the check after the round trip.
		final Intent toCriteria = new Intent().putExtra("f", filters.moveActiveToTop());
		// The intent goes through a Parcel and back, as between screens, so the filters' write and
		// read code is checked both ways.
		final Parcel parcel = Parcel.obtain();
		toCriteria.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final FilterValues back = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("f");
		assertEquals(filters.getCondition().toString(), back.getCondition().toString());
		assertEquals("idmanagera", back.getItems().get(2).getFieldKey());
		try {
			// Condition 99 is not one the app knows, so the constructor must throw JSONException.
			new FilterValues(new JSONArray("[{fieldKey:arc,condition:99,values:[false]}]"));
			throw new AssertionError("a condition the app does not know was taken");
		} catch (JSONException expected) {
		}
	}

	/** The main screen after jan's login through the screens. */
	public static ActivityMain loggedIn() throws Exception {
		return StartTest.login("jan", "haslo123");
	}

	/** Taps a category tile, then a tile in it, and starts the list as Android would. */
	public static ActivityList openFromTiles(ActivityMain main, String category, String tile) throws Exception {
		// The tiles come from the loaded parameters, so the grid is searched only after
		// ParamsCache reports them loaded.
		waitFor("the parameters", ParamsCache::getLoaded);
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		if (category != null)
			tiles.performItemClick(null, tileOf(tiles, category), 0);
		tiles.performItemClick(null, tileOf(tiles, tile), 0);
		// Starts the list from the intent the main screen recorded, then waits for the first rows.
		final ActivityList list = start(nextStarted(main));
		waitFor("the list's rows", () -> adapter(list) != null && !adapter(list).isEmpty());
		return list;
	}

	public static int tileOf(GridView tiles, String caption) {
		// Tiles are matched by caption, so changes in their order don't break the tests.
		for (int i = 0; i < tiles.getCount(); i++)
			if (caption.equals(((Action) tiles.getItemAtPosition(i)).getCaption()))
				return i;
		throw new AssertionError("no tile " + caption);
	}

	public static ActivityListAdapter adapter(ActivityList list) {
		final ListView rows = (ListView) list.findViewById(R.id.lsvList);
		// A ListView with header views wraps its adapter in a HeaderViewListAdapter, so the app's
		// adapter is unwrapped from it.
		return (ActivityListAdapter) (rows.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter() : rows.getAdapter());
	}

	/** The position of the record's row. */
	public static int position(ActivityList list, int id) {
		// Row positions differ from record ids once a list is sorted or grouped, so the row is
		// found by the adapter's item id.
		for (int i = 0; i < adapter(list).getCount(); i++)
			if (adapter(list).getItemId(i) == id)
				return i;
		throw new AssertionError("no row of record " + id);
	}

	/** The main text (text0) of every row the list shows. */
	public static List<String> rows(ActivityList list) {
		final ListView view = (ListView) list.findViewById(R.id.lsvList);
		final ActivityListAdapter a = adapter(list);
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// A fresh view is built for each position, and rows without a text0 view add nothing.
			final TextView t = (TextView) a.getView(i, null, view).findViewById(R.id.text0);
			if (t != null)
				texts.add(t.getText().toString());
		}
		return texts;
	}
}
