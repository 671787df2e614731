/*
 * Drives the internal message screens against the stub server after a login and checks the outcome
 * in the server's stored records more than in the UI. Each test opens the list or one message by
 * parsing a gonet URI on the main screen and launching the intent that screen starts. It then
 * triggers an action by its menu or row action id, answers the dialog that follows, and polls
 * until the record changes. rekord reads one record of table 45 from the current stub server.
 * pusty treats null, JSON null and an empty string as not set.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.system.ActivityWiadomosc;
import pl.solnelix.gonetdroid.ui.system.ActivityWiadomosci;
import stubserver.StubServer;

/** Internal messages (table 45) after a real login: the list, one message, its reply, remember and remind later. */
public class MessagesTest extends ServerTest {

	@Test
	public void listMarksTheTappedMessageRead() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// Parse must accept the URI; the intent the main screen starts next is then launched as
		// the list activity.
		assertTrue(GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "45?action=list"));
		final ActivityWiadomosci list = start(nextStarted(main));
		final ListView rows = (ListView) list.findViewById(R.id.lsvList);
		// The rows load asynchronously, so the test polls until the adapter exists and holds rows,
		// then expects exactly two messages for this user.
		waitFor("the messages of jan", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		assertEquals(2, rows.getAdapter().getCount());
		// "Pamiętam" on the row of message 2, as the row's action card runs it.
		assertTrue(list.onExtrasClick(302, 2));
		// Confirms the prompt the action shows. The read date reaches the server only after a
		// round trip, hence the wait.
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("message 2 read on the server", () -> !pusty(rekord(2).opt("dataodczytu")));
		// Only the tapped message is stamped; message 1 keeps an empty read date.
		assertTrue(pusty(rekord(1).opt("dataodczytu")));
	}

	@Test
	public void listCopiesTheTappedMessagesBody() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		assertTrue(GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "45?action=list"));
		final ActivityWiadomosci list = start(nextStarted(main));
		// Row action 304 on message 2 puts that message's body on the clipboard, which fills
		// asynchronously.
		assertTrue(list.onExtrasClick(304, 2));
		final android.content.ClipboardManager clipboard = list.getSystemService(android.content.ClipboardManager.class);
		waitFor("the body on the clipboard", clipboard::hasPrimaryClip);
		assertEquals("Cennik obowiązuje od stycznia.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void rememberedMessageIsStampedRead() throws Exception {
		final ActivityWiadomosc message = open(1);
		// In the single-message screen, menu item 304 asks for confirmation and then stamps the
		// read date.
		assertTrue(shadowOf(message).clickMenuItem(304));
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("message 1 read on the server", () -> !pusty(rekord(1).opt("dataodczytu")));
	}

	@Test
	public void remindLaterMovesTheActivation() throws Exception {
		final ActivityWiadomosc message = open(1);
		// Taken before the click to bound the new activation from below: at least before + 900000
		// ms (15 minutes) and, after the wait, below now + 960000 ms (16 minutes).
		final long before = System.currentTimeMillis();
		assertTrue(shadowOf(message).clickMenuItem(302));
		// "15 minut"
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor("the activation moved to later", () -> rekord(1).optLong("dataaktywacji") >= before + 15 * 60000L);
		assertTrue(rekord(1).optLong("dataaktywacji") < System.currentTimeMillis() + 16 * 60000L);
		// Postponing a message does not count as reading it.
		assertTrue(pusty(rekord(1).opt("dataodczytu")));
	}

	@Test
	public void replyMarksReadAndOpensAFilledNewMessage() throws Exception {
		final ActivityWiadomosc message = open(1);
		assertTrue(shadowOf(message).clickMenuItem(305));
		final Intent reply = nextStarted(message);
		// No wait here, so the message must already be stamped read by the time the reply intent
		// is started.
		assertTrue(!pusty(rekord(1).opt("dataodczytu")));
		final ActivityWiadomosc form = start(reply);
		// The record count before saving is also the index of the reply, because the save appends
		// at the end of the table's records.
		final int before = StubServer.biezacy().dane.tabela(45).rekordy.size();
		form.onOkClick();
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the reply saved", () -> StubServer.biezacy().dane.tabela(45).rekordy.size() > before);
		final JSONObject saved = StubServer.biezacy().dane.tabela(45).rekordy.get(before);
		assertEquals("Re: Spotkanie w piątek", saved.optString("temat"));
		// The addressee list is serialised as a JSON array holding the single addressee id 2.
		assertEquals("[2]", String.valueOf(saved.opt("adresaci")));
		// delivered to anna, as her list and notifications read it
		assertEquals(2, saved.optInt("idadresata"));
		assertTrue(saved.optString("tresc").contains("Spotykamy się o 10:00 w sali 2."));
	}

	@Test
	public void messageToGroupsOnlyReachesEachMemberOnce() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		assertTrue(GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "45/?action=new"));
		final ActivityWiadomosc form = (ActivityWiadomosc) FormsTest.shown(start(nextStarted(main)));
		FormsTest.set(form, "temat", "Zebranie");
		// "Grupy" Handlowcy (jan, ewa) and Zarząd (jan), no addressee
		form.doSetValue(form.itemController.getDbControls().get("grupy"), Value.getValue(new java.util.ArrayList<Integer>(java.util.Arrays.asList(1, 3)), 12));
		form.onOkClick();
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		// isFinishing turns true once the save completes and the form closes.
		waitFor("the form to close", form::isFinishing);
		// jan, logged in, has it once among his messages, and ewa has it
		assertTrue(GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "45?action=list"));
		final ActivityWiadomosci list = start(nextStarted(main));
		// Three rows that include the new subject show that the logged-in user, a member of both
		// groups, received the message only once.
		waitFor("the messages of jan", () -> ListsTest.adapter(list) != null && ListsTest.rows(list).size() == 3 && ListsTest.rows(list).contains("Zebranie"));
		// Record 6, created by this save, is the copy for addressee 3.
		assertEquals(3, rekord(6).optInt("idadresata"));
	}

	/** Logs in and opens one message as its link does. */
	private static ActivityWiadomosc open(int id) throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// Captured before opening, so that the check after the start proves that opening a message
		// shows no new dialog.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "45/" + id + "?action=view"));
		final ActivityWiadomosc message = start(nextStarted(main));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
		return message;
	}

	static JSONObject rekord(int id) {
		return StubServer.biezacy().dane.tabela(45).rekord(id);
	}

	static boolean pusty(Object o) {
		// The identity test against JSONObject.NULL works because that value is a single shared
		// instance; "" covers a field that has been cleared.
		return o == null || o == JSONObject.NULL || "".equals(o);
	}
}
