/*
 * Runs the user tools from the forms and lists where a user starts them, and checks each kind of
 * reply: a form that changes a record, a toast after a bulk operation, a list of follow-up
 * actions, a shared file, an HTML page in the web view, and a dialog. Forms are opened with
 * PrintOutsTest.formOf, and device storage is prepared before each test. The static helpers at the
 * end walk view trees depth-first to find a DBControl by key, a tagged clickable view, or all
 * texts. record reads a row straight from the stub server to confirm what a tool changed.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivityWebView;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.ui.system.ActivityUserItem;
import stubserver.StubServer;

/** User actions (tools) of the server's data, each run from the screen a user starts it on, with each kind of reply. */
public class UserActionsTest extends ServerTest {

	@Before
	public void deviceStorage() {
		// Runs before each test; the file tools write files that the tests read back from
		// BaseActivity.getExternalFilesDir.
		PrintOutsTest.storage();
	}

	@Test
	public void formOfAToolIsValidatedAndSavedAndMovesTheTasksEndDate() throws Exception {
		// sent collects the validateUserItem requests as they are sent; a single entry at the end
		// shows the refused save never reached the server.
		final List<String> sent = FormsTest.record("validateUserItem");
		final ActivityItem task = PrintOutsTest.formOf("46/1");
		tool(task, "Przełóż termin");
		final Intent formIntent = nextStarted(task);
		final ActivityUserItem form = start(formIntent);
		// The date field is found by its DBControl key in the form's whole view tree.
		final DBControl termin = control(form.getWindow().getDecorView(), "termin");
		final long was = form.getItem("termin").getValue().asLong();
		// Emptying the field with a null value makes the first save fail on the form itself.
		form.doSetValue(termin, Value.getValue(null, 4));
		save(form);
		assertFalse("a required field left empty is refused", form.isFinishing());
		// The old value plus 86400000 ms, one day, passed as a double.
		form.doSetValue(termin, Value.getValue((double) (was + 86400000L), 4));
		save(form);
		waitFor("the form saved", form::isFinishing);
		// Handing the form's result back to the task screen is what produces the toast checked
		// below.
		shadowOf(task).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("[validateUserItem]", sent.toString());
		assertEquals("Przełożono zadań: 1", ShadowToast.getTextOfLatestToast());
		// The stub server's task record now ends exactly one day later than before.
		assertEquals(was + 86400000L, record(46, 1).getLong("terminzakonczenia"));
	}

