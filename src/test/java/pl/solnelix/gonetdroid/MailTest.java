package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.DialogInterface;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import stubserver.StubServer;

/** The mailbox against the server replacement's mail store: a mail opened, imported into the CRM and answered. */
public class MailTest extends ServerTest {

	static JSONObject mail(int id) {
		return StubServer.biezacy().dane.tabela(34).rekord(id);
	}

	/** Opens the mailbox from its tile and the first (newest) mail in it. */
	static ActivityItem firstMail() throws Exception {
		// storage access granted earlier, as the mail and correspondence screens ask for it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final ActivityList box = ListsTest.openFromTiles(StartTest.login("jan", "haslo123"), "Komunikacja", "Poczta");
		assertEquals(Arrays.asList("Zapytanie ofertowe", "Potwierdzenie zamówienia"), ListsTest.rows(box));
		final ActivityItem mail = FormsTest.openRow(box, 0);
		assertEquals("piotr@acme.test", mail.itemController.getValue("frommail").asString());
		return mail;
	}

	@Test
	public void openedMailIsImportedIntoTheCrmAndShownThere() throws Exception {
		final ActivityItem mail = firstMail();
		assertTrue(mail.onExtrasClick(304, 0));
		// "Import the message into the database?", then "Imported. Show it?"
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the question whether to show it", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(mail(1).optInt("idkorespondencji", -1) > 0);
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		final ActivityItem record = FormsTest.shown(start(nextStarted(mail)));
		assertEquals("Zapytanie ofertowe", record.itemController.getValue("temat").asString());
		assertEquals(1, record.itemController.getValue("idkontrahenta").asInteger());
		assertTrue(mail(1).optBoolean("readed"));
	}

	@Test
	public void answerIsSentToTheSenderAndKeptInTheSentBox() throws Exception {
		final ActivityItem mail = firstMail();
		assertTrue(mail.onExtrasClick(173, 0));
		final ActivityItem answer = FormsTest.shown(start(nextStarted(mail)));
		assertEquals("Re: Zapytanie ofertowe", answer.itemController.getValue("temat").asString());
		assertTrue(answer.onExtrasClick(302, 0));
		// "Send the e-mail to the contractor?"
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", answer::isFinishing);
		assertEquals("Wiadomość e-mail została wysłana", ShadowToast.getTextOfLatestToast());
		final JSONObject sent = mail(4);
		assertEquals(1, sent.optInt("folder"));
		assertEquals("Re: Zapytanie ofertowe", sent.optString("subject"));
		assertEquals("[\"piotr@acme.test\"]", sent.optJSONArray("do").toString());
		assertTrue(sent.optString("body").contains("Prosimy o ofertę na 100 szt."));
	}
}
