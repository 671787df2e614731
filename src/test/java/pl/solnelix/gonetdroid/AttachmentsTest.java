/*
 * Robolectric tests, run on ServerTest's server with the StubServer's data, of attachments and
 * files. They cover a contractor's attachment list, files shared into ActivityDodajZalaczniki,
 * picking a file in the file browser, a document's file, a drawn signature and a camera photo.
 * Each test logs in, opens a screen through a GoNetURL link or an intent, and follows launches
 * with nextStarted and start. Saved records are then looked up in table 48 of
 * StubServer.biezacy(), or in table 46 for the signature, and waitFor polls because saving
 * finishes later. The draw, longPressAction and menu helpers are package-visible static methods.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.ActivityFileBrowser;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivitySign;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.ui.system.ActivityDodajZalaczniki;
import pl.solnelix.gonetdroid.ui.system.ActivityZalacznik;
import stubserver.StubServer;

/** Attachments (table 48 rows of a record): the list and its files, and a file shared to the app from another one. */
public class AttachmentsTest extends ServerTest {

	/**
	 * Runs before every test, because the tests write and read files under
	 * BaseActivity.getExternalFilesDir.
	 */
	@Before
	public void deviceStorage() {
		PrintOutsTest.storage();
	}

	@Test
	public void contractorsAttachmentListOpensTheFileOfItsAttachment() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// Parsing the link only queues an intent on main, and that intent shows record 1 of table
		// 25 through its view action.
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "25/1?action=view");
		final ActivityItem contractor = FormsTest.shown(start(nextStarted(main)));
		// "Załączniki ...", of which jan may see every kind: those of the contractor itself
		assertTrue(contractor.onExtrasClick(114, -1));
		ListsTest.choose(ListsTest.shownChoice("do kontrahenta"));
		final ActivityList attachments = start(nextStarted(contractor));
		final ListView rows = (ListView) attachments.findViewById(R.id.lsvList);
		waitFor("the attachments", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("oferta.txt"), ListsTest.rows(attachments));
		// The directory string is joined directly with the name, so the path relies on its
		// trailing separator. The file is deleted first so that waitFor only sees a freshly saved
		// copy.
		final File saved = new File(BaseActivity.getExternalFilesDir() + "oferta.txt");
		saved.delete();
		// 1 is the attachment's record id, which longPressAction turns into a row position.
		longPressAction(attachments, 1, "Otwórz");
		waitFor("the file", saved::exists);
		assertEquals("Oferta: serwer R10, 14 000 zl netto.", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	@Test
	public void fileSharedFromAnotherAppIsAttachedToTheChosenRecord() throws Exception {
		StartTest.login("jan", "haslo123");
		final File file = new File(cacheDir(), "notatka.txt");
		Files.write(file.toPath(), "Ustalenia ze spotkania".getBytes("UTF-8"));
		// As Android delivers "Share to": ACTION_SEND with the file's stream.
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
				.setClassName("pl.solnelix.gonetdroid", ActivityDodajZalaczniki.class.getName());
		final ActivityDodajZalaczniki form = Robolectric.buildActivity(ActivityDodajZalaczniki.class, send).setup().get();
		assertEquals("notatka.txt", form.getValueString("nazwa"));
		form.doSetValue(UserActionsTest.control(form.getWindow().getDecorView(), "akcja"), Value.getValue(1, 2));
		// The target is table 46, record 2, which the saved record's idtabeli and idrekordu are
		// checked against below.
		form.doSetValue(UserActionsTest.control(form.getWindow().getDecorView(), "baza"), Value.getValue(46, 2));
		form.doSetValue(UserActionsTest.control(form.getWindow().getDecorView(), "idrekordu"), Value.getValue(2, 2));
		form.doSetValue(UserActionsTest.control(form.getWindow().getDecorView(), "opis"), Value.getValue("Ustalenia ze spotkania", 1));
		// The record count taken before saving is the index of the new record, since new records
		// are appended at the end.
		final int before = StubServer.biezacy().dane.tabela(48).rekordy.size();
		UserActionsTest.save(form);
		waitFor("the attachment saved", () -> StubServer.biezacy().dane.tabela(48).rekordy.size() > before);
		final JSONObject added = StubServer.biezacy().dane.tabela(48).rekordy.get(before);
		assertEquals(46, added.getInt("idtabeli"));
		assertEquals(2, added.getInt("idrekordu"));
		assertEquals("Ustalenia ze spotkania", added.optString("opis")); // the description as typed
		final Object data = added.get("zalacznik");
		// The attachment may be stored as raw bytes or as Base64 text, so both forms are accepted,
		// and the MIME decoder also skips line breaks.
		assertArrayEquals("Ustalenia ze spotkania".getBytes("UTF-8"),
				data instanceof byte[] ? (byte[]) data : java.util.Base64.getMimeDecoder().decode((String) data));
	}

	@Test
	public void picturesSharedTogetherOpenTheFormWithTheFirstOnesName() throws Exception {
		StartTest.login("jan", "haslo123");
		final ArrayList<Uri> pictures = new ArrayList<Uri>();
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			final File picture = new File(cacheDir(), name);
			Files.write(picture.toPath(), name.getBytes("UTF-8"));
			pictures.add(Uri.fromFile(picture));
		}
		final Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures)
				.setClassName("pl.solnelix.gonetdroid", ActivityDodajZalaczniki.class.getName());
		final ActivityDodajZalaczniki form = Robolectric.buildActivity(ActivityDodajZalaczniki.class, send).setup().get();
		// Only the first stream of ACTION_SEND_MULTIPLE fills the form, giving its name, its path
		// as the description and its bytes.
		assertEquals("a.jpg", form.getValueString("nazwa"));
		assertEquals(pictures.get(0).getPath(), form.getValueString("opis"));
		assertArrayEquals("a.jpg".getBytes("UTF-8"), form.getValueBlob("zalacznik")); // the first picture's bytes
	}

	@Test
	public void attachmentFormTakesItsFileFromTheFileBrowser() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// A new attachment of customer 1, as its link opens the form.
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "48?action=add&idtabeli=25&idrekordu=1");
		// The add link carries idtabeli=25 and idrekordu=1 in its query, and idrekordu is checked
		// after the save.
		final ActivityZalacznik form = start(nextStarted(main));
		// The file is written before browsing so that the browser lists it.
		Files.write(new File(BaseActivity.getExternalFilesDir(), "umowa.txt").toPath(), "Umowa serwisowa".getBytes("UTF-8"));
		menu(form, "Z pliku ...");
		final Intent browse = nextStarted(form);
		final ActivityFileBrowser browser = start(browse);
		final ListView files = (ListView) browser.findViewById(R.id.lsvList);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			final StringBuilder b = new StringBuilder();
			UserActionsTest.texts(files.getAdapter().getView(i, null, files), b);
			if (b.toString().contains("umowa.txt\n"))
				files.performItemClick(null, i, i);
		}
		// Picking a file finishes the browser, and its result is then passed to the form by hand
		// through receiveResult.
		assertTrue(browser.isFinishing());
		shadowOf(form).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// The name is stored upper-cased, so umowa.txt becomes UMOWA.TXT.
		assertEquals("UMOWA.TXT", form.getValueString("nazwa"));
		final int before = StubServer.biezacy().dane.tabela(48).rekordy.size();
		UserActionsTest.save(form);
		waitFor("the attachment saved", () -> StubServer.biezacy().dane.tabela(48).rekordy.size() > before);
		final JSONObject added = StubServer.biezacy().dane.tabela(48).rekordy.get(before);
		assertEquals("UMOWA.TXT", added.getString("nazwa"));
		assertEquals(1, added.getInt("idrekordu"));
	}

	@Test
	public void documentFileOpensFromTheListAndIsSavedAndSharedFromTheForm() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "1?action=list");
		final ActivityList documents = start(nextStarted(main));
		final ListView rows = (ListView) documents.findViewById(R.id.lsvList);
		waitFor("the documents", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		// Both paths join the directory string directly with the name, relying on its trailing
		// separator.
		final File umowa = new File(BaseActivity.getExternalFilesDir() + "umowa.txt"), cennik = new File(BaseActivity.getExternalFilesDir() + "cennik.csv");
		umowa.delete();
		cennik.delete();
		longPressAction(documents, 1, "Otwórz");
		waitFor("the file", umowa::exists);
		assertEquals("Umowa serwisowa nr 1/2026", new String(Files.readAllBytes(umowa.toPath()), "UTF-8"));

		// Record 2's form shares its file through a chooser, and the file's contents on disk show
		// that it was saved first.
		GoNetURL.Parse(documents, GoNetURL.C_GONET_URI + "1/2?action=view");
		final ActivityItem form = start(nextStarted(documents));
		menu(form, "Udostępnij dokument ...");
		final Intent share = nextStarted(form);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("towar;cena\nSerwer;12000\n", new String(Files.readAllBytes(cennik.toPath()), "UTF-8"));
	}

	@Test
	public void signatureDrawnOnTheSignScreenIsSavedInTheTask() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "46/1?action=edit");
		final ActivityItem task = start(nextStarted(main));
		((View) UserActionsTest.control(task.getWindow().getDecorView(), "podpis")).performClick();
		final Intent signIntent = nextStarted(task);
		final ActivitySign sign = start(signIntent);
		// The stroke goes to the deepest last child of the content view, which is the drawing
		// view.
		draw(sign.findViewById(android.R.id.content));
		// The menu item with id 8 ends the sign screen, and its result is handed back to the task
		// on the next line.
		assertTrue(shadowOf(sign).clickMenuItem(8));
		shadowOf(task).receiveResult(signIntent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
		UserActionsTest.save(task);
		// opt returns null until the field exists, so the wait ends as soon as any signature value
		// has been stored.
		waitFor("the signature saved", () -> UserActionsTest.record(46, 1).opt("podpis") != null);
		final Object podpis = UserActionsTest.record(46, 1).get("podpis");
		// Either bytes or text counts as a signature, as long as it is not empty.
		assertTrue(podpis instanceof byte[] ? ((byte[]) podpis).length > 0 : !podpis.toString().isEmpty());
	}

	@Test
	public void photoFromTheCameraBecomesTheAttachmentsFile() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "48?action=add&idtabeli=25&idrekordu=1");
		final ActivityZalacznik form = start(nextStarted(main));
		// The device has a camera app, and the user lets the app use the camera.
		final android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE gives the app a camera to start, and
		// CAMERA is granted beforehand.
		shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
		shadowOf(form.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		menu(form, "Z aparatu ...");
		final Intent capture = nextStarted(form);
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera writes its picture where the app asked.
		final File[] taken = form.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, taken.length);
		final android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(taken[0])) {
			picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result is RESULT_OK with no data, which is how a camera answers after writing to the
		// output it was given.
		shadowOf(form).receiveResult(capture, android.app.Activity.RESULT_OK, null);
		// "Podaj nazwę", with the picture's own name offered.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The name is applied after the dialog's OK button and ends in upper-case .JPG.
		waitFor("the photo's name", () -> form.getValueString("nazwa").endsWith(".JPG"));
		final int before = StubServer.biezacy().dane.tabela(48).rekordy.size();
		UserActionsTest.save(form);
		waitFor("the photo saved", () -> StubServer.biezacy().dane.tabela(48).rekordy.size() > before);
		final Object data = StubServer.biezacy().dane.tabela(48).rekordy.get(before).get("zalacznik");
		final byte[] jpeg = data instanceof byte[] ? (byte[]) data : java.util.Base64.getMimeDecoder().decode((String) data);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the stored bytes begin as a JPEG.
		assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
	}

	/** A stroke across the sign screen's drawing view, as a finger makes it. */
	static void draw(View root) {
		// All three events share t as their down time, so they form one gesture of down, move and
		// up.
		final long t = android.os.SystemClock.uptimeMillis();
		View v = root;
		// Walks down through the last child at each level until it reaches a view with no
		// children.
		while (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)
			v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 200, 120, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 300, 150, 0));
	}

	/** Long press on the list's row and the action of that caption on the card it shows. */
	static void longPressAction(ActivityList list, int id, String caption) {
		final ListView rows = (ListView) list.findViewById(R.id.lsvList);
		// rowOf turns the record id into the row position that the listener expects.
		final int at = PrintOutsTest.rowOf(list, id);
		// The long-click listener is called directly with a freshly built row view, since no
		// layout pass takes place.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(at, null, rows), at, id);
		final View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The caption is tapped in the dialog's own view when it is found there; otherwise tapCard
		// looks for it in the dialog.
		if (findText(card, caption) != null)
			tap(card, caption);
		else
			UserActionsTest.tapCard((AlertDialog) ShadowDialog.getLatestDialog(), caption);
	}

	/** Runs the form's action of that caption from its menu, or from its action sheet when the menu has too many. */
	static void menu(ActivityItem form, String caption) {
		// A RoboMenu filled by onCreateOptionsMenu supplies the titles, and a matching item is
		// clicked through its item id.
		final RoboMenu menu = new RoboMenu(form);
		form.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (caption.contentEquals(menu.getItem(i).getTitle())) {
				assertTrue(shadowOf(form).clickMenuItem(menu.getItem(i).getItemId()));
				return;
			}
		// When the caption is not in the menu, it is passed to UserActionsTest.tool without its
		// trailing " ...".
		UserActionsTest.tool(form, caption.replace(" ...", ""));
	}

	private static File cacheDir() {
		return org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
	}
}
