/*
 * Exercises whole screens against the server that ServerTest starts. Most tests log in as jan, act
 * on the main screen, then wait for the activity it starts with nextStarted, and inspect the
 * intent or start it with start. Recent records and the windows card rely on Robolectric steps
 * that Android would otherwise perform: focus on the record window, resume of the main screen, and
 * tasks built by task. Other tests inflate tiles, list rows and a real-graphics screenshot to
 * check sizes, icons and bound data.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.MappingWithData;
import pl.solnelix.gonetdroid.ui.ActivityLauncher;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivitySplash;
import pl.solnelix.gonetdroid.ui.ListLayoutHelper;
import pl.solnelix.gonetdroid.ui.ListLayoutInfo;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.ActivityListAdapter;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.views.CircleColorView;

/** The splash sheet, and the main screen after a real login: its bar, tiles, cards, lists, recent strip, links and files. */
public class ScreensTest extends ServerTest {

	@Test
	public void splashSheetShowsTheServersAndPicksOne() throws Exception {
		// Turning this preference on makes the splash show its server sheet at launch.
		prefs().edit().putBoolean("pref_server_pick", true).commit();
		final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		final ArrayList<View> names = new ArrayList<View>();
		// The server's name must appear once; its row is the parent's parent of the name text and
		// takes the click.
		sheet.getWindow().getDecorView().findViewsWithText(names, "Serwer zastępczy", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, names.size());
		((View) names.get(0).getParent().getParent()).performClick();
		assertFalse(sheet.isShowing());
		assertEquals("Serwer zastępczy", ((TextView) splash.findViewById(R.id.txvSplashLocation)).getText().toString());
		// The picked address is checked: the server replacement answers, so its dot turns green.
		final View dot = splash.findViewById(R.id.vSplashDot);
		// The dot's fill colour is polled because the address check answers asynchronously.
		waitFor("the green dot", () -> ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor() == splash.getColor(R.color.gp_ok));
	}

