/*
 * Runs the launcher screen: a grid of actions filtered by the current category, a strip of recent
 * items, an action bar whose counted items are ordered by usage, and menu entries for switching
 * between a service account and an operator. onCreate takes the actions from the intent or the
 * saved bundle, builds the grid and fires quiet requests for parameters, user info and licence. A
 * successful user-info response calls start(), which opens startup lists or goNetURLs.
 * currentCategoryId is shared by the adapter, title, recent strip and back handling. tableIds is a
 * queue that is drained one list per completed request.
 */
package pl.solnelix.gonetdroid.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetLicence;
import pl.solnelix.gonetdroid.requests.RequestGetMessageCount;
import pl.solnelix.gonetdroid.requests.RequestGetUserInfo;
import pl.solnelix.gonetdroid.requests.RequestLogout;
import pl.solnelix.gonetdroid.requests.RequestPing;
import pl.solnelix.gonetdroid.requests.RequestSwitchUser;
import pl.solnelix.gonetdroid.requests.RequestSwitchUserList;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseAuthorize;
import pl.solnelix.gonetdroid.responses.ResponseGetUserInfo;
import pl.solnelix.gonetdroid.responses.ResponseSwitchUsers;
import pl.solnelix.gonetdroid.ui.base.BaseBoundedActivity;
import pl.solnelix.gonetdroid.ui.system.KSeFAkcje;

/**
 * Main launcher activity: a grid of actions grouped by categories.
 */

public class ActivityMain extends BaseBoundedActivity implements AdapterView.OnItemClickListener {

	/**
	 * The same key is used by loadUsageStats and countUsage, so clicks counted here feed the
	 * ordering computed in barOrder.
	 */
	private static final String BAR_STATS_SCREEN = "ActivityMain_bar";
	/**
	 * These ids are added by code rather than inflated from the menu resource, and they are
	 * dispatched in onExtrasClick(int, int).
	 */
	private static final int MENU_CODES = 77021; // "Kody logowania" - authenticator
	private static final int MENU_SWITCH_USER = 77022; // "Przełącz na operatora"
	private static final int MENU_SWITCH_BACK = 77023; // "Wróć na konto serwisowe"

	private GridView gdvMain = null; // Grid view component
	private ActivityMainAdapter adapter = null; // Grid adapter

	private Actions actions = null; // List of actions received as intent parameters
	/**
	 * Set on every grid click once parameters are loaded, and kept across recreation through the
	 * saved bundle.
	 */
	private int lastActionIndex = -1; // Last clicked item index
	private int lastIco = 0; // Current icon (category)
	/**
	 * -1 means top level, -2 means grouping is off (set by setCurrentCategoryId), and a positive
	 * value is the id of an open category.
	 */
	private int currentCategoryId = -1; // Current category
	/**
	 * Compared against the current time in onBackPressed; a second press within 2500 ms closes the
	 * app.
	 */
	private long lastBackPressed = 0; // Time of last back button press
	/**
	 * Consumed from the front by runLists, one table per call.
	 */
	private ArrayList<Integer> tableIds = null; // Tables for which list activities are opened at start
	/**
	 * onResume compares this with IcoHelper.isClassic() to detect a change of icon set made
	 * elsewhere.
	 */
	private boolean classicIcons = IcoHelper.isClassic(); // Last icon set type "classic" flag
	private String categoryCaption = null; // Current category caption
	/**
	 * Kept because updateTitle clears the subtitle inside a category and must restore it at top
	 * level.
	 */
	private String versionSubtitle = null; // Cached app version subtitle (used as default subtitle)
	/**
	 * Set when a ping finds the session expired, and consumed by onActivityResult for the login
	 * result.
	 */
	private boolean scanAfterLogin = false; // Re-open scanner after re-login (session expired)
	/**
	 * Lets onDestroy tell a restart from a real close, so closeApp is not called during
	 * restartApp.
	 */
	private boolean restarting = false; // restartApp() in progress
	/**
	 * Stays null when action suggestions are disabled; barOrder then falls back to fixed ranks.
	 */
	private JSONObject barStats = null; // Loaded usage stats (for ordering actions on bar)