	@Test
	public void toolOnSelectedTasksFinishesThemWithAMessage() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// A gonet URL for table 46 with action=list starts the task list from the main screen.
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "46?action=list");
		final ActivityList tasks = start(nextStarted(main));
		final ListView rows = (ListView) tasks.findViewById(R.id.lsvList);
		waitFor("the tasks", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		// assertTrue makes sure the menu item was handled before any row is touched.
		assertTrue(shadowOf(tasks).clickMenuItem(18));
		// A tap on the row's check box selects it.
		avatar(rows.getAdapter().getView(PrintOutsTest.rowOf(tasks, 1), null, rows), 1).performClick();
		tasks.findViewById(R.id.fabAdd).performClick();
		// The floating button's dialog is a card chooser, so its row is tapped through tapCard.
		tapCard((AlertDialog) ShadowDialog.getLatestDialog(), "Zakończ zaznaczone");
		waitFor("the message", () -> "Zakończono zadań: 1".equals(ShadowToast.getTextOfLatestToast()));
		// The finished task has status 2 on the stub server.
		assertEquals(2, record(46, 1).getInt("status"));
	}

	@Test
	public void toolWithFollowUpActionsOffersThemAndRunsTheChosenOne() throws Exception {
		final ActivityItem customer = PrintOutsTest.formOf("25/1");
		tool(customer, "Powiązane");
		waitFor("the follow-up actions", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		final AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Four follow-up actions are offered, the contacts list first; choosing it starts the list
		// activity for table 24.
		assertEquals(4, shadowOf(choice).getItems().length);
		assertEquals("Kontakty kontrahenta", shadowOf(choice).getItems()[0].toString());
		shadowOf(choice).clickOnItem(0);
		final Intent contacts = nextStarted(customer);
		assertEquals(ActivityList.getClass(24).getName(), contacts.getComponent().getClassName());
	}

	@Test
	public void toolWithAFileSavesAndSharesIt() throws Exception {
		final ActivityItem contact = PrintOutsTest.formOf("24/1");
		tool(contact, "Wizytówka (vCard)");
		final Intent share = nextStarted(contact);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT, and the file's Uri is that
		// intent's EXTRA_STREAM.
		final Uri stream = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.getPath(), stream.getPath().endsWith(".vcf"));
		// The last path segment is the file name, read back from the external files directory as
		// UTF-8.
		final String vcard = new String(Files.readAllBytes(Paths.get(BaseActivity.getExternalFilesDir(), stream.getLastPathSegment())), "UTF-8");
		assertTrue(vcard, vcard.startsWith("BEGIN:VCARD"));
	}

	@Test
	public void toolWithAnHtmlFileShowsItInTheWebView() throws Exception {
		final ActivityItem contact = PrintOutsTest.formOf("24/1");
		tool(contact, "Karta kontaktu");
		final Intent page = nextStarted(contact);
		assertEquals(ActivityWebView.class.getName(), page.getComponent().getClassName());
		final String url = page.getStringExtra("pl.solnelix.gonetdroid.URL");
		assertTrue(url, url.startsWith("file://") && url.endsWith("Piotr_Malinowski.html"));
		assertTrue(new String(Files.readAllBytes(Paths.get(url.substring(7))), "UTF-8").contains("<h1>Piotr Malinowski</h1>"));
		assertFalse(start(page).isFinishing());
	}

	@Test
	public void toolWithADialogShowsTheCustomersBalance() throws Exception {
		final ActivityItem customer = PrintOutsTest.formOf("25/1");
		tool(customer, "Saldo kontrahenta");
		// The dialog counts once a TextView in it shows the tool's caption, so an earlier dialog
		// without that caption does not end the wait.
		waitFor("the balance", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Saldo kontrahenta") != null);
		final StringBuilder texts = new StringBuilder();
		texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.toString().contains("faktur"));
	}

	/** OK on the form, and "Tak" to its question whether to save. */
	static void save(ActivityItem form) {
		// The menu item must be handled. Idling lets the question appear, and only a showing
		// dialog whose positive button reads Tak is answered; otherwise nothing more is done.
		assertTrue(shadowOf(form).clickMenuItem(8));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		if (question != null && question.isShowing() && "Tak".contentEquals(question.getButton(AlertDialog.BUTTON_POSITIVE).getText()))
			question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Taps the tool on the form's action sheet ("Akcje"). */
	static void tool(ActivityItem form, String caption) {
		assertTrue(shadowOf(form).clickMenuItem(9118));
		// The action sheet is the latest dialog right after the menu click; its tool captions may
		// appear only later, hence the wait.
		final View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		waitFor("the tool " + caption, () -> findText(sheet, caption) != null);
		tap(sheet, caption);
	}

	static DBControl control(View root, String key) {
		// Pre-order depth-first search: the root is tested before its children, the first match is
		// returned, and null comes back when nothing matches.
		if (root instanceof DBControl && key.equals(((DBControl) root).getKey()))
			return (DBControl) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final DBControl found = control(((ViewGroup) root).getChildAt(i), key);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the row of a card chooser that shows the text. */
	static void tapCard(AlertDialog card, String text) {
		// Each row is built anew from the adapter rather than taken from the shown list.
		final ListView rows = card.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			final View row = rows.getAdapter().getView(i, null, rows);
			final StringBuilder b = new StringBuilder();
			texts(row, b);
			// The appended newline means a TextView whose text ends with the given text counts as
			// a match.
			if (b.toString().contains(text + "\n")) {
				View v = row;
				// Goes down through first children until a view with a click listener is found, or
				// a view that is not a ViewGroup.
				while (!v.hasOnClickListeners() && v instanceof ViewGroup)
					v = ((ViewGroup) v).getChildAt(0);
				v.performClick();
				return;
			}
		}
		// Reached only when no row of the chooser shows the text.
		throw new AssertionError("no " + text + " on the card");
	}

	static View avatar(View root, int id) {
		// Integer.valueOf makes the tag comparison go by value. A matching tag is enough for a
		// CheckBox; any other view must also have a click listener.
		if (Integer.valueOf(id).equals(root.getTag()) && (root.hasOnClickListeners() || root instanceof android.widget.CheckBox))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final View found = avatar(((ViewGroup) root).getChildAt(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	static void texts(View root, StringBuilder b) {
		// Pre-order: the parent's text comes before its children's, each ending in a newline.
		if (root instanceof android.widget.TextView)
			b.append(((android.widget.TextView) root).getText()).append('\n');
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			texts(((ViewGroup) root).getChildAt(i), b);
	}

	static JSONObject record(int table, int id) {
		// Returns the stub server's JSON record for the table and id, as it is when called.
		return StubServer.biezacy().dane.tabela(table).rekord(id);
	}
}