	@Test
	public void optionsMenuIsOnThePlatformActionBar() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		assertTrue(main.getActionBar().isShowing());
		final Menu menu = shadowOf(main).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.action_settings).getIcon());
		assertNotNull(menu.findItem(R.id.action_about).getIcon());
		final ArrayList<View> onBar = new ArrayList<View>();
		main.getWindow().getDecorView().findViewsWithText(onBar, "Okna...", View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertFalse(onBar.isEmpty());
	}

	@Test
	public void categoryTileOpensItsLauncherCard() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// Tiles need the loaded parameters before their long press can open the card.
		waitFor("the parameters", ParamsCache::getLoaded);
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		final int klienci = ListsTest.tileOf(tiles, "Klienci");
		// A long press on the "Klienci" tile must be handled and must open the card with that
		// category's lists.
		assertTrue(tiles.getOnItemLongClickListener().onItemLongClick(tiles, null, klienci, 0));
		final AlertDialog card = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView rows = card.getListView();
		final ViewGroup first = (ViewGroup) rows.getAdapter().getView(0, null, rows);
		// The row's first child holds the icon and a text column, and "Kontrahenci" is the first
		// text of that column.
		assertEquals("Kontrahenci", ((TextView) ((ViewGroup) ((ViewGroup) first.getChildAt(0)).getChildAt(1)).getChildAt(0)).getText().toString());
		first.getChildAt(0).performClick();
		assertFalse(card.isShowing());
		final Intent list = nextStarted(main);
		// Picking the row closes the card and starts the list activity for object type 25.
		assertEquals(ActivityList.getClass(25).getName(), list.getComponent().getClassName());
	}

	@Test
	public void smallLookSizeShrinksTileCaptions() throws Exception {
		// Look size "1" shrinks captions to 13 sp.
		prefs().edit().putString("pref_look_size", "1").commit();
		final ActivityMain main = StartTest.login("jan", "haslo123");
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		final TextView caption = (TextView) tiles.getAdapter().getView(0, null, tiles).findViewById(R.id.txvItem);
		// getTextSize is in pixels, so 13 sp becomes 13 × scaledDensity, e.g. 39 px at a
		// scaledDensity of 3.
		assertEquals(13 * main.getResources().getDisplayMetrics().scaledDensity, caption.getTextSize(), 0.01);
	}

	@Test
	public void openedRecordJoinsTheRecentStripAndReopensFromIt() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// A view link to record 1 of type 25 opens the record window.
		GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "25/1?action=view");
		final Intent opened = nextStarted(main);
		assertEquals(ActivityItem.getClass(25).getName(), opened.getComponent().getClassName());
		// Android gives the shown record window focus, after which it is listed as recent.
		Robolectric.buildActivity(ActivityItem.getClass(25), opened).setup().windowFocusChanged(true);
		// Resuming the main screen makes it rebuild the strip from the list just updated.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		final LinearLayout strip = (LinearLayout) main.findViewById(R.id.llRecent);
		assertEquals(View.VISIBLE, main.findViewById(R.id.llRecentBox).getVisibility());
		assertEquals(1, strip.getChildCount());
		strip.getChildAt(0).performClick();
		final Intent reopened = nextStarted(main);
		assertEquals(opened.getComponent(), reopened.getComponent());
		// The reopened intent carries the record id, 1, in the extra.
		assertEquals(1, reopened.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
	}

	@Test
	public void windowsListsTheOpenWindowsAndPickingOneBringsItToTheFront() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// A record opened in a new window: a new task, in which the launcher opens the link.
		final ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse(GoNetURL.C_GONET_URI + "25/1?action=view")).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)).setup().get();
		final Activity record = start(nextStarted(launcher));
		// One task per window, so the windows card has two entries to list.
		final ActivityManager.AppTask mainTask = task(main), recordTask = task(record);
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Arrays.asList(mainTask, recordTask));
		// clickMenuItem returns true only if the activity handled item 77003.
		assertTrue(shadowOf(main).clickMenuItem(77003));
		// Idling the looper lets the card appear, and later lets the tap's move to front run.
		shadowOf(Looper.getMainLooper()).idle();
		final View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The main window's label must be listed.
		assertNotNull(findText(card, "Ekran główny"));
		tap(card, "Podgląd kontrahenta");
		shadowOf(Looper.getMainLooper()).idle();
		// Only the record's task may come to front.
		assertTrue(shadowOf(recordTask).hasMovedToFront());
		assertFalse(shadowOf(mainTask).hasMovedToFront());
	}

	/** Android's task of a window, listed with the label the window gave it (Robolectric keeps no tasks). */
	private static ActivityManager.AppTask task(Activity window) {
		// RecentTaskInfo carries the label through taskDescription, which is read from the
		// activity's private field where its setTaskDescription label is kept.
		final ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
		info.taskDescription = ReflectionHelpers.getField(window, "mTaskDescription");
		final ActivityManager.AppTask task = ShadowAppTask.newInstance();
		shadowOf(task).setTaskInfo(info);
		return task;
	}

	@Test
	public void messageLinkOpensTheMessageScreen() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// Parse returns true when it handles the link; type 45 with action=new opens an empty
		// message.
		assertTrue(GoNetURL.Parse(main, GoNetURL.C_GONET_URI + "45/?action=new"));
		final Intent message = nextStarted(main);
		assertEquals(ActivityItem.getClass(45).getName(), message.getComponent().getClassName());
		// The message screen must stay open after start-up.
		assertFalse(start(message).isFinishing());
	}

	/** When the documents folder cannot take the file of a user action, it goes to the app's own files. */
	@Test
	public void fileOfAUserActionFallsBackToTheAppsFolder() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		// A directory with the file's name blocks the file at the external path. mkdirs returns
		// true only if it created the directory, so the path was free before.
		assertTrue(new File(BaseActivity.getExternalFilesDir() + "Piotr_Malinowski.vcf").mkdirs());
		final File saved = new File(BaseActivity.getAppFilesDir() + "Piotr_Malinowski.vcf");
		// The user action must save a vCard file for record 1.
		main.startItemAction(new Action(183, "Wizytówka (vCard)", 62, 4, 0, 24, "", 0), 1, null);
		// The file is written asynchronously, so the test polls for it.
		waitFor("the vCard file", saved::isFile);
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("BEGIN:VCARD"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void tilesShowTheirIconsInAScreenshot() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		final View root = main.getWindow().getDecorView();
		// 360×640 dp at xxhdpi (3 px per dp) is 1080×1920 px, matching the qualifiers above.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		final Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		new File("target").mkdirs();
		// The screenshot goes to target for inspection; the assertions below use the bitmap in
		// memory.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		// Child 0 is the first tile shown.
		final ImageView icon = (ImageView) tiles.getChildAt(0).findViewById(R.id.imgItem);
		final int[] at = new int[2];
		icon.getLocationInWindow(at);
		assertTrue(icon.getWidth() > 0);
		// The icon's middle differs from the tile just left of it.
		final int middle = at[1] + icon.getHeight() / 2;
		// Reads the pixel 2 px left of the icon, so the icon must start at least 2 px in from the
		// window's edge.
		assertFalse("no icon drawn at the first tile", shot.getPixel(at[0] + icon.getWidth() / 2, middle) == shot.getPixel(at[0] - 2, middle));
	}

	@Test
	public void everyListLayoutBindsARowOfTheList() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		final ActivityList list = ListsTest.openFromTiles(main, "Klienci", "Kontrahenci");
		final ListView rows = (ListView) list.findViewById(R.id.lsvList);
		final ActivityListAdapter adapter = ListsTest.adapter(list);
		// Checks layouts 0 through LAYOUT30 inclusive; each number must give info with the same
		// layout id.
		for (int n = 0; n <= ListLayoutHelper.LAYOUT30; n++) {
			final ListLayoutInfo info = ListLayoutHelper.getListLayoutInfo(n);
			assertEquals(n, info.getLayoutId());
			final JSONArray slots = new JSONArray();
			// Every text slot is bound to the field "skrotnazwy".
			for (String text : info.getTexts().keySet())
				slots.put(new JSONObject().put("itemName", text).put("fieldKeys", new JSONArray().put("skrotnazwy")));
			// Every icon, colour and progress slot is bound to the field "kolor".
			for (Map<String, Integer> numbers : Arrays.asList(info.getIcos(), info.getColors(), info.getProgresses()))
				for (String slot : numbers.keySet())
					slots.put(new JSONObject().put("itemName", slot).put("fieldKeys", new JSONArray().put("kolor")));
			// The mapping's id and layout id are both n, so the adapter renders the first record
			// with this layout.
			adapter.setMappingWithData(new MappingWithData(new JSONObject().put("mappingId", n).put("layoutId", n).put("caption", "x").put("data", slots)));
			final View row = adapter.getView(0, null, rows);
			for (int id : info.getTexts().values())
				assertEquals("list_item_" + n, "ACME", ((TextView) row.findViewById(id)).getText().toString());
			for (int id : info.getIcos().values())
				assertEquals("list_item_" + n, View.VISIBLE, ((ImageView) row.findViewById(id)).getVisibility());
			for (int id : info.getColors().values())
				assertEquals("list_item_" + n, View.VISIBLE, ((CircleColorView) row.findViewById(id)).getVisibility());
			for (int id : info.getProgresses().values())
				assertEquals("list_item_" + n, 3, ((ProgressBar) row.findViewById(id)).getProgress());
		}
	}


	/**
	 * The application's default preferences, the ones the app reads its settings from.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
