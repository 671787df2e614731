/*
 * Tests the settings activity as it is reached from the main screen's menu after a login;
 * openSettings starts a fresh ActivityPreferences before each test. The helpers drive preference
 * lists the way a touch does. tap finds a row by key or title in a ListView's adapter, clicks it,
 * idles the main looper and returns the list of the sub-screen dialog it opened. type and pick
 * work on the dialogs that follow. Results are read from stored preferences, preference summaries,
 * toasts and the latest dialog. A sub-screen's dialog stays open until it is dismissed, so a test
 * that moves on dismisses it first.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.ActivityPreferences;

/** The settings as a user opens them from the main screen: every screen, the search, the three dialog settings and the rules of a change. */
public class PreferencesTest extends ServerTest {

	/**
	 * The settings activity opened before each test; every test starts from its root list.
	 */
	private ActivityPreferences prefs;

	@Before
	public void openSettings() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		shadowOf(main).clickMenuItem(R.id.action_settings);
		prefs = start(nextStarted(main));
	}

	@Test
	public void everyScreenOpensFromTheSettingsList() {
		final List<String> screens = new ArrayList<String>();
		// Only root-level entries are collected, in the order they appear, which the next
		// assertion fixes.
		for (int i = 0; i < prefs.getPreferenceScreen().getPreferenceCount(); i++)
			screens.add(prefs.getPreferenceScreen().getPreference(i).getKey());
		assertEquals("[screen_pref_server, screen_pref_data, screen_pref_notification, screen_pref_lists, screen_pref_korespondencja, "
				+ "screen_pref_zamowienia, screen_pref_zdjecia, screen_pref_look, screen_pref_widget, screen_pref_other, screen_pref_cache]", screens.toString());
		for (String key : screens) {
			// Each screen opens as a dialog, which is dismissed before the next tap so that only
			// one is showing.
			final ListView list = tap(prefs.getListView(), key);
			final PreferenceScreen screen = (PreferenceScreen) prefs.findPreference(key);
			assertTrue(key, screen.getDialog().isShowing());
			// The adapter must show at least as many rows as the screen has direct preferences.
			assertTrue(key, list.getAdapter().getCount() >= screen.getPreferenceCount());
			screen.getDialog().dismiss();
		}
		// The stored server address shows as its summary; the notification screen (API 26+) has no sound, light or vibration.
		assertEquals("127.0.0.1", prefs.findPreference("pref_server_address_1").getSummary());
		assertNull(prefs.findPreference("pref_notification_sound"));
		assertNotNull(prefs.findPreference("pref_notification_time"));
	}

	@Test
	public void searchFindsASettingAndOpensOnlyItsScreen() throws Exception {
		// RoboMenu collects the items onCreateOptionsMenu adds, so the search entry can be found
		// by its id, 1.
		final RoboMenu menu = new RoboMenu(prefs);
		prefs.onCreateOptionsMenu(menu);
		assertEquals("Szukaj w ustawieniach", menu.findItem(1).getTitle().toString());
		shadowOf(prefs).clickMenuItem(1);
		final AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view holds the query field and the results list, and both are found
		// by type.
		final View box = search.findViewById(android.R.id.custom);
		// Typed without Polish letters and in another order than the title "Zapamiętywanie hasła".
		find(box, EditText.class).setText("haslo zapamiet");
		final ListView found = find(box, ListView.class);
		// Filtering happens as the text is set: the count is read right after, without idling.
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Zapamiętywanie hasła", ((TextView) found.getAdapter().getView(0, null, found).findViewById(android.R.id.text1)).getText().toString());
		find(box, EditText.class).setText("xyzzy");
		// A query with no match empties the list and shows a message inside the box.
		assertEquals(0, found.getAdapter().getCount());
		assertNotNull(findText(box, "Nic nie pasuje - spróbuj innego słowa."));

		// The hint's own examples find their screens.
		find(box, EditText.class).setText("odcisk");
		assertEquals("Inne", ((TextView) found.getAdapter().getView(0, null, found).findViewById(android.R.id.text1)).getText().toString());
		find(box, EditText.class).setText("widget");
		assertEquals("Widgety", ((TextView) found.getAdapter().getView(0, null, found).findViewById(android.R.id.text1)).getText().toString());

		find(box, EditText.class).setText("Dioda");
		assertEquals("the light is left out of the index on API 26+", 0, found.getAdapter().getCount());
		find(box, EditText.class).setText("odswiezaj");
		// Clicking the only result closes the search and starts a new settings activity with the
		// screen's key as its intent action.
		found.performItemClick(null, 0, 0);
		assertFalse(search.isShowing());
		final Intent screen = nextStarted(prefs);
		assertEquals("screen_pref_lists", screen.getAction());
		final ActivityPreferences lists = start(screen);
		assertNotNull(lists.getPreferenceScreen().findPreference("pref_lists_auto_refresh"));
		// The started activity shows only that screen's 7 preferences, with no root entries.
		assertNull(lists.getPreferenceScreen().findPreference("screen_pref_server"));
		assertEquals(7, lists.getPreferenceScreen().getPreferenceCount());
		// A screen opened alone offers no search.
		final RoboMenu none = new RoboMenu(lists);
		lists.onCreateOptionsMenu(none);
		assertNull(none.findItem(1));
	}

	@Test
	public void clearCacheClearsOnlyWhenConfirmed() {
		// Read by reflection. The test relies on the clear action emptying this same map instance,
		// not replacing it, so that its emptiness is seen here.
		final Map<?, ?> responses = ReflectionHelpers.getStaticField(ResponseCache.class, "responseCache");
		assertFalse("the login's answers are kept", responses.isEmpty());
		final ListView cache = tap(prefs.getListView(), "screen_pref_cache");
		tap(cache, "pref_cache_clear_response");
		// Declining must leave the cache as it was.
		FormsTest.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(responses.isEmpty());
		tap(cache, "pref_cache_clear_response");
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(responses.isEmpty());
		assertEquals("Wyczyszczono", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void memoryAndNetworkUsageShowTheirFigures() {
		// Both rows here are matched by their shown title rather than a key.
		tap(tap(prefs.getListView(), "screen_pref_cache"), "Zużycie pamięci");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Utils.formatSize(Runtime.getRuntime().maxMemory()), ((TextView) d.findViewById(R.id.txvMax)).getText().toString());
		assertFalse(((TextView) d.findViewById(R.id.txvUsed)).getText().toString().isEmpty());
		// Read-only dialogs: the negative button exists but is not shown.
		assertFalse("read-only: no cancel button", d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dismissal run before the next screen is tapped.
		shadowOf(Looper.getMainLooper()).idle();

		tap(tap(prefs.getListView(), "screen_pref_data"), "Zużycie danych");
		d = ShadowAlertDialog.getLatestAlertDialog();
		// The start time shows in the yyyy.MM.dd HH:mm pattern, built here with the same formatter
		// the screen uses.
		assertEquals(Utils.formatDateTime(new java.util.Date(Utils.getApp().getStart()), "yyyy.MM.dd HH:mm"),
				((TextView) d.findViewById(R.id.txvStart)).getText().toString());
		assertEquals(Utils.formatSize(Utils.getApp().getTotalBytes()), ((TextView) d.findViewById(R.id.txvTotal)).getText().toString());
		assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
	}

	@Test
	public void changesAreCheckedAsTheyAreStored() {
		// Mobile data asks first; "Nie" switches it off again.
		final ListView data = tap(prefs.getListView(), "screen_pref_data");
		tap(data, "pref_data_use_mobile");
		FormsTest.answer(DialogInterface.BUTTON_NEGATIVE);
		// Answering no leaves the preference off both in storage and in the checkbox.
		assertFalse(Utils.getApp().getPref().getBoolean("pref_data_use_mobile", true));
		assertFalse(((CheckBoxPreference) prefs.findPreference("pref_data_use_mobile")).isChecked());
		((PreferenceScreen) prefs.findPreference("screen_pref_data")).getDialog().dismiss();

		// More than 1000 rows a page is cut to 1000; a JPEG quality out of 30-100 is set to the nearest bound.
		type(tap(prefs.getListView(), "screen_pref_lists"), "pref_lists_default_rec_count", "5000");
		// The clamp shows in three places: the stored string, the summary and a toast.
		assertEquals("1000", Utils.getApp().getPref().getString("pref_lists_default_rec_count", ""));
		assertEquals("1000", prefs.findPreference("pref_lists_default_rec_count").getSummary());
		assertEquals("Maksymalna wartość wynosi 1000", ShadowToast.getTextOfLatestToast());
		type(tap(prefs.getListView(), "screen_pref_zdjecia"), "pref_zdjecia_quality", "5");
		assertEquals("30", Utils.getApp().getPref().getString("pref_zdjecia_quality", ""));
	}

	@Test
	public void startActionAndPasswordModeArePickedOnTheOtherScreen() {
		final ListView other = tap(prefs.getListView(), "screen_pref_other");
		// Each pick reads the latest dialog, so each tap must have replaced the chooser with the
		// next one.
		tap(other, "pref_other_start_url");
		pick("Pozycja z ekranu głównego");
		pick("Klienci");
		pick("Kontrahenci");
		// The last pick stores a gonet list URI for table 25 and shows its caption as the summary.
		assertEquals("gonet://25?action=list", Utils.getApp().getPref().getString("pref_other_start_url", ""));
		assertEquals("Kontrahenci", prefs.findPreference("pref_other_start_url").getSummary());

		// "Don't remember the password" wipes a remembered one and says so.
		Utils.getApp().getPref().edit().putString("pref_other_default_password", "haslo123").commit();
		tap(other, "pref_security_password_mode");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The choice takes effect only after the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", Utils.getApp().getPref().getString("pref_other_default_password", null));
		assertFalse(Utils.getApp().getPref().getBoolean("pref_other_allow_store_password", true));
		// The confirmation is a new dialog, read as the latest one.
		assertEquals("Hasło nie będzie zapamiętane", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Taps the setting (by key or title) in a shown settings list; returns the list of the screen it opens, if any. */
	static ListView tap(ListView list, String keyOrTitle) {
		final ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final Object item = adapter.getItem(i);
			// A row matches by key or by title; contentEquals compares against the title's
			// CharSequence. Rows that are not Preferences are skipped, and the first match wins.
			if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
					|| keyOrTitle.contentEquals(((Preference) item).getTitle()))) {
				// Clicks with the row's own view, so the list's item click handling runs as it
				// does for a touch.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Idling lets the dialog and any work posted to the main looper run before the
				// caller checks the result.
				shadowOf(Looper.getMainLooper()).idle();
				final Dialog d = item instanceof PreferenceScreen ? ((PreferenceScreen) item).getDialog() : null;
				// Only a PreferenceScreen opens a dialog, so any other preference, or a screen
				// without a dialog, yields null.
				return d == null ? null : (ListView) d.findViewById(android.R.id.list);
			}
		}
		// Reached when the row is not in this adapter, for example because it belongs to another
		// screen.
		throw new AssertionError("no setting " + keyOrTitle + " shown");
	}

	/** Taps the row whose caption begins with the text on the shown card chooser. */
	private static void pick(String caption) {
		final ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// The caption is matched as a prefix of any TextView in the row.
			View v = withText(rows.getAdapter().getView(i, null, rows), caption);
			// Walks up to the nearest ancestor that has a click listener, because the matched text
			// view itself may not handle clicks.
			while (v != null && !v.hasOnClickListeners())
				v = (View) v.getParent();
			// The first row whose caption leads to a clickable view wins; a row without a match
			// gives null and the search moves on.
			if (v != null) {
				v.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + caption);
	}

	/**
	 * Depth-first search: the root is tested before its children, in order, and the first TextView
	 * whose text starts with the given text is returned, or null when there is none.
	 */
	private static View withText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types a value into a text setting's dialog and confirms it. */
	private static void type(ListView list, String key, String value) {
		tap(list, key);
		((EditTextPreference) setting(list, key)).getEditText().setText(value);
		// Confirming stores the typed value, and the app's checks then run on it.
		FormsTest.answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Uses the same key lookup as tap but without clicking, and returns null when the key is not a
	 * row of this list.
	 */
	private static Object setting(ListView list, String key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				return list.getAdapter().getItem(i);
		return null;
	}

}
