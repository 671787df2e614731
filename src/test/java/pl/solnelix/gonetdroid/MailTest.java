/*
 * Exercises the mailbox and correspondence screens through the app's list and item activities,
 * checking each result against the stub server's tables. Table 34 holds the mails, 94 the e-mail
 * addresses and 27 the correspondence records. The helpers mail, box and firstMail re-read a mail
 * record, open the mailbox after login, and open its first mail, each asserting the starting
 * state. Most tests trigger a screen action through onExtrasClick with a numeric id, answer the
 * dialog that follows, and then poll the stub's records. The store starts with three mails, so a
 * newly sent one is expected under id 4.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import stubserver.StubServer;

/**
 * The mailbox against the server replacement's mail store: the list's marks and deletions, a mail opened with its
 * attachment, imported into the CRM, its sender linked, answered, forwarded and closed; a new e-mail; correspondence.
 */
public class MailTest extends ServerTest {

	/**
	 * Looks the record up again on each call, so waitFor lambdas see the flags the app changes.
	 */
	static JSONObject mail(int id) {
		return StubServer.biezacy().dane.tabela(34).rekord(id);
	}

	/** Opens the mailbox from its tile. */
	static ActivityList box() throws Exception {
		// storage access granted earlier, as the mail and correspondence screens ask for it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The two rows come in this order, newest first, which the tests rely on when they open
		// rows by position.
		final ActivityList box = ListsTest.openFromTiles(StartTest.login("jan", "haslo123"), "Komunikacja", "Poczta");
		// Only these two rows are expected, so the third of the three stored mails is not among
		// them.
		assertEquals(Arrays.asList("Zapytanie ofertowe", "Potwierdzenie zamówienia"), ListsTest.rows(box));
		return box;
	}

	/** Opens the mailbox from its tile and the first (newest) mail in it. */
	static ActivityItem firstMail() throws Exception {
		final ActivityItem mail = FormsTest.openRow(box(), 0);
		assertEquals("piotr@acme.test", mail.itemController.getValue("frommail").asString());
		return mail;
	}

	@Test
	public void openedMailIsImportedIntoTheCrmAndShownThere() throws Exception {
		final ActivityItem mail = firstMail();
		// This action asks the import question answered just below.
		assertTrue(mail.onExtrasClick(304, 0));
		// "Import the message into the database?", then "Imported. Show it?"
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		// Waits for the follow-up question; by then the import has finished, so the mail already
		// carries idkorespondencji.
		ConfigImportTest.shownDialog(); // the question whether to show it
		assertTrue(mail(1).optInt("idkorespondencji", -1) > 0);
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		// The positive answer starts the imported record's form, which start() runs from the
		// captured intent.
		final ActivityItem record = FormsTest.shown(start(nextStarted(mail)));
		assertEquals("Zapytanie ofertowe", record.itemController.getValue("temat").asString());
		// Contractor and contact 1 were resolved from the mail's sender during the import.
		assertEquals(1, record.itemController.getValue("idkontrahenta").asInteger());
		assertEquals(1, record.itemController.getValue("idadresata").asInteger());
		assertTrue(mail(1).optBoolean("readed"));
		// the mail's files on the record's "Załączniki ..." list
		assertTrue(record.onExtrasClick(114, 0));
		final ActivityList files = start(nextStarted(record));
		// The adapter stays null until the list has loaded, so it is checked before reading the
		// rows.
		waitFor("the mail's files", () -> ListsTest.adapter(files) != null && ListsTest.rows(files).containsAll(Arrays.asList("zapytanie.txt", "specyfikacja.txt")));
	}

