/*
 * Exercises the KSeF documents list and the single-document screen against StubServer's table 127.
 * The tests check the files and intents the app produces, and the "ukryty" and "odrzucony" flags
 * the server stores per record. flag reads one such flag under the data's lock. dialogTexts
 * flattens the latest dialog's text views into one string. Storage is prepared before each test
 * because opening a document writes an HTML file.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.system.ActivityKSeFDokument;
import pl.solnelix.gonetdroid.ui.system.KSeFAkcje;
import stubserver.StubServer;

/** The KSeF documents' list and document screens with their actions (open, share, send, hide, reject). */
public class KSeFTest extends ServerTest {

	@Before
	public void deviceStorage() {
		// Prepares storage the same way as the printout tests, since "Otwórz" writes the document
		// under the external files directory.
		PrintOutsTest.storage();
	}

	static boolean flag(int id, String key) {
		synchronized (StubServer.biezacy().dane) {
			return StubServer.biezacy().dane.tabela(127).rekord(id).optBoolean(key);
		}
	}

	/** All texts of the latest dialog's views. */
	static String dialogTexts() {
		final StringBuilder b = new StringBuilder();
		// Breadth-first walk from the decor view: each polled view's text is appended with a '|'
		// separator and, for a ViewGroup, its children are queued.
		final java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<android.view.View>();
		views.add(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
		while (!views.isEmpty()) {
			final android.view.View v = views.poll();
			if (v instanceof android.widget.TextView)
				b.append(((android.widget.TextView) v).getText()).append('|');
			// The instanceof check sits in the loop condition, so views that are not groups skip
			// the loop and the cast.
			for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
				views.add(((android.view.ViewGroup) v).getChildAt(i));
		}
		return b.toString();
	}

	@Test
	public void listOpensTheDocumentMarkedDarkAndHidesAnotherAfterTheQuestion() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Sprzedaż", "Dokumenty KSeF");
		ListsTest.longPressAndTap(list, 1, "Otwórz");
		final Intent opened = nextStarted(list);
		// The written file must start with the dark marker followed by the invoice heading; the
		// intent's text serves as the failure message.
		assertTrue(opened.toString(), Utils.readFileAsString(BaseActivity.getExternalFilesDir() + "F_2026_1201.html")
				.startsWith(KSeFAkcje.ZNACZNIK_CIEMNY + "<h1>Faktura F/2026/1201"));

		ListsTest.longPressAndTap(list, 2, "Ukryj");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		// Hiding is done on the server, so the test waits until record 2's flag is set and
		// "12/2026" has left the reloaded list.
		waitFor("the hidden row gone", () -> flag(2, "ukryty") && !ListsTest.rows(list).contains("12/2026"));
		assertEquals("Dokument ukryty", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void documentSharesSendsAndIsRejected() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Sprzedaż", "Dokumenty KSeF");
		final ActivityItem doc = FormsTest.openRow(list, ListsTest.position(list, 1));
		assertEquals(ActivityKSeFDokument.class, doc.getClass());
		doc.onExtrasClick(302, -1); // "Udostępnij"
		final Intent share = nextStarted(doc);
		// Sharing starts a chooser, and the intent it wraps in EXTRA_INTENT must be ACTION_SEND.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		doc.onExtrasClick(303, -1); // "Wyślij"
		final Intent mail = nextStarted(doc);
		assertEquals("pl.solnelix.gonetdroid.ui.system.ActivityKorespondencja", mail.getComponent().getClassName());
		// the e-mail form gets the correspondence that holds the document
		final java.util.List<org.json.JSONObject> files = StubServer.biezacy().dane.tabela(48).rekordy;
		// Sending stores the document as the newest record of table 48, attached to a table 26
		// record; the mail form must open on that correspondence's id.
		assertEquals(26, files.get(files.size() - 1).getInt("idtabeli"));
		assertEquals(files.get(files.size() - 1).getInt("idrekordu"), FormsTest.shown(start(mail)).itemController.getValue("idkorespondencji").asInteger());

		doc.onExtrasClick(305, -1); // "Odrzuć"
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the document closed", doc::isFinishing);
		// Rejecting sets only the rejected flag, and the hidden flag stays false.
		assertTrue(flag(1, "odrzucony"));
		assertFalse(flag(1, "ukryty"));
	}
}