	/**
	 * Activity create.
	 * Save passed data.
	 * Instantiate components.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// App version to sub-title
		String subtitle = "wersja " + getApp().getVersionName();
		getActionBar().setSubtitle(subtitle); 
		// Stored so updateTitle can put this text back after a category view has cleared the
		// subtitle.
		versionSubtitle = subtitle;
		
		// On a fresh start the actions come from the intent and notifications are set up once.
		// After recreation they come from the bundle, and notification setup is skipped.
		if (savedInstanceState == null) {
			// Start actions
			actions = getIntent().getParcelableExtra("pl.solnelix.gonetdroid.ACTIONS");
			// First launch: setup notification service
			setupNotificationService(this, getApp().getPref(), true);
		} else {
			// Application state restored
			actions = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.ACTIONS");
			categoryCaption = savedInstanceState.getString("categoryCaption");
		}
		// Set global launcher actions (they are used by BaseBoundedActivity)
		launcherActions = actions;

		if (savedInstanceState != null) {
			lastActionIndex = savedInstanceState.getInt("pl.solnelix.gonetdroid.ITEMINDEX");
			lastIco = savedInstanceState.getInt("pl.solnelix.gonetdroid.ICO");
			currentCategoryId = savedInstanceState.getInt("pl.solnelix.gonetdroid.CURRENTCATEGORYID");
			lastBackPressed = savedInstanceState.getLong("pl.solnelix.gonetdroid.LASTBACKPRESSED");
			tableIds = savedInstanceState.getIntegerArrayList("pl.solnelix.gonetdroid.TABLEIDS");
			// Applies the restored icon to the bar and writes it back into lastIco.
			setIco(lastIco);
		}
		
		// Components
		setContentView(R.layout.activity_main);
		// The adapter created here reads actions and currentCategoryId, so both must already be
		// set. actions must be non-null because the adapter calls byCategory on it.
		initializeComponents();
		
		// Cache parameters
		if (!ParamsCache.getLoaded()) {
			// Grid clicks do nothing useful until parameters are loaded; onItemClick repeats this
			// request if they are still missing.
			executeRequest(ParamsCache.getRequest());
		}
		// User information and message count
		if (getSession().getUserId() <= 0) {
			// A user id of 0 or less means no user info is in the session yet. The response to
			// this request is what triggers start() in onResponse.
			executeRequest(new RequestGetUserInfo().asQuiet());
			executeRequest(new RequestGetMessageCount(0).asQuiet());
		}
		// Retrieve support ending date
		if (getSession().getLicenceSupportDate() <= 0) {
			// A licence support date of 0 or less is treated as not yet known.
			executeRequest(new RequestGetLicence(Utils.getDeviceId(this)).asQuiet());
		}

		// Runs only on a fresh start, so a rotation does not repeat the check.
		if (savedInstanceState == null)
			checkNotificationsEnabled();

	}

	@Override
	protected String getWindowLabel() {
		// Example: with category 5 open and caption "Klienci", the label becomes "Ekran główny -
		// Klienci". At top level, or with an empty caption, it is "Ekran główny".
		return currentCategoryId > 0 && !Utils.isEmpty(categoryCaption)
				? "Ekran główny - " + categoryCaption : "Ekran główny";
	}

	/**
	 * Refresh recent items and icon set, ask about the change list after an update.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateRecent();
		// Change launcher icon set if needed
		if (classicIcons != IcoHelper.isClassic()) {
			classicIcons = !classicIcons;
			if (adapter != null)
				adapter.notifyDataSetInvalidated();
			setIco(lastIco);
			invalidateOptionsMenu();
		}
		
		// Application updated dialog question: conditions checking
		if (Utils.compareVersion(getApp().getVersionName(), getApp().readPrefString("pref_other_version", "")) > 0) {
			executeDialog(
				4,
				getDialogQuestionArgs("Zaaktualizowano aplikację mobilną GoNet CRM\r\nCzy chcesz wyświetlić listę zmian ?", "", new ParcelableOnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						super.onClick(dialog, which);
						if (which == DialogInterface.BUTTON_POSITIVE) {
							startWebViewActivity("https://www.crm-vendor.example/changelog/?&p=gonetdroid&l=513&c=50&n=" + getApp().getPref().getString("pref_server_licence_number", ""));
							getApp().writePrefString("pref_other_version", getApp().getVersionName());
						}
					}
				})
			);
		}
	}

	/**
	 * Handle user information response: save it in the session and start.
	 */
	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		// The processed flag keeps this response from being handled twice along the chain of
		// handlers.
		if (!response.isProcessed()) {
			if (response.getRequest() instanceof RequestGetUserInfo) {
				// start() runs only on successful user info. A failure clears the session user
				// info instead.
				if (response.isOK()) {
					// User information retrieved, save session data
					getSession().setUserInfo(((ResponseGetUserInfo) response).getValue());
					start();
				} else {
					getSession().setUserInfo(null);
				}
				response.setProcessed(true);
			}
		}
	}

	/**
	 * When activity is killed by the system
	 * Here we must save all variables with restorable data
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match the ones read in onCreate. categoryCaption uses a short key, and
		// onCreate reads it with that same key.
		outState.putParcelable("pl.solnelix.gonetdroid.ACTIONS", actions);
		outState.putInt("pl.solnelix.gonetdroid.ITEMINDEX", lastActionIndex);
		outState.putInt("pl.solnelix.gonetdroid.ICO", lastIco);
		outState.putInt("pl.solnelix.gonetdroid.CURRENTCATEGORYID", currentCategoryId);
		outState.putLong("pl.solnelix.gonetdroid.LASTBACKPRESSED", lastBackPressed);
		outState.putIntegerArrayList("pl.solnelix.gonetdroid.TABLEIDS", tableIds);
		outState.putString("categoryCaption", categoryCaption);
	}
	
	/**
	 * Update window title and sub-title
	 */
	private void updateTitle() {
		// Inside a category the caption replaces the title and the subtitle is hidden.
		if (currentCategoryId > 0 && !Utils.isEmpty(categoryCaption)) {
			// Category - title is category caption
			getActionBar().setTitle(categoryCaption);
			getActionBar().setSubtitle(null);
		} else {
			// Top level - default title/subtitle
			getActionBar().setTitle(R.string.activity_main_title);
			// Default subtitle with switched account name or app version
			String switchName = getSession().getSwitchUserName();
			// After an operator switch, the subtitle shows "Konto: " and the operator name instead
			// of the version.
			getActionBar().setSubtitle(Utils.isEmpty(switchName) ? versionSubtitle : "Konto: " + switchName);
		}
		// The recent strip depends on the category, so it is refreshed whenever the title changes.
		updateRecent();
	}

	@Override
	protected void onRecentChanged() {
		updateRecent();
	}

	@SuppressWarnings("deprecation")
	private void updateRecent() {
		View strip = findViewById(R.id.llRecentBox);
		final LinearLayout box = (LinearLayout) findViewById(R.id.llRecent);
		// The method returns quietly when the layout has no recent strip.
		if (strip == null || box == null) return;
		// Cards are rebuilt from scratch on every call, so repeated calls never duplicate them.
		box.removeAllViews();
		// Recent items appear only when they are enabled and the top level is shown (id -1 or -2).
		// Otherwise an empty array hides the strip.
		final JSONArray items = (isRecentEnabled() && currentCategoryId <= 0)
				? getRecentItems() : new JSONArray();
		if (items.length() == 0) {
			strip.setVisibility(View.GONE);
			return;
		}
		// Sizes are given in dp and converted with the density; for example, 32 dp at density 2.0
		// gives a 64 px icon.
		float d = getResources().getDisplayMetrics().density;
		for (int i = 0; i < items.length(); i++) {
			final JSONObject it = items.optJSONObject(i);
			// Entries that are not JSON objects are skipped.
			if (it == null) continue;
			LinearLayout card = new LinearLayout(this);
			card.setOrientation(LinearLayout.HORIZONTAL);
			card.setGravity(android.view.Gravity.CENTER_VERTICAL);
			card.setBackgroundResource(R.drawable.kafelek_tlo);
			int pad = Math.round(7 * d);
			card.setPadding(pad, pad, Math.round(12 * d), pad);
			View ico = new ImageView(this);
			((ImageView) ico).setBackgroundResource(R.drawable.lista_lead_tlo);
			((ImageView) ico).setPadding(Math.round(6 * d), Math.round(6 * d), Math.round(6 * d), Math.round(6 * d));
			// Key "i" holds the icon code; -1 is passed when it is missing.
			IcoHelper.setImagePng((ImageView) ico, it.optInt("i", -1));
			int is = Math.round(32 * d);
			card.addView(ico, new LinearLayout.LayoutParams(is, is));
			LinearLayout txts = new LinearLayout(this);
			txts.setOrientation(LinearLayout.VERTICAL);
			txts.setPadding(Math.round(8 * d), 0, 0, 0);
			TextView n = new TextView(this);
			// "n" is the main caption and "k" the secondary line. The secondary view is hidden
			// when "k" is empty.
			n.setText(it.optString("n"));
			n.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
			n.setSingleLine(true);
			n.setEllipsize(android.text.TextUtils.TruncateAt.END);
			n.setMaxWidth(Math.round(150 * d));
			txts.addView(n);
			TextView k = new TextView(this);
			k.setText(it.optString("k"));
			k.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
			k.setTextColor(getColor(R.color.gp_text3));
			k.setSingleLine(true);
			k.setEllipsize(android.text.TextUtils.TruncateAt.END);
			k.setMaxWidth(Math.round(150 * d));
			k.setVisibility(Utils.isEmpty(it.optString("k")) ? View.GONE : View.VISIBLE);
			txts.addView(k);
			card.addView(txts);
			card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A plain click opens the item in the current window.
					openRecentItem(it, false);
				}
			});
			card.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new android.app.AlertDialog.Builder(ActivityMain.this).setTitle(it.optString("n"))
							.setItems(new String[]{"Otwórz", "Otwórz w nowym oknie"}, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(android.content.DialogInterface d, final int which) {
									// The choice runs after a 220 ms delay. Index 1 ("Otwórz w
									// nowym oknie") opens a new window; index 0 opens in place.
									gdvMain.postDelayed(new Runnable() {
										@Override
										public void run() {
											openRecentItem(it, which == 1);
										}
									}, 220);
								}
							}).show();
					return true;
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = Math.round(8 * d);
			box.addView(card, lp);
		}
		strip.setVisibility(View.VISIBLE);
		final View hsv = findViewById(R.id.hsvRecent); // reset do lewej
		// The scroll reset is posted so it runs after the new cards are laid out, leaving the
		// strip at its left edge.
		if (hsv != null) hsv.post(new Runnable() { @Override public void run() { hsv.scrollTo(0, 0); } });
	}

	private static boolean isCountedBarItem(int id) {
		// Only these four bar items take part in usage ranking; all other items keep the base
		// class priority.
		return id == R.id.action_settings || id == 77011
				|| id == 77003 || id == R.id.action_about;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stats are reloaded every time the menu is prepared, so the ranking reflects the latest
		// counts.
		barStats = isSuggestActionsEnabled() ? loadUsageStats(BAR_STATS_SCREEN) : null;
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean onExtrasClick(MenuItem item) {
		if (barStats != null && isCountedBarItem(item.getItemId())) {
			// Clicks are counted only while suggestions are enabled. invalidateOptionsMenu makes
			// the new ranking apply at once.
			countUsage(BAR_STATS_SCREEN, item.getItemId());
			invalidateOptionsMenu(); // zmiana rankingu od razu
		}
		return super.onExtrasClick(item);
	}

	private static int barFixedRank(int id) {
		// Settings, scanner, windows and about get fixed ranks 1 to 4; any other id gets 0.
		return id == R.id.action_settings ? 1 : id == 77011 ? 2
				: id == 77003 ? 3 : id == R.id.action_about ? 4 : 0;
	}

	private int barOrder(int id) {
		int cnt = barStats != null ? barStats.optInt(String.valueOf(id), 0) : 0;
		// Lower values come first. Three uses give 47, 40 uses or more give 10, and fewer than
		// three give 50 plus the fixed rank (settings 51 up to about 54). Items used at least
		// three times therefore always come before the others.
		return cnt >= 3 ? 50 - Math.min(cnt, 40) : 50 + barFixedRank(id); // używane min. 3 razy: 10..47 (częstsze wyżej), reszta: 50 + stała pozycja
	}

	@Override
	protected int getBarPriority(MenuItem item) {
		return isCountedBarItem(item.getItemId()) ? barOrder(item.getItemId()) : super.getBarPriority(item);
	}

	/**
	 * Start first program window depending on startup parameters.
	 */
	private void start() {

		int[] startTableIds = getApp().getStartTableIds();
		// Startup tables are copied into the tableIds queue and then cleared in the app object, so
		// they open only once.
		if (startTableIds != null && startTableIds.length > 0) {
			// Start tables lists
			tableIds = new ArrayList<Integer>(startTableIds.length);
			for (int i = 0; i < startTableIds.length; i++)
				tableIds.add(startTableIds[i]);
			// Only the first list opens here; onTaskComplete opens each of the rest.
			runLists();
			getApp().setStartTableIds(null);
		}
		
		String startGoNetURL = getApp().getStartGoNetURL();
		if (!Utils.isEmpty(startGoNetURL)) {
			// Start goNetURL
			if (GoNetURL.IsValid(startGoNetURL))
				GoNetURL.Parse(this, startGoNetURL);
			// The startup URL is cleared whether or not it was valid.
			getApp().setStartGoNetURL(null);
		}
		
		// The session or preference start URL is used only when neither startup tables nor a
		// startup URL were given.
		boolean started = (startTableIds != null && startTableIds.length > 0) || !Utils.isEmpty(startGoNetURL);
		if (!started) {
			// Start URL from the session, otherwise from settings
			String autoURL = getSession().getStartURL();
			if (Utils.isEmpty(autoURL))
				autoURL = getApp().readPrefString("pref_other_start_url", ""); // from settings
			if (!Utils.isEmpty(autoURL) && GoNetURL.IsValid(autoURL))
				GoNetURL.Parse(this, autoURL);
		}
		
	}

	/**
	 * goNetURL uruchamiający daną akcję;
	 * null gdy akcja nie ma takiego adresu.
	 */
	public static String startURLFor(Action action) {
		// Example: a type 3 action with table id 12 gives C_GONET_URI + "12?action=list". Types
		// other than 3 and 4, and a non-positive id, give null.
		if (action.getActionType() == 4 && action.getId() > 0) // narzędzie: 122/{Id}?action=run
			return GoNetURL.C_GONET_URI + "122/" + action.getId() + "?action=run";
		if (action.getActionType() == 3 && action.getTableId() > 0) // tabela: {TableId}?action=list
			return GoNetURL.C_GONET_URI + action.getTableId() + "?action=list";
		return null;
	}

	/**
	 * Get and instantiate UI components.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void initializeComponents() {
		super.initializeComponents();

		// Main window
		gdvMain = (GridView) getControl(R.id.gdvMain);
		adapter = new ActivityMainAdapter(this);
		gdvMain.setAdapter(adapter);
		// Re-applies the grouping preference, which can turn the stored category into -2.
		setCurrentCategoryId(currentCategoryId);
		// Click events
		gdvMain.setOnItemClickListener(this);
		gdvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
				Action action = (Action)adapter.getItem(position);
				// Long clicks are consumed only when parameters are loaded. A category (type -1)
				// opens the launcher chooser instead of the open dialog.
				if (action != null && ParamsCache.getLoaded()) {
					if (action.getActionType() == -1)
						showLauncherChooser(action.getId(), action.getCaption());
					else
						new android.app.AlertDialog.Builder(ActivityMain.this).setTitle(action.getCaption())
								.setItems(new String[]{"Otwórz", "Otwórz w nowym oknie"}, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(android.content.DialogInterface d, int which) {
										if (which == 1)
											gdvMain.postDelayed(new Runnable() {
												@Override
												public void run() {
													runActionInNewWindow(action);
												}
											}, 220);
										else
											onItemClick(null, null, position, 0);
									}
								}).show();
					return true;
				}
				// Returning false leaves the long click unhandled.
				return false;
			}
		});
		
		updateTitle();

		ImageView logo = (ImageView)findViewById(android.R.id.home);
		// Main icon (if present)
		if (logo != null)
			setIco(0);
		
	}

	/**
	 * Activity menu.
	 * Throws event onExtrasClick(id)
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		barStats = isSuggestActionsEnabled() ? loadUsageStats(BAR_STATS_SCREEN) : null;
		// Settings and about are removed and added again so that their order comes from barOrder
		// rather than the resource.
		menu.removeItem(R.id.action_settings);
		menu.removeItem(R.id.action_about);
		MenuItem m = menu.add(0, R.id.action_settings, barOrder(R.id.action_settings), R.string.action_settings);
		m.setIcon(IcoHelper.getIcoResId(941));
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		m = menu.add(0, R.id.action_about, barOrder(R.id.action_about), R.string.action_about);
		m.setIcon(IcoHelper.getIcoResId(71));
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		m = menu.findItem(R.id.action_finish);
		if (m != null)
			m.setIcon(IcoHelper.getIcoResId(852));
		// The scanner item has no named constant; onExtrasClick handles 77011 with
		// startScannerChecked.
		m = menu.add(0, 77011, barOrder(77011), "Skaner kodów");
		m.setIcon(IcoHelper.getIcoResId(866));
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (hasWindowsMenu()) {
			m = menu.add(0, 77003, barOrder(77003), "Okna...");
			m.setIcon(IcoHelper.getIcoResId(35));
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// Kody logowania - poza paskiem
		menu.add(0, MENU_CODES, 900, "Kody logowania").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		// Konto usługowe -> przełącz na operatora / wróć na konto serwisowe (poza paskiem)
		if (getSession().isServiceAccount())
			menu.add(0, MENU_SWITCH_USER, 901, "Przełącz na operatora...").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		// A service account and a switched operator session each offer only their own direction of
		// switching.
		if (getSession().isServiceSwitch())
			menu.add(0, MENU_SWITCH_BACK, 901, "Wróć na konto serwisowe").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Tylko faktyczne zamknięcie, nie restart
		if (isFinishing() && !restarting)
			closeApp(false);
		super.onDestroy();
	}

	/**
	 * Do back operation:
	 * - return to previous view
	 * - or close the window
	 */
	@Override
	public void onBackPressed() {
		// In a category, back returns to the top level. At top level, presses 2000 ms apart close
		// the app, while a gap over 2500 ms only shows the toast and restarts the timer.
		if (currentCategoryId > 0) {
			setCurrentCategoryId(-1);
			setIco(0);
			categoryCaption = null;
			updateTitle();
		} else {
			// Top-level (-1): closing confirmation
			if (System.currentTimeMillis() - lastBackPressed > Const.Ui.INTERVAL_CLOSE) {
				lastBackPressed = System.currentTimeMillis();
				getApp().toastShort("Naciśnij ponownie aby zakończyć");
			} else {
				closeApp(true);
			}
		}
	}

	/**
	 * Menu actions.
	 */
	@Override
	public boolean onExtrasClick(int menuId, int id) {
		switch (menuId) {
		case 6:
			// doTest has an empty body, so this case only consumes the click.
			doTest();
			break;
		case 77011:
			startScannerChecked();
			break;
		case MENU_CODES:
			startActivity(new Intent(this, ActivityAuthenticator.class));
			break;
		case MENU_SWITCH_USER:
			chooseSwitchUser();
			break;
		case MENU_SWITCH_BACK:
			switchBack();
			break;
		default:
			return super.onExtrasClick(menuId, id);
		}
		return true;
	}

	/** Konto usługowe -> wybór operatora do przełączenia (lista z serwera). */
	private void chooseSwitchUser() {
		executeRequest(new RequestSwitchUserList().setOnResponseCallback(new OnResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if (!response.isOK()) { processResponseError(response); return; }
				// ids and names are filled in the same loop, so the same index in each refers to
				// the same operator.
				DataSet ds = ((ResponseSwitchUsers) response).getDataSet();
				final ArrayList<Integer> ids = new ArrayList<Integer>();
				final ArrayList<String> names = new ArrayList<String>();
				for (ds.first(); !ds.eof(); ds.next()) {
					ids.add(ds.getValue("id").asInteger());
					names.add(ds.getValue("name").asString());
				}
				// With no operators the dialog is not shown.
				if (ids.isEmpty()) { getApp().toastLong("Brak operatorów do przełączenia."); return; }
				new android.app.AlertDialog.Builder(ActivityMain.this).setTitle("Przełącz na operatora")
						.setItems(names.toArray(new String[names.size()]), new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface d, int which) {
								switchUser(ids.get(which), names.get(which));
							}
						}).setNegativeButton("Anuluj", null).show();
			}
		}));
	}

	/** Przełączenie na operatora -> nowa sesja -> restart aplikacji. */
	private void switchUser(int userId, String name) {
		executeRequest(new RequestSwitchUser(userId).setOnResponseCallback(new OnResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if (!response.isOK()) { processResponseError(response); return; }
				ResponseAuthorize atc = (ResponseAuthorize) response;
				// The new session id replaces the current one before restarting. The operator name
				// is then shown in the subtitle by updateTitle.
				getSession().setId(atc.getSessionId());
				getSession().setService(false, true);
				getSession().setSwitchUser(userId, name); // pasek: "Konto: <operator>"
				restartApp(true);
			}
		}));
	}

	/** Powrót na konto serwisowe -> wylogowanie operatora -> restart. */
	private void switchBack() {
		// The id is read first because setId(-1) below overwrites it. The logout request is sent
		// without waiting, and the restart follows immediately.
		final int sid = getSession().getId();
		if (sid > 0)
			executeRequest(new RequestLogout(sid).asQuiet()); // zamknij sesję operatora na serwerze
		getSession().setId(-1);
		getSession().setService(false, false);
		restartApp(false);
	}

	/** Restart: nowe zadanie od ActivitySplash; bieżąca kończona. */
	private void restartApp(boolean afterSwitch) {
		Intent i = new Intent(this, ActivitySplash.class);
		i.putExtra("pl.solnelix.gonetdroid.afterSwitch", afterSwitch);
		// NEW_TASK with CLEAR_TASK removes this activity's task, so the splash screen rebuilds the
		// app from the start.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Must be set before finish() so that onDestroy sees it.
		restarting = true;
		startActivity(i);
		finish();
	}

	/**
	 * Skaner: jeśli sesja żyje -> od razu skaner. Inaczej toast + logowanie,
	 * po którym skaner otwiera się sam.
	 */
	private void startScannerChecked() {
		executeRequest(new RequestPing().setOnResponseCallback(new OnResponseCallback() {
			@Override
			public void onResponse(Response response) {
				// The session counts as expired for error code 104, or for a successful ping that
				// returns false. Any other error goes to processResponseError.
				boolean expired = response.isError() && response.getErrorCode() == 104; // sesja wygasła
				if (response.isOK() && !((pl.solnelix.gonetdroid.responses.ResponseBoolean) response).getValue())
					expired = true; // Ping zwrócił false - sesja nieaktywna
				if (expired) {
					getApp().toastLong("Twoja sesja wygasła. Zaloguj się - skaner otworzy się sam.");
					scanAfterLogin = true;
					// After this login the scanner is opened in onActivityResult rather than here.
					doLogin(false);
				} else if (!response.isOK()) {
					processResponseError(response);
				} else {
					pl.solnelix.gonetdroid.scanner.ScannerLauncher.start(ActivityMain.this,
							pl.solnelix.gonetdroid.scanner.ScannerConfig.ask());
				}
			}
		}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Const.RequestCodes.LOGIN && scanAfterLogin) { // logowanie po wygaśnięciu sesji -> skaner
			// The flag is cleared before the result check, so a cancelled or failed login does not
			// open the scanner on a later result.
			scanAfterLogin = false;
			if (resultCode == RESULT_OK && getSession().getId() > 0) {
				pl.solnelix.gonetdroid.scanner.ScannerLauncher.start(this,
						pl.solnelix.gonetdroid.scanner.ScannerConfig.ask());
			}
		}
	}
	
	/**
	 * [Test] Menu click event.
	 */
	private void doTest() {
	}
	
	/**
	 * Change category in the main action set.
	 * 
	 * @param currentCategoryId Category identifier
	 */
	public void setCurrentCategoryId(int currentCategoryId) {
		// With grouping off (the preference defaults to on), the category is forced to -2 whatever
		// id was passed.
		if (getApp().getPref().getBoolean("pref_other_launcher_group", true))
			this.currentCategoryId = currentCategoryId;
		else
			this.currentCategoryId = -2;
		// The adapter's override recomputes its action list for the new category before the grid
		// redraws.
		adapter.notifyDataSetChanged();
	}

	/** Krótki opis rodzaju akcji (do opisu kafelka dla dostępności). */
	private static String getActionKind(int type) {
		// Used only for the tile's accessibility text; unknown types fall back to "akcja".
		switch (type) {
			case Const.ActionTypes.LIST: return "lista";
			case Const.ActionTypes.USER: return "narzędzie";
			case Const.ActionTypes.ADD: return "dodawanie";
			case Const.ActionTypes.CATEGORY: return "kategoria";
			default: return "akcja";
		}
	}
	
	/**
	 * Change icon on the top bar.
	 * 
	 * @param ico Icon code (0 - default icon)
	 */
	private void setIco(int ico) {
		// 0 selects the default bar icon; any other code is resolved through IcoHelper.
		if (ico == 0) {
			// Bar icon
			setBarIcon(R.drawable.ico864);
		} else {
			// Custom icon
			setBarIcon(IcoHelper.getIcoResId(ico));
		}
		lastIco = ico;
	}
	
	/**
	 * Grid items click event.
	 * It can open a category, lists or inserts.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Parameters must be loaded first
		if (!ParamsCache.getLoaded()) {
			// When parameters are missing, the click only triggers loading them, and the user must
			// tap again.
			executeRequest(ParamsCache.getRequest());
		} else {
			Action action = (Action)adapter.getItem(position);
			lastActionIndex = position;
			// Action id 174 is handled before the type switch and never reaches it.
			if (action.getId() == 174) {
				KSeFAkcje.synchronizuj(this);
				return;
			}
			switch (action.getActionType()) {
			
			case Const.ActionTypes.CATEGORY: {
					// Opening a category sets the grid filter, bar icon and caption, then
					// refreshes the title and recent strip.
					setCurrentCategoryId(action.getId());
					setIco(action.getIco());
					categoryCaption = action.getCaption();
					updateTitle();
				}
				break;

			case Const.ActionTypes.ADD:
			case Const.ActionTypes.USER: {
					// Types 0 and 4 both go through startItemAction with -1 and null.
					boolean started = startItemAction(action, -1, null);
					if (!started)
						getApp().toastShort("Nie udało się uruchomić akcji!");
				}
				break;

			case Const.ActionTypes.LIST: {
					boolean started = startListActivity(action, 0);
					if (!started)
						getApp().toastShort("Nie udało się uruchomić akcji!");
				}
				break;

			default:
				getApp().toastShort("Brak implementacji tego typu akcji!");

			}
		}
	}

	/**
	 * Launch lists set passed at start
	 */
	private void runLists() {
		// Each call opens at most one list and removes it from the head of the queue.
		if (tableIds != null && tableIds.size() > 0) {
			startListActivity(
				Action.getEmpty(
					tableIds.get(0),
					3
				),
				0,
				true,
				-1
			);
			tableIds.remove(0);
		}
	}

	/**
	 * Any request task execution completed event
	 * It starts the next list depending on tableIds content
	 */
	@Override
	protected void onTaskComplete(Response response) {
		super.onTaskComplete(response);
		// Every finished request opens the next queued list, so startup lists open one after
		// another.
		runLists();
	}

	
	/**
	 * GridView custom adapter.
	 * Associates actions of the current category with the GridView.
	 * Shows each item's icon and caption.
	 */
	class ActivityMainAdapter extends BaseAdapter implements ListAdapter {
		
		private Context context;
		private Actions currentActions; // Actions from current category

		public ActivityMainAdapter(Context context) {
			this.context = context;
			// The constructor reads the outer actions and currentCategoryId, so it needs both to
			// be set already.
			currentActions = actions.byCategory(currentCategoryId);
		}

		/**
		 * Refresh current actions on data set change notification.
		 */
		@Override
		public void notifyDataSetChanged() {
			// The list is recomputed before super so that getCount and getItem already see the new
			// category when the grid redraws.
			currentActions = actions.byCategory(currentCategoryId);
			super.notifyDataSetChanged();
		}

		/**
		 * Count of items for this GridView.
		 */
		@Override
		public int getCount() {
			return currentActions.count();
		}

		/**
		 * Get the data item associated with the specified position in the data set.
		 * @param position Index of the item of which data is needed 
		 */
		@Override
		public Object getItem(int position) {
			return currentActions.getAction(position);
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 */
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because items change with the category.
			return position;
		}

		/**
		 * Create the view to show in a given grid position.
		 * 
		 * @see Action
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated only when there is none to recycle. The tile background alpha
			// is set to 205 of 255 once, and mutate keeps the change off other views that share
			// the drawable.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.grid_item, parent, false);
				// półprzezroczyste tło kafelka
				if (convertView.getBackground() != null) convertView.getBackground().mutate().setAlpha(205);
			}
			ImageView img = (ImageView)convertView.findViewById(R.id.imgItem);
			TextView txv = (TextView)convertView.findViewById(R.id.txvItem);
			Action action = (Action)getItem(position);
			if (action != null) {
				txv.setText(action.getCaption());
				// Look size "1" gives 13 sp captions; any other value gives 14 sp.
				txv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, "1".equals(getLookSize(ActivityMain.this)) ? 13 : 14);
		        IcoHelper.setImagePng(img, action.getIco());
		        // accessibility description
				convertView.setContentDescription(
						action.getCaption() + ", " + getActionKind(action.getActionType()));
			}
			return convertView;
		}
		
	}

}