	@Test
	public void answerIsSentToTheSenderAndKeptInTheSentBox() throws Exception {
		final ActivityItem mail = firstMail();
		// The answer form takes the subject with a "Re: " prefix.
		assertTrue(mail.onExtrasClick(173, 0));
		final ActivityItem answer = FormsTest.shown(start(nextStarted(mail)));
		assertEquals("Re: Zapytanie ofertowe", answer.itemController.getValue("temat").asString());
		assertTrue(answer.onExtrasClick(302, 0));
		// "Send the e-mail to the contractor?"
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", answer::isFinishing);
		assertEquals("Wiadomość e-mail została wysłana", ShadowToast.getTextOfLatestToast());
		// The sent mail is the fourth record, kept with folder 1, the sent box this test checks.
		final JSONObject sent = mail(4);
		assertEquals(1, sent.optInt("folder"));
		assertEquals("Re: Zapytanie ofertowe", sent.optString("subject"));
		// Compares the recipient array in its serialized JSON form.
		assertEquals("[\"piotr@acme.test\"]", sent.optJSONArray("do").toString());
		assertTrue(sent.optString("body").contains("Prosimy o ofertę na 100 szt."));
	}

	@Test
	public void openedMailShowsItsBodyAndHtmlAndIsSeenInTheList() throws Exception {
		final ActivityList box = box();
		final ActivityItem mail = FormsTest.openRow(box, 0);
		final ViewPager pager = (ViewPager) mail.findViewById(R.id.pager);
		// The mail form has three pages, and the third tab is the HTML view.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("HTML", mail.getActionBar().getTabAt(2).getText().toString().toUpperCase());
		assertEquals("<p>Prosimy o ofertę na <b>100 szt.</b></p>", mail.itemController.getValue("bodyhtml").asString());
		// Page 1 shows the plain body; idle() lets the pager build that page before it is
		// searched.
		pager.setCurrentItem(1);
		FormsTest.idle();
		assertTrue(findText(pager, "Prosimy o ofertę na 100 szt.") != null);
		// locate moves the list's data-set cursor to mail 1, and statusico is then read at that
		// cursor. The icon must have changed once the mail was opened.
		assertTrue(ListsTest.adapter(box).getDataSet().locate("id", 1));
		assertEquals(979, ListsTest.adapter(box).getDataSet().getValue("statusico").asInteger());
	}

	@Test
	public void mailboxMarksMailsSeenAndReadButWarnsWhenThereIsNothingToDo() throws Exception {
		final ActivityList box = box();
		// The second argument is the mail's id, as mail(id) confirms below, and -1 stands for the
		// ticked rows. With nothing ticked, only a toast appears and no dialog.
		box.onExtrasClick(305, -1);
		assertEquals("Najpierw zaznacz wiadomości!", ShadowToast.getTextOfLatestToast());
		box.onExtrasClick(303, 2);
		assertEquals("Ta wiadomość jest już oznaczona jako przeczytana", ShadowToast.getTextOfLatestToast());
		// Marking a mail seen must leave readed false, because the two flags are set separately.
		box.onExtrasClick(305, 1);
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the mail seen", () -> mail(1).optBoolean("seen"));
		assertFalse(mail(1).optBoolean("readed"));
		box.onExtrasClick(305, 1);
		assertEquals("Ta wiadomość jest już oznaczona jako widziana", ShadowToast.getTextOfLatestToast());
		box.onExtrasClick(303, 1);
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the mail read", () -> mail(1).optBoolean("readed"));
	}

	@Test
	public void mailboxDeletesAMailAndTheTickedOnes() throws Exception {
		final ActivityList box = box();
		// Deleting mail 2 removes its row and sets usuniety on the record, which is kept in the
		// store.
		box.onExtrasClick(302, 2);
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the list without it", () -> ListsTest.rows(box).equals(Arrays.asList("Zapytanie ofertowe")));
		assertTrue(mail(2).optBoolean("usuniety"));
		final ListView rows = (ListView) box.findViewById(R.id.lsvList);
		// Builds row 0's view and clicks its tick box, so the following -1 call acts on that
		// ticked row.
		tick(rows.getAdapter().getView(0, null, rows)).performClick();
		box.onExtrasClick(302, -1);
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the list empty", () -> ListsTest.rows(box).isEmpty());
		assertTrue(mail(1).optBoolean("usuniety"));
	}

