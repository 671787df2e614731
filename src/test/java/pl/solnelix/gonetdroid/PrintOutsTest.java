/*
 * Tests printouts from record forms opened after a login, against the stub server. formOf opens a
 * record through its gonet view URI and waits until the form's options menu offers the action
 * sheet, item 9118, so each test starts once the printouts are known. printOutsOf goes on from
 * that form to its printouts list. Intents a screen starts are taken with nextStarted and launched
 * with start; the parameters screen's result is passed back to the form by hand. storage runs
 * before each test, so files written for preview, saving and sharing land in mounted external
 * storage.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivityPrintOutParams;
import pl.solnelix.gonetdroid.ui.ActivityWebView;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.ui.system.ActivityWydruki;

/** Printouts (table 70) of a record: the action sheet and the printouts list of its form, the parameters form, preview, save, share and e-mail. */
public class PrintOutsTest extends ServerTest {

	@Before
	public void deviceStorage() {
		storage();
	}

	/**
	 * The device's storage as on Android: mounted, its public folders (Documents) inside the external storage
	 * the file provider shares, and the provider's roots read anew for this test's folders (it keeps them per process).
	 */
	static void storage() {
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Without a mounted state, writes to external storage would be refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@Test
	public void printOutOfARecordAsksItsParametersAndShowsTheDocument() throws Exception {
		final ActivityItem order = formOf("52/1");
		// The sheet opens as a dialog whose entries arrive asynchronously, hence the wait for the
		// printout's title.
		assertTrue(shadowOf(order).clickMenuItem(9118));
		final View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		waitFor("the printouts on the sheet", () -> findText(sheet, "Oferta / zamówienie") != null);
		tap(sheet, "Oferta / zamówienie");
		final Intent paramsIntent = nextStarted(order);
		final ActivityPrintOutParams params = start(paramsIntent);
		// Menu item 8 ends the parameters screen, as the next assertion requires.
		assertTrue(shadowOf(params).clickMenuItem(8));
		assertTrue(params.isFinishing());
		// Robolectric does not deliver activity results by itself: the parameters screen's code
		// and intent are fed to the form, and handling them starts the preview.
		shadowOf(order).receiveResult(paramsIntent, shadowOf(params).getResultCode(), shadowOf(params).getResultIntent());
		final Intent preview = nextStarted(order);
		assertEquals(ActivityWebView.class.getName(), preview.getComponent().getClassName());
		// The first 7 characters of the URL extra are dropped to get a local file path, which is
		// read as UTF-8.
		final String html = new String(Files.readAllBytes(new File(preview.getStringExtra("pl.solnelix.gonetdroid.URL").substring(7)).toPath()), "UTF-8");
		assertTrue(html, html.contains("ZAM/1/2026") && html.contains("Szanowni Państwo,") && html.contains("Serwer R10"));
	}

	@Test
	public void longPressOnAPrintOutSavesSharesAndSendsIt() throws Exception {
		final ActivityWydruki printOuts = printOutsOf("25/1");
		// The save target is the external files folder plus the printout's name. It is deleted
		// first, so the later read proves that this run wrote it.
		final File saved = new File(BaseActivity.getExternalFilesDir() + "Karta_kontrahenta.html");
		saved.delete();
		choose(printOuts, 1, "Zapisz");
		// The save runs in the background and reports through a toast.
		waitFor("the saved printout", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Zapisano do pliku"));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("<h1>"));

		choose(printOuts, 1, "Udostępnij");
		final Intent share = nextStarted(printOuts);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Sharing wraps a SEND intent in a chooser.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		choose(printOuts, 1, "Wyślij");
		final Intent mail = nextStarted(printOuts);
		// Sending opens the item form of table 27, which is then filled and sent.
		assertEquals(ActivityItem.getClass(27).getName(), mail.getComponent().getClassName());
		final ActivityItem form = FormsTest.shown(start(mail));
		FormsTest.set(form, "temat", "Karta kontrahenta");
		form.doSetValue(form.itemController.getDbControls().get("idadresuemail"), Value.getValue(1, 2));
		// Row action 302 on the mail form must be accepted; it asks for confirmation, which is
		// answered yes.
		assertTrue(form.onExtrasClick(302, 0));
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the form to close", form::isFinishing);
		// Mail 4 is the record this send created, and its first attachment keeps the printout's
		// file name.
		assertEquals("Karta_kontrahenta.html", MailTest.mail(4).getJSONArray("zalaczniki").getJSONObject(0).optString("nazwa"));
	}

	@Test
	public void orderSentByEmailIsAddressedToItsRecipient() throws Exception {
		final ActivityItem order = formOf("52/1");
		assertTrue(order.onExtrasClick(107, -1)); // "Wyślij przez e-mail ..."
		FormsTest.pick(order, 2); // "Oferta / zamówienie"
		final ActivityItem mail = FormsTest.shown(start(nextStarted(order)));
		// "Do": the address of the order's recipient, the contact Piotr Malinowski
		assertEquals(java.util.Arrays.asList(1), mail.itemController.getValue("maildo").asIntegerArray());
	}

	/** Opens the record's form from the main screen, as a user does, once its menu offers printouts. */
	static ActivityItem formOf(String record) throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + record + "?action=view");
		final ActivityItem form = start(nextStarted(main));
		// The menu is rebuilt on each poll until item 9118 appears.
		waitFor("the action sheet in the menu", () -> shownIn(form, 9118));
		return form;
	}

	/** The form's printouts list, as its "Wydruki ..." entry opens it. */
	static ActivityWydruki printOutsOf(String record) throws Exception {
		final ActivityItem form = formOf(record);
		// The return of onExtrasClick is not checked here; only the intent it starts is used.
		form.onExtrasClick(ActivityItem.MENU_PRINTOUTS, -1);
		final ActivityWydruki printOuts = start(nextStarted(form));
		final ListView rows = (ListView) printOuts.findViewById(R.id.lsvList);
		// The list loads asynchronously, so the test waits for a non-empty adapter.
		waitFor("the printouts", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		return printOuts;
	}

	/** Whether the screen's options menu, as Android builds it, holds the item. */
	static boolean shownIn(Activity screen, int item) {
		// A fresh menu is built on each call, so polling sees items that become available later.
		final RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu.findItem(item) != null;
	}


	/**
	 * Linear search by the adapter's item id, because a row's position need not equal its record
	 * id; it fails when the id is absent.
	 */
	static int rowOf(ActivityList list, long id) {
		final ListView rows = (ListView) list.findViewById(R.id.lsvList);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItemId(i) == id)
				return i;
		throw new AssertionError("no row " + id);
	}

	/**
	 * Fires the list's long-click listener directly with a newly built row view, then clicks the
	 * chooser item whose text equals the given one exactly; the chooser is taken as the latest
	 * alert dialog.
	 */
	static void choose(ActivityList list, long id, String what) {
		final ListView rows = (ListView) list.findViewById(R.id.lsvList);
		final int at = rowOf(list, id);
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(at, null, rows), at, id);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++)
			if (what.contentEquals(items[i])) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		throw new AssertionError("no " + what);
	}
}