	/** The row's tick box. */
	static View tick(View v) {
		// Searches depth-first in child order and returns the first CheckBox found. A view that is
		// not a ViewGroup is returned only if it is itself a CheckBox, otherwise the result is
		// null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (tick(((ViewGroup) v).getChildAt(i)) != null)
				return tick(((ViewGroup) v).getChildAt(i));
		return v instanceof CheckBox ? v : null;
	}

	@Test
	public void attachmentOfAMailIsSavedOnTheDeviceToBeOpened() throws Exception {
		final ActivityItem mail = firstMail();
		assertTrue(mail.onExtrasClick(114, 0));
		// Picks the first attachment. It is downloaded into the external files directory before
		// the question whether to open it is shown.
		ListsTest.choose(0);
		waitFor("the question whether to open it", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && findText(ShadowAlertDialog
				.getLatestAlertDialog().getWindow().getDecorView(), "Załącznik został pobrany, czy chcesz spróbować go otworzyć ?") != null);
		final File saved = new File(BaseActivity.getExternalFilesDir(), "zapytanie.txt");
		assertEquals("Zapytanie: 100 szt. serwerów R10.", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	@Test
	public void forwardedMailCarriesItsAttachments() throws Exception {
		final ActivityItem mail = firstMail();
		((GoNetDroidApplication) mail.getApplication()).getPref().edit().putString("pref_korespondencja_forward_attachments", "2").commit();
		assertTrue(mail.onExtrasClick(174, 0));
		final ActivityItem forward = FormsTest.shown(start(nextStarted(mail)));
		assertEquals("Fw: Zapytanie ofertowe", forward.itemController.getValue("temat").asString());
		assertTrue(forward.onExtrasClick(302, 0));
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", forward::isFinishing);
		final JSONObject sent = mail(4);
		assertEquals("Fw: Zapytanie ofertowe", sent.optString("subject"));
		assertEquals("zapytanie.txt", sent.getJSONArray("zalaczniki").getJSONObject(0).optString("nazwa"));
	}

	@Test
	public void newMailFromTheMailboxTakesTheFooterAndIsSent() throws Exception {
		final ActivityList box = box();
		// location access granted earlier too, as the new correspondence form asks for it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Action 7 with -1 opens an empty form for a new mail.
		assertTrue(box.onExtrasClick(7, -1));
		final ActivityItem form = FormsTest.shown(start(nextStarted(box)));
		// The footer is filled into uwagi asynchronously, so its text is awaited.
		assertTrue(form.onExtrasClick(305, 0));
		waitFor("the footer", () -> form.itemController.getValue("uwagi").asString().contains("Jan Kowalski\nDział handlowy"));
		FormsTest.set(form, "temat", "Oferta");
		// Sending with no recipient must keep the form open and leave the store at three mails.
		assertTrue(form.onExtrasClick(302, 0));
		FormsTest.idle();
		// no recipient: the form stays and nothing goes out
		assertFalse(form.isFinishing());
		assertEquals(3, StubServer.biezacy().dane.tabela(34).rekordy.size());
		// the addressee as the form has it picked: the contractor, its contact, then the contact's address from its list
		form.doSetValue(form.itemController.getDbControls().get("idkontrahenta"), Value.getValue(1, 2));
		form.doSetValue(form.itemController.getDbControls().get("idadresata"), Value.getValue(1, 2));
		form.doChooseValue(form.itemController.getDbControls().get("idadresuemail"));
		FormsTest.pick(form, 1);
		waitFor("the address picked", () -> form.itemController.getValue("idadresuemail").asInteger() == 1);
		assertTrue(form.onExtrasClick(302, 0));
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", form::isFinishing);
		final JSONObject sent = mail(4);
		assertEquals("Oferta", sent.optString("subject"));
		assertEquals("[\"piotr@acme.test\"]", sent.optJSONArray("do").toString());
		assertTrue(sent.optString("body").contains("Dział handlowy"));
	}

	@Test
	public void mailOfAnUnknownSenderIsImportedOnceTheSenderIsLinkedToAContact() throws Exception {
		// Marking address 2 deleted leaves the second mail's sender unresolved, which the toast
		// below confirms.
		StubServer.biezacy().dane.tabela(94).rekord(2).put("usuniety", true);
		final ActivityItem mail = FormsTest.openRow(box(), 1);
		assertTrue(mail.onExtrasClick(304, 0));
		FormsTest.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Aby zaimportować wiadomość trzeba jednoznacznie określić nadawcę!"));
		// Links the sender through the contact picker's row 3. The new address record must get an
		// id above 3.
		assertTrue(mail.onExtrasClick(120, 0));
		FormsTest.pick(mail, 3);
		waitFor("the sender linked", () -> mail.itemController.getValue("idadresuemail").asInteger() > 3);
		// The new address must carry the sender's e-mail and point to contact 3.
		final JSONObject address = StubServer.biezacy().dane.tabela(94).rekord(mail.itemController.getValue("idadresuemail").asInteger());
		assertEquals("marek@budmar.test", address.optString("email"));
		assertEquals(3, address.optInt("idadresata"));
		assertTrue(mail.onExtrasClick(304, 0));
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		ConfigImportTest.shownDialog(); // the question whether to show it
		FormsTest.answer(DialogInterface.BUTTON_NEGATIVE);
		// The imported correspondence record is found through the mail's idkorespondencji.
		final JSONObject record = StubServer.biezacy().dane.tabela(27).rekord(mail(2).optInt("idkorespondencji"));
		assertEquals(address.optInt("id"), record.optInt("idadresuemail"));
		// the contractor of the contact the sender was linked to
		assertEquals(2, record.optInt("idkontrahenta"));
	}

	@Test
	public void correspondenceListOpensItsRecords() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(StartTest.login("jan", "haslo123"), "Komunikacja", "Korespondencja");
		assertEquals(Arrays.asList("Rozmowa o ofercie", "Zapytanie o serwis"), ListsTest.rows(list));
		final ActivityItem record = FormsTest.openRow(list, 0);
		assertEquals("Klient prosi o rabat 5%.", record.itemController.getValue("uwagi").asString());
	}

	@Test
	public void closedMailGetsTheActionsItsMailboxOffers() throws Exception {
		final ActivityItem mail = firstMail();
		// Pressing back offers the mailbox's closing actions, including "pobierz". Accepting them
		// imports the mail, marks it read and deletes it.
		mail.onBackPressed();
		waitFor("the closing actions", () -> ListsTest.shownChoice("pobierz") >= 0);
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", mail::isFinishing);
		assertTrue(mail(1).optInt("idkorespondencji", -1) > 0);
		assertTrue(mail(1).optBoolean("readed"));
		assertTrue(mail(1).optBoolean("usuniety"));
	}

	@Test
	public void answerToAllSkipsTheOwnMailboxAndNamesUnknownAddresses() throws Exception {
		final ActivityItem mail = firstMail();
		// Answering all must drop the own mailbox without a message and name the unknown address
		// in a toast. The only recipient left is id 1.
		assertTrue(mail.onExtrasClick(175, 0));
		final ActivityItem answer = FormsTest.shown(start(nextStarted(mail)));
		// the own mailbox among the recipients goes without a word, the unknown copy is named
		assertTrue(ShadowToast.showedToast("Pominięto nierozpoznanych adresatów!" + Const.Str.CRLF2 + "kasia@acme.test nieznany" + Const.Str.CRLF));
		assertEquals(Arrays.asList(1), answer.itemController.getValue("maildo").asIntegerArray());
	}
}
