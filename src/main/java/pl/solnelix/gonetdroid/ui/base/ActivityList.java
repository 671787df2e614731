/*
 * Shows a paged, server-backed list of records and handles everything the user does with it:
 * server search, on-page filtering, sorting, grouping, summaries, layout switching,
 * multi-selection and per-record actions. State lives in the ActivityListController taken from the
 * base class's controller field. initController fills it from the launching Intent and saved
 * preferences, initializeComponents binds it to the ListView adapter, and onResponse feeds server
 * results back into both. Menu entries are first collected into listActions and then shown as
 * toolbar items, the floating button, an action mode or a chooser card, all dispatched by numeric
 * id through onExtrasClick. A static list of table ids lets any screen mark a table so open lists
 * reload it on resume.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.TableChanges;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.FilterItems;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.GroupInfo;
import pl.solnelix.gonetdroid.entities.ListAction;
import pl.solnelix.gonetdroid.entities.ListActions;
import pl.solnelix.gonetdroid.entities.MappingWithData;
import pl.solnelix.gonetdroid.entities.MappingsWithData;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Summaries;
import pl.solnelix.gonetdroid.entities.Summary;
import pl.solnelix.gonetdroid.entities.ViewDefinition;
import pl.solnelix.gonetdroid.entities.ViewItem;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetChooseItems;
import pl.solnelix.gonetdroid.requests.RequestGetFile;
import pl.solnelix.gonetdroid.requests.RequestGetListItems;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.requests.RequestItem;
import pl.solnelix.gonetdroid.requests.RequestUpdateItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseDataSet;
import pl.solnelix.gonetdroid.responses.ResponseGetChooseItems;
import pl.solnelix.gonetdroid.responses.ResponseGetFile;
import pl.solnelix.gonetdroid.responses.ResponseGetListItems;
import pl.solnelix.gonetdroid.responses.ResponseUpdateItems;
import pl.solnelix.gonetdroid.scanner.ScannerConfig;
import pl.solnelix.gonetdroid.scanner.ScannerLauncher;
import pl.solnelix.gonetdroid.scanner.ScannerTextField;
import pl.solnelix.gonetdroid.ui.ActivityCriteria;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.ListLayoutHelper;
import pl.solnelix.gonetdroid.ui.ListLayoutInfo;
import pl.solnelix.gonetdroid.ui.system.ActivityDokumenty;
import pl.solnelix.gonetdroid.ui.system.ActivityKSeF;
import pl.solnelix.gonetdroid.ui.system.ActivityKontakty;
import pl.solnelix.gonetdroid.ui.system.ActivityKontaktyProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityMailBox;
import pl.solnelix.gonetdroid.ui.system.ActivityNotatki;
import pl.solnelix.gonetdroid.ui.system.ActivityRezerwacje;
import pl.solnelix.gonetdroid.ui.system.ActivityWiadomosci;
import pl.solnelix.gonetdroid.ui.system.ActivityWydruki;
import pl.solnelix.gonetdroid.ui.system.ActivityZWZadania;
import pl.solnelix.gonetdroid.ui.system.ActivityZadania;
import pl.solnelix.gonetdroid.ui.system.ActivityZalaczniki;
import pl.solnelix.gonetdroid.ui.system.ActivityZamowienia;
import pl.solnelix.gonetdroid.views.CircleColorView;

public class ActivityList extends BaseBoundedActivity implements Handler.Callback,
		SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, ListView.OnItemLongClickListener,
		ActionMode.Callback {

	/**
	 * Table ids marked for reload, shared by every list screen in the process. refresh(int) adds
	 * an id and get(int) consumes it, so each mark causes at most one reload wherever it is
	 * checked first.
	 */
	private static ArrayList<Integer> items;
	/**
	 * Debounce for live search: each keystroke cancels and reposts the runnable, so typing "ABC"
	 * quickly sends one query about 750 ms after the last letter.
	 */
	private static final int LIVE_SEARCH_DELAY = 750; // ms
	/**
	 * A non-empty query shorter than this is never sent by live search: "A" is ignored, "AB" is
	 * sent, and an empty query still resets the list.
	 */
	private static final int LIVE_SEARCH_MIN_LEN = 2;
	/**
	 * Chooser fallback delay: when auto search opened the search field with no preset text and the
	 * user types nothing for this long, the unfiltered list is loaded.
	 */
	private static final int CHOOSE_AUTO_SEARCH_DELAY = 5000; // ms

	protected ListView list;
	/**
	 * Handler bound to this activity's handleMessage; message 6 runs the adapter filter with
	 * edtFilter's text, debounced by the watcher set up in initFilter.
	 */
	protected Handler handler;
	/**
	 * On-page filter box; its text filters only the rows already loaded, through the adapter's
	 * Filter, unlike the SearchView, whose query triggers a new server fetch.
	 */
	protected EditText edtFilter;
	protected ActivityListAdapter adapter;
	/**
	 * The base controller cast in initController; it holds the data set, paging position, sort,
	 * group, summary and mapping choices, filter values and the current selection.
	 */
	protected ActivityListController listController;

	private SwipeRefreshLayout srlList;
	/**
	 * Floating button with two roles: add a record or open the menu for selected records; it may
	 * be absent from the layout, so every use checks for null.
	 */
	private ImageButton fabAdd;
	/**
	 * Set by addActions when action 7 exists and the FAB is present, meaning the add action is
	 * shown on the FAB instead of the toolbar.
	 */
	private boolean fabHasAdd;
	private TextView txvStatus0, txvStatus1, txvTotal0, txvTotal1;
	/**
	 * Rebuilt from scratch each time the options menu is created; the toolbar, the selection
	 * action mode, the FAB menu and the long-press chooser all read from it.
	 */
	private ListActions listActions;
	/**
	 * Non-null only while the selection action mode is shown; onSelectionChange starts it,
	 * finishActionMode and onDestroyActionMode clear it.
	 */
	private ActionMode actionMode;
	/**
	 * Uppercased text of the last query sent to the server; runLiveSearch compares against it so
	 * unchanged text, for example after trimming spaces, does not refresh again.
	 */
	private String lastSearch = "";
	/**
	 * Posted on searchView with LIVE_SEARCH_DELAY by onQueryTextChange and removed by submit or
	 * reset, so at most one pending live search runs at a time.
	 */
	private final Runnable liveSearch = new Runnable() {
		@Override
		public void run() {
			runLiveSearch();
		}
	};
	/**
	 * Becomes true once the user submits, clears or types non-empty text, and never goes back to
	 * false; from then on chooseAutoSearch does nothing.
	 */
	private boolean userSearched = false;
	/**
	 * Each guard makes the fallback a no-op: the activity is finishing, there is no search view,
	 * the user already searched, or a refresh is in flight; only a blank query leads to
	 * searchEmpty.
	 */
	private final Runnable chooseAutoSearch = new Runnable() {
		@Override
		public void run() {
			if (isFinishing()) return;
			if (searchView == null) return;
			if (userSearched) return; // użytkownik już coś wpisał → nie nadpisujemy
			if (listController.isRefreshing()) return;
			CharSequence q = searchView.getQuery();
			if (q == null || q.toString().trim().length() == 0) {
				searchEmpty();
			}
		}
	};
	/**
	 * Created in onGetSystemListAction only when the filter values contain a search filter; it
	 * stays null otherwise, so every later use checks it first.
	 */
	private SearchView searchView;
	private MenuItem searchItem;

	// --- Dobre ustawienia listy (fallback po błędzie danych) ---
	// Zapisywane po KAŻDYM pomyślnym pobraniu danych; w razie błędu danych
	// przywracane są one i lista jest odświeżana jeszcze raz.
	private String goodSortOrder = null;
	/**
	 * goodSortOrder stays null until the first successful list load, and restoreListSettings
	 * treats that null as "nothing to restore yet"; the id fields start at -1, meaning none
	 * chosen.
	 */
	private int goodSortDirection = 0;
	private String goodGroupBy = null;
	private int goodMappingId = -1;
	private int goodSummaryId = -1;
	private int goodGroupSummaryId = -1;
	/**
	 * Allows exactly one retry with sort and grouping cleared when no load has ever succeeded;
	 * once set it is never reset, so a second data error reaches the normal error path.
	 */
	private boolean settingsRetried = false;

	// View element which is currently being long-clicked.
	private View longClickView = null;

	/**
	 * listActions is created here but filled only when the framework builds the options menu
	 * through onCreateOptionsMenu, which calls addActions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initializeComponents();
		initializaActions();
	}

	private void initializaActions() {
		listActions = new ListActions();
	}

	/**
	 * Modes 1 and 3 switch multi-select on at once, modes 0 and 2 switch it off; any other value
	 * leaves the flag as is but is still stored in the controller. addMultiSelectActions adds the
	 * "Wybierz kilka" toggle for modes 1 and 2 and select/unselect all for any non-zero mode.
	 */
	private void setMultiSelectMode(int multiSelectMode) {
		switch (multiSelectMode) {
			case 0:
				setMultiSelect(false);
				break;
			case 1:
				setMultiSelect(true);
				break;
			case 2:
				setMultiSelect(false);
				break;
			case 3:
				setMultiSelect(true);
				break;
		}
		listController.setMultiSelectMode(multiSelectMode);
	}

	/**
	 * Zwraca domyślny tryb zaznaczania wielokrotnego, ustalany dla listy na podstawie tego, czy istnieje zdefiniowana akcja masowa.
	 * @return 0 lub 2
	 */
	protected int getInitMultiSelectMode() {
		// Mode 2 means selection starts off but can be toggled by action 18; mode 0 offers no
		// selection at all.
		return listController.getActions().getFirstAction(5) != null ? 2 : 0;
	}

	/**
	 * Does nothing when the flag is unchanged; otherwise it invalidates the options menu so
	 * actions 15, 16 and the chooser's "Wybierz" are rebuilt with the new enabled state, and
	 * redraws rows so selection marks appear or disappear.
	 */
	@SuppressLint("NewApi")
	private void setMultiSelect(boolean multiSelect) {
		if (multiSelect != listController.getMultiSelect()) {
			invalidateOptionsMenu();
			if (listController != null)
				listController.setMultiSelect(multiSelect);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	protected void addListAction(int id, String caption, int ico, int showAsAction, int order, boolean multi, boolean enabled,
	                             String[] right, boolean single, boolean system) {
		// A right-guarded action is added only when hasRight accepts the given array; a null array
		// means no restriction.
		if (right == null || hasRight(right))
			listActions.add(id, caption, ico, showAsAction, order, multi, enabled, single, system);
	}

	protected void addListAction(int id, String caption, int ico, int showAsAction, int order, boolean multi, boolean enabled,
	                             String[] right, boolean single) {
		// Same as the full overload with the system flag fixed to true.
		addListAction(id, caption, ico, showAsAction, order, multi, enabled, right, single, true);
	}

	protected void addListAction(int id, String caption, int ico, int showAsAction, int order, boolean system) {
		// Plain action: not multi, enabled, unrestricted, not single-record; only the system flag
		// is chosen by the caller.
		addListAction(id, caption, ico, showAsAction, order, false, true, null, false, system);
	}

	/**
	 * Removes an action from the current collection; since addActions clears and rebuilds the
	 * collection, a removal only lasts until the next menu build unless repeated in a hook.
	 */
	protected void deleteListAction(int id) {
		if (listActions != null)
			listActions.delete(id);
	}

	/**
	 * Hook called by addActions right after the system actions; subclasses add their own entries
	 * here so they land in the same menu build.
	 */
	protected void onGetListActions(Menu menu) {
	}

	protected void onGetSystemListAction(Menu menu) {
		// The search field exists only when the filter values define a search filter; its hint is
		// that filter's search caption and its starting text the filter's current value, or ""
		// when there is none.
		FilterValue filterValue = null;
		if (listController.getFilterValues() != null)
			filterValue = listController.getFilterValues().getSearchFilterValue();
		if (filterValue != null) {
			searchView = new SearchView(getActionBar().getThemedContext());
			searchView.setQueryHint(filterValue.getSearch());
			String searchString = "";
			if (filterValue.getValue() != null)
				searchString = filterValue.getValue().asString();

			searchView.setOnQueryTextListener(this);
			// Keeps typed text in capitals, matching the uppercased values this class stores in
			// the filter and in lastSearch.
			searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

			// obsluga enter: zaczynamy od pobrania TextView
			int srcId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			// Finds SearchView's internal text field by its platform id; getIdentifier returns 0
			// for an unknown id, and then neither the enter handler nor the scanner hook below is
			// attached.
			View view = (srcId == 0) ? null : searchView.findViewById(srcId);

			if (view instanceof TextView) {
				TextView searchEditText = (TextView) view;
				// ustawiamy naszego listenera
				searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// Enter with blank text resets the search and reloads; anything else goes
					// through onQueryTextSubmit. The event is always consumed and the keyboard
					// hidden, so the default submit does not also run.
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// bierzemy aktualny tekst
						String text = (v.getText() == null) ? "" : v.getText().toString();
						if (text.trim().length() == 0) {
							searchEmpty();
						} else {
							// wysyłamy na serwer
							onQueryTextSubmit(text);
						}
						// chowamy klawiaturę
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return true;
					}
				});
			}
			if (view instanceof EditText) {
				// A scan into the field calls setQuery with submit set to true, so
				// onQueryTextSubmit runs with the scanned code exactly as if typed and confirmed.
				ScannerTextField.attach((EditText) view, 1, false, new ScannerTextField.OnScanned() {
					@Override
					public void onScanned(EditText edit, String text) {
						searchView.setQuery(text, true);
					}
				});
			}
			// Scan-to-search action, dispatched to scanAndSearch by onExtrasClick; it is added
			// only when the list has a search field.
			addListAction(77012, "Szukaj kodem", 866, 1, 25, true);

			// Menu id 0 carries the SearchView as a collapsible action view; onBackPressed
			// collapses it first, and scanAndSearch expands it before setting a scanned query.
			MenuItem item = menu.add(Menu.NONE, 0, 20, "Wyszukaj");
			searchItem = item;
			item.setIcon(IcoHelper.getIcoResId(168)).setActionView(searchView)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			// The chooser (mode -2) takes auto search from the SEARCH extra, other lists from the
			// pref_lists_auto_search preference.
			boolean auto_search = false;

			// --- AUTO SEARCH w chooserze ---
			if (listController.getMode() == Const.ActivityListModes.CHOOSE) {
				Intent i = getIntent();
				if (i != null)
					auto_search = i.getBooleanExtra("pl.solnelix.gonetdroid.SEARCH", false);
			} else {
				// z preferencji
				auto_search = (getApp().getPref()).getBoolean("pref_lists_auto_search", false);
			}

			// A preset search text forces auto search: a chooser opened with filter text "ABC"
			// expands the field even without the SEARCH extra.
			if (!auto_search && Utils.isEmpty(searchString))
				auto_search = false;
			else
				auto_search = true;
			// Expanding shows the search field at once; the fallback reload is posted only in the
			// chooser and only without preset text, and searchEmpty or a submit cancels it.
			if (auto_search) {
				item.expandActionView();

				// FALLBACK: jeśli w chooserze użytkownik nic nie wyszuka przez 5 s., wołam searchEmpty()
				// Tylko w chooserze i tylko, jeśli nie ma tekstu wyszukiwania
				if (listController.getMode() == Const.ActivityListModes.CHOOSE && Utils.isEmpty(searchString)) {
					searchView.postDelayed(chooseAutoSearch, CHOOSE_AUTO_SEARCH_DELAY);
				}
			}
			// ustawiam tekst, ale po zamknięciu nie resetuję listy drugi raz
			lastSearch = searchString.toUpperCase(Utils.getLocale());
			if (!Utils.isEmpty(searchString))
				searchView.setQuery(searchString, false);
		}
		// The remaining system actions; showAsAction goes straight to MenuItem.setShowAsAction (0
		// never, 1 if room, 2 always) and order sets their position in the menu.
		if (listController.hasWhereFields()) {
			addListAction(26, "Kryteria zapytania", 586, 2, 30, true);
		}
		addListAction(27, "Znajdź na stronie", 169, 0, 210, true);
		// A layout switch is offered only when more than one mapping exists; changeLayout repeats
		// the check for direct calls.
		if (listController.getMappingsWithData().size() > 1)
			addListAction(28, "Zmień układ", 667, 1, 130, true);
		addListAction(29, "Odśwież", 13, 0, 40, true);
		addListAction(31, "Ustawienia", 941, 0, 260, true);

		// In list mode 3 the first type-0 action becomes the add action with id 7; for table 48 it
		// is left out when no values string was passed.
		if (listController.getMode() == Const.ActivityListModes.LIST) {
			Action action = null;
			if (listController.getActions() != null)
				action = listController.getActions().getFirstAction(0);
			if (action != null && !( action.getTableId() == Const.TableId.T_ZALACZNIKI && Utils.isEmpty(listController.getValues())))
				addListAction(7, action.getCaption(), action.getIco(), 2, 50, true);
		}
		if (listController.hasOrderFields())
			addListAction(30, "Sortuj", 516, 1, 110, true);
		if (listController.hasGroupFields() && listController.getMode() == Const.ActivityListModes.LIST && hasGroupMenu())
			addListAction(20, "Grupuj", 90, 1, 120, true);
		if (listController.hasSummaries() && listController.getMode() == Const.ActivityListModes.LIST && hasSumMenu()) {
			addListAction(21, "Podsumowanie grupy", 984, 0, 310, true);
			addListAction(22, "Podsumowanie", 983, 0, 320, true);
		}
		addListAction(32, "Wyjaśnij układ", 263, 0, 250, true);
		// In the chooser, the confirm action gets the multi-select flag as its enabled value; with
		// single selection a tap on a row already returns the record.
		if (listController.getMode() == Const.ActivityListModes.CHOOSE)
			addListAction(8, "Wybierz", 262, 2, 10, false, listController
					.getMultiSelect(), null, false, true);
		// Every type-5 action becomes a multi, non-system list action under its own id, so it
		// counts for hasMultiActions and lands among the "Narzędzia" tools, apart from the system
		// multi actions.
		if (listController.getMode() == Const.ActivityListModes.LIST) {
			for (int i = 0; i < listController.getActions().count(); i++) {
				Action a = listController.getActions().getAction(i);
				if (a.getActionType() == 5) {
					addListAction(a.getId(), a.getCaption(), a.getIco(), 0, 0, true, true, null, false, false);
				}
			}
		}
	}

	/**
	 * A disabled item is also hidden; an id missing from the menu is ignored.
	 */
	protected void setEnabledListAction(Menu menu, int id, boolean enabled) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setEnabled(enabled);
			item.setVisible(enabled);
		}
	}

	/**
	 * Select all and unselect all show only while multi-select is on; this runs again after
	 * setMultiSelect invalidates the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setEnabledListAction(menu, 15, listController.getMultiSelect());
		setEnabledListAction(menu, 16, listController.getMultiSelect());
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Order matters: system actions, then subclass actions, then the multi-select mode check and
	 * its actions, and only then the menu items, because the mode depends on whether any multi
	 * action was collected.
	 */
	private void addActions(Menu menu) {
		// Cleared first because every menu recreation re-adds everything; without it entries would
		// repeat after each invalidateOptionsMenu.
		listActions.getItems().clear();
		onGetSystemListAction(menu);
		onGetListActions(menu);

		// Wielokrotne tryby
		updateMultiSelectMode();
		// Runs after updateMultiSelectMode so the select-all entries match the mode just settled.
		addMultiSelectActions();

		// Akcje listy do menu; akcja nowego rekordu idzie do FAB (jeśli jest)
		boolean hasAdd = false;
		// Copies collected actions into the menu under their own ids, so a tap on an item reaches
		// onExtrasClick with the same id that was registered.
		for (ListAction listAction : listActions.getItems()) {
			// Item actions are left out of the toolbar here.
			if (listAction.isItemAction())
				continue;
			// With a FAB present the add action never becomes a menu item; the FAB's click handler
			// calls onExtrasClick(7) instead.
			if (listAction.getId() == 7 && fabAdd != null) {
				hasAdd = true; // + idzie do FAB, nie do paska narzędzi
				continue;
			}
			MenuItem item = menu.add(Menu.NONE, listAction.getId(), listAction.getOrder(), listAction.getCaption());
			item.setIcon(IcoHelper.getIcoResId(listAction.getIco()));
			item.setShowAsAction(listAction.getShowAsAction());
		}
		// Stored before updateFab, which reads it to decide visibility when nothing is selected.
		fabHasAdd = hasAdd;
		updateFab();
	}

	/**
	 * Only a mode-3 list in mode 0 or 2 is adjusted: it becomes 2 when any multi action exists and
	 * 0 otherwise. Modes 1 and 3 and the chooser keep the mode they were given.
	 */
	private void updateMultiSelectMode() {
		if (listController.getMode() == Const.ActivityListModes.LIST) {
			int mode = listController.getMultiSelectMode();
			if (mode == 0 || mode == 2) {
				int m = listActions.hasMultiActions() ? 2 : 0;
				if (m != mode) {
					// Dropping to mode 0 clears the selection first, so no rows stay selected once
					// selection is no longer offered.
					if (m == 0)
						listController.unselectAll();
					setMultiSelectMode(m);
				}
			}
		}
	}

	/**
	 * Modes 1 and 2 get the toggle that switches selection on and off; any non-zero mode gets
	 * select and unselect all, enabled only while multi-select is on.
	 */
	private void addMultiSelectActions() {
		if (listController.getMultiSelectMode() == 1
				|| listController.getMultiSelectMode() == 2)
			addListAction(18, "Wybierz kilka", 242, 0, 220, true);
		if (listController.getMultiSelectMode() != 0) {
			addListAction(15, "Zaznacz wszystko", 959, 0, 230, false,
					listController.getMultiSelect(), null, false, true);
			addListAction(16, "Odznacz wszystko", 958, 0, 240,
					false, listController.getMultiSelect(), null, false, true);
		}
	}

	/** Czy FAB ma pokazywać akcje masowe (trwa zaznaczanie rekordów + są multi-akcje). */
	private boolean isFabMulti() {
		// When the selection becomes empty the FAB falls back to its add role, or hides if there
		// is no add action.
		return listController != null && listActions != null
				&& listController.selectedCount() > 0 && listActions.hasMultiActions();
	}

	/** Przełącza FAB: "+" (widok listy) ↔ menu zaznaczonych. */
	private void updateFab() {
		// Visible while records with multi actions are selected or while the add action lives on
		// the FAB; the icon, its tint and the accessibility text follow the same switch.
		if (fabAdd == null) return;
		boolean multi = isFabMulti();
		boolean visible = multi || fabHasAdd;
		fabAdd.setImageResource(multi ? IcoHelper.getIcoResId(3) : R.drawable.ic_dodaj);
		// Przy menu zaznaczonych: ikona w kolorze gp_on_accent; przy "+": bez tintu.
		fabAdd.setImageTintList(multi ? ColorStateList.valueOf(getColor(R.color.gp_on_accent)) : null);
		fabAdd.setContentDescription(multi ? "Akcje dla zaznaczonych" : getString(R.string.action_add));
		fabAdd.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Gdy FAB ukryty, nie rezerwuj miejsca na niego na dole listy
		if (list != null) {
			// Bottom padding is fab_size plus two fab_margin, so the last row can scroll above the
			// button; with clipToPadding off rows still draw into that padded area while
			// scrolling.
			int bottom = visible
					? getResources().getDimensionPixelSize(R.dimen.fab_size) + getResources().getDimensionPixelSize(R.dimen.fab_margin) * 2
					: 0;
			list.setClipToPadding(!visible);
			list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), bottom);
		}
	}

	/**
	 * Inflates an empty base menu and fills it from the actions collected in addActions; returning
	 * true shows the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty, menu);
		addActions(menu);
		return true;
	}

	/**
	 * Wires views to the controller: the adapter takes the controller's current data, mapping and
	 * grouping, gestures page through records, and the title and icon come from the Action extra.
	 */
	@Override
	protected void initializeComponents() {
		super.initializeComponents();
		list = (ListView) getControl(R.id.lsvList);
		txvStatus0 = (TextView) getControl(R.id.txvStatus0);
		txvStatus1 = (TextView) getControl(R.id.txvStatus1);
		txvTotal0 = (TextView) getControl(R.id.txvTotal0);
		txvTotal1 = (TextView) getControl(R.id.txvTotal1);

		// FAB rekordu: dodaj rekord lub akcje zaznaczonych (wspólny handler)
		fabAdd = (ImageButton) findViewById(R.id.fabAdd);
		// The click decides the role at tap time, so a selection made after the last menu build
		// still opens the selection menu.
		if (fabAdd != null) {
			fabAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isFabMulti())
						showMultiActions();
					else
						onExtrasClick(7, -1);
				}
			});
		}

		// Pull-to-refresh listy
		srlList = (SwipeRefreshLayout) findViewById(R.id.srlList);
		// Pull-to-refresh reloads through refreshWithSpinner; onResponse or onCancel turn the
		// spinner off.
		if (srlList != null) {
			srlList.setColorSchemeColors(getColor(R.color.gp_accent));
			srlList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshWithSpinner();
				}
			});
		}

		// The adapter starts from whatever data, mapping and grouping the controller already
		// holds, before any new fetch arrives in onResponse.
		adapter = new ActivityListAdapter(this);
		adapter.setMappingWithData(listController.getCurrentMappingWithData());
		adapter.setDataSet(listController.getDataSet());
		adapter.setGroupBy(listController.getGroupBy(), listController.getGroupSummary(), listController.getCurrentSummary());
		list.setAdapter(adapter);
		// Swipe detection runs on the list's raw touch events; MyGestureDetector turns horizontal
		// flings into page changes.
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		list.setOnTouchListener(gestureListener);
		list.setOnItemClickListener(this);
		// Long press opens the record action chooser only in list mode 3; the chooser has none.
		if (listController.getMode() == Const.ActivityListModes.LIST)
			list.setOnItemLongClickListener(this);
		initFilter();
		// Restores the on-page filter state kept in the controller.
		setFiltering(listController.isFiltering());
		Intent i = getIntent();
		if (i != null) {
			// Without an Action extra an empty type-3 action for the table supplies the title and
			// icon.
			Action action = i.getParcelableExtra("pl.solnelix.gonetdroid.ACTION");
			if (action == null) {
				action = Action.getEmpty(listController.getTableId(), 3);
			}
			setTitle(action.getCaption());
			setBarIcon(IcoHelper.getIcoResId(action.getIco()));
		}
		// Keeps the soft keyboard hidden when the screen opens, even if a text field would take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		updateStatusBar();
	}

	/**
	 * The watcher is attached before the handler exists, hence its null check; afterwards every
	 * change of the filter text schedules message 6.
	 */
	protected void initFilter() {
		edtFilter = (EditText) getControl(R.id.edtFind);
		edtFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable editable) {
				// Each change cancels a pending message 6 and reposts it 500 ms later, so
				// filtering runs once typing pauses; nothing is posted while the box is hidden.
				if (handler != null) {
					handler.removeMessages(Const.Msg.SEARCH);
					if (edtFilter.getVisibility() == View.VISIBLE)
						handler.sendEmptyMessageDelayed(Const.Msg.SEARCH, Const.Ui.TRIGGER_SERACH);
				}
			}
		});
		handler = new Handler(this);
	}

	/**
	 * Next-page swipe: shows a toast in the first branch, otherwise moves the controller forward
	 * and updates the status bar; the position argument comes from the fling start point.
	 */
	public void onSlideRightToLeft(int position) {
		if (listController.getRecCount() > listController.count()) {
			getApp().toastShort("Jesteś już na końcu listy");
		} else {
			listController.next();
			updateStatusBar();
		}
	}

	public void onSlideLeftToRight(int position) {
		// fromRec 0 means the first page is shown, so there is no previous page.
		if (listController.getFromRec() == 0) {
			getApp().toastShort("Jesteś już na początku listy");
		} else {
			listController.prev();
			updateStatusBar();
		}
	}

	/**
	 * Hook that subclasses can override to hide the summary actions; the default keeps them.
	 */
	protected boolean hasSumMenu() {
		return true;
	}

	/**
	 * Hook that subclasses can override to hide the group-by action; the default keeps it.
	 */
	protected boolean hasGroupMenu() {
		return true;
	}

	/**
	 * The chooser must return its result to the caller, so it cannot be opened in a new window.
	 */
	@Override
	protected boolean canOpenInNewWindow() {
		return (listController.getMode() != Const.ActivityListModes.CHOOSE);
	}

	/** Skan kodem — wypełnia SearchView i wykonuje wyszukanie. */
	private void scanAndSearch() {
		// Without a search field there is nothing to fill, so the scan is not started.
		if (searchView == null || searchItem == null) {
			getApp().toastShort("Ta lista nie ma wyszukiwania");
			return;
		}
		ScannerConfig cfg = ScannerConfig.single();
		cfg.prompt = "Wyszukaj na liście";
		ScannerLauncher.start(this, cfg, new ScannerLauncher.Callback() {
			@Override
			public void onScanned(ArrayList<String> texts, ArrayList<String> formats) {
				// Only the first scanned text is used; expanding the item before setQuery with
				// submit shows the field and runs onQueryTextSubmit on the scanned code.
				if (searchItem != null && searchView != null && !texts.isEmpty() && texts.get(0) != null) {
					searchItem.expandActionView();
					searchView.setQuery(texts.get(0), true);
				}
			}
		});
	}

	/**
	 * Dispatches list-level menu ids; id is the record id when called from the record chooser and
	 * -1 from menus or the FAB. Unknown ids go to the base class, whose result is returned.
	 */
	@Override
	public boolean onExtrasClick(int menuId, int id) {
		// `id` ID rekordu poprzez kliknięcie
		boolean handled = true;
		switch (menuId) {
			case 31:
				showPreferencesActivity();
				break;
			case 29:
				refreshWithSpinner();
				break;
			case 28:
				changeLayout();
				break;
			case 77012:
				scanAndSearch();
				break;
			case 7:
				// Add action: the first type-0 action opens a new record, with the controller's
				// values string passed as JSON defaults.
				Action action = listController.getActions().getFirstAction(0);
				if (action != null) {
					JSONObject values = null;
					// A malformed values string is logged and the new record opens with null
					// values instead of failing.
					if (!Utils.isEmpty(listController.getValues())) {
						try {
							values = new JSONObject(listController.getValues());
						} catch (JSONException e) {
							Log.logError(this, "Błąd przy tworzeniu obiektu JSON z parametru values: " + e.getMessage());
						}
					}
					startItemActivity(action, -1, values, 1, "", -1);
				}
				break;
			case 20:
				if (listController.getViewDefinition() == null)
					getApp().toastShort("Brak kolumn do grupowania!");
				else
					changeGroupBy();
				break;
			case 30:
				if (listController.getViewDefinition() == null)
					getApp().toastShort("Brak kolumn do sorotwania!");
				else
					changeSortOrder();
				break;
			case 21:
				if (!listController.hasSummaries())
					getApp().toastShort("Brak definicji podsumowań!");
				else
					changeSummary(true);
				break;
			case 22:
				if (!listController.hasSummaries())
					getApp().toastShort("Brak definicji podsumowań!");
				else
					changeSummary(false);
				break;
			case 26:
				// When some criteria values hold only keys, their display values are fetched first
				// as task 26 and the criteria screen opens from onResponse; otherwise it opens at
				// once.
				JSONArray unresolvedValues = listController.getFilterValues().getUnresolvedValues(listController.getFilterItems());
				if (unresolvedValues != null)
					executeRequest(new RequestGetLookupItems(unresolvedValues).setTaskId(Const.Tasks.LIST_CRITERIA));
				else
					startCriteriaActivity();
				break;
			case 27:
				setFiltering(!listController.isFiltering());
				break;
			case 15:
				// Select all applies only while multi-select is on and selects every row of the
				// adapter's current data set.
				if (listController.getMultiSelect()) {
					listController.selectAll(adapter.getDataSet());
					onSelectionChange();
					adapter.notifyDataSetChanged();
				}
				break;
			case 16:
				listController.unselectAll();
				onSelectionChange();
				adapter.notifyDataSetChanged();
				break;
			case 18:
				// Toggling selection off also clears it, so no hidden selection survives;
				// onSelectionChange then closes the action mode and resets the FAB.
				setMultiSelect(!listController.getMultiSelect());
				if (!listController.getMultiSelect())
					listController.unselectAll();
				onSelectionChange();
				adapter.notifyDataSetChanged();
				break;
			case 32:
				explainCurrentMapping();
				break;
			case 33:
				runMultiUserAction();
				break;
			default:
				handled = super.onExtrasClick(menuId, id);
		}
		return handled;
	}

	/**
	 * Only the chooser in multi-select returns anything here; an empty selection keeps the screen
	 * open with a hint.
	 */
	@Override
	public void onOkClick() {
		if (listController.getMode() == Const.ActivityListModes.CHOOSE && listController.getMultiSelect()) {
			if (listController.selectedCount() == 0) {
				getApp().toastShort("Zaznacz rekordy!");
				return;
			}
			// The result carries the selected ids plus field, table and menu ids so the caller can
			// tell which chooser answered.
			ArrayList<Integer> ids = listController.getSelected();
			Intent i = new Intent();
			i.putExtra("pl.solnelix.gonetdroid.IDS", ids);
			i.putExtra("pl.solnelix.gonetdroid.FIELD", listController.getField());
			i.putExtra("pl.solnelix.gonetdroid.TABLEID", listController.getTableId());
			i.putExtra("pl.solnelix.gonetdroid.MENUID", listController.getMenuId());
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Offers order fields in a choose dialog and applies the picked field and direction, then
	 * reloads from the first record.
	 */
	protected void changeSortOrder() {
		if (!listController.getViewDefinition().hasOrderFields())
			getApp().toastLong("Dla tego widoku nie zdefiniowano żadnych pól do sortowania!");
		else {
			// Item 0 is "no sorting", followed by two items per order field; the preselected item
			// is index*2 + 1 + direction, so field 2 with direction 1 gives 6, and an unknown sort
			// order gives 0.
			int current = listController.getViewDefinition().getOrderIndex(listController.getSortOrder());
			if (current >= 0)
				current = current * 2 + 1 + listController.getSortDirection();
			else
				current = 0;
			executeDialog(12,
			              withDialogIco(
			                      getDialogInputChooseArgs("Sortuj według", listController.getViewDefinition().getOrderFields(true),
			                                               current, new ParcelableOnClickListener() {
				                                               public void onSetValue(DialogInterface dialog, Object value, int which) {
					                                               int position;
					                                               int ascending;
					                                               if (which == 0) {
						                                               listController.setSortOrder("");
					                                               } else {
						                                               // Inverse of the mapping above: item 6 gives
						                                               // position (6-1)/2 = 2 and remainder 1, so ascending
						                                               // 0 and direction 1; item 5 gives position 2,
						                                               // remainder 0, direction 0.
						                                               position = (which - 1) / 2;
						                                               ascending = ((which - 1) % 2 == 0) ? 1 : 0;
						                                               ViewItem viewItem = listController.getViewDefinition()
								                                               .getOrderItem(position);
						                                               listController.setSortOrder(viewItem.getKey());
						                                               listController.setSortDirection((ascending != 0) ? 0 : 1);
					                                               }
					                                               // A new sort order starts again at the first record,
					                                               // since the old page offset belongs to the previous
					                                               // ordering.
					                                               listController.setFromRec(0);
					                                               refresh();
				                                               }
			                                               }),
			                                               516));
		}
	}

	/**
	 * Shared by whole-list and group summaries: item 0 is "none" and summary id n is item n+1.
	 */
	protected void changeSummary(boolean group) {
		if (listController.getSummaries() == null || listController.getSummaries().size() == 0)
			getApp().toastLong("Dla tego widoku nie zdefiniowano żadnych podsumowań!");
		else {
			int current;
			if (group)
				current = listController.getGroupSummaryId();
			else
				current = listController.getSummaryId();
			// Summary id 2 preselects item 3 and no summary (-1) preselects 0; previous holds the
			// old id, -1 when none was set.
			if (current >= 0)
				current++;
			else
				current = 0;
			int previous = current - 1;
			executeDialog(12,
			              withDialogIco(getDialogInputChooseArgs("Wybierz podsumowanie" + (group ? " grupy" : ""),
			                                                     listController.getSummaries().getNames(), current,
			                                                     new ParcelableOnClickListener() {
				                                                     public void onSetValue(DialogInterface dialog, Object value, int which) {
					                                                     int position;
					                                                     // Choosing "none" reloads only when a summary was
					                                                     // active before.
					                                                     if (which == 0) {
						                                                     if (group)
							                                                     listController.setGroupSummaryId(-1);
						                                                     else
							                                                     listController.setSummaryId(-1);
						                                                     if (previous >= 0)
							                                                     refresh();
					                                                     } else {
						                                                     position = which - 1;
						                                                     if (group) {
							                                                     listController.setGroupSummaryId(position);
							                                                     // A group summary needs grouping: with no group
							                                                     // field the dialog is removed and the group-by
							                                                     // dialog opens, whose choice triggers the reload.
							                                                     if (Utils.isEmpty(listController.getGroupBy())) {
								                                                     removeDialog(12);
								                                                     onExtrasClick(20, -1);
							                                                     } else {
								                                                     if (position != previous)
									                                                     refresh();
							                                                     }
						                                                     } else {
							                                                     listController.setSummaryId(position);
							                                                     // With auto layout on, the mapping switches to the
							                                                     // one named after the chosen summary, and position
							                                                     // 10000 never equals previous, forcing a reload even
							                                                     // when the same summary is picked again.
							                                                     if ((getPref()).getBoolean("pref_lists_auto_layout", false)) {
								                                                     listController.setCurrentMappingByName(listController.getCurrentSummaryName());
								                                                     position = 10000;
							                                                     }
							                                                     if (position != previous)
								                                                     refresh();
						                                                     }
					                                                     }
				                                                     }
			                                                     }), (group) ? 984 : 983));
		}
	}

	/**
	 * Item 0 is "no grouping" and group field n is item n+1; the current group field is
	 * preselected, or item 0 when it is not found.
	 */
	protected void changeGroupBy() {
		if (!listController.getViewDefinition().hasGroupFields())
			getApp().toastLong("Dla tego widoku nie zdefiniowano żadnych pól do grupowania!");
		else {
			int current = listController.getViewDefinition().getGroupIndex(listController.getGroupBy());
			if (current >= 0)
				current++;
			else
				current = 0;
			executeDialog(12,
			              withDialogIco(
			                      getDialogInputChooseArgs("Grupuj według", listController.getViewDefinition().getGroupFields(),
			                                               current, new ParcelableOnClickListener() {
				                                               public void onSetValue(DialogInterface dialog, Object value, int which) {
					                                               int position;
					                                               if (which == 0) {
						                                               listController.setGroupBy("");
					                                               } else {
						                                               position = which - 1;
						                                               ViewItem viewItem = listController.getViewDefinition()
								                                               .getGroupItem(position);
						                                               listController.setGroupBy(viewItem.getKey());
					                                               }
					                                               // Every choice reloads, even picking the current
					                                               // field again.
					                                               refresh();
				                                               }
			                                               }), 90));
		}
	}

	// Włącza / wyłącza pole filtrowania na stronie (edtFilter)
	public void setFiltering(boolean filtering) {
		// Turning on shows the box, focuses it and forces the soft keyboard; the controller keeps
		// the flag so the state can be restored in initializeComponents.
		if (filtering) {
			edtFilter.setVisibility(View.VISIBLE);
			edtFilter.requestFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInputFromWindow(edtFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			listController.setFiltering(true);
		} else {
			if (edtFilter != null) {
				// The text is cleared before hiding, so the watcher still sees the box visible and
				// posts an empty filter that restores every loaded row.
				edtFilter.setText("");
				edtFilter.setVisibility(View.GONE);
			}
			listController.setFiltering(false);
		}
	}

	/**
	 * Copies launch parameters into the controller; definitions already held by the controller are
	 * kept, while list settings are loaded only on a fresh start without saved state.
	 */
	@Override
	protected void initController(Bundle savedInstanceState) {
		super.initController(savedInstanceState);
		listController = (ActivityListController) controller;
		Intent i = getIntent();
		if (i != null) {
			// Table and action ids come from the Action extra or, without one, from an empty
			// action built for the TABLEID extra.
			Action action = i.getParcelableExtra("pl.solnelix.gonetdroid.ACTION");
			if (action == null) {
				action = Action.getEmpty(i.getIntExtra("pl.solnelix.gonetdroid.TABLEID", -1), 3);
			}
			if (action != null) {
				listController.setActionId(action.getId());
				listController.setTableId(action.getTableId());
			} else {
				listController.setTableId(i.getIntExtra("pl.solnelix.gonetdroid.TABLEID", -1));
				listController.setActionId(-1);
			}
			listController.setMode(i.getIntExtra("pl.solnelix.gonetdroid.ACTIVITYLISTMODE", Const.ActivityListModes.LIST));
			listController.setField(i.getStringExtra("pl.solnelix.gonetdroid.FIELD"));
			// Mappings, summaries, view definition, filters and actions are taken from extras only
			// when the controller has none yet.
			if (listController.getMappingsWithData() == null)
				listController.setMappingsWithData(
						(MappingsWithData) i.getParcelableExtra("pl.solnelix.gonetdroid.MAPPINGSWITHDATA"));
			if (listController.getSummaries() == null)
				listController.setSummaries((Summaries) i.getParcelableExtra("pl.solnelix.gonetdroid.SUMMARIES"));
			if (listController.getViewDefinition() == null)
				listController.setViewDefinition((ViewDefinition) i.getParcelableExtra("pl.solnelix.gonetdroid.VIEWDEFINITION"));
			if (listController.getFilterValues() == null)
				listController.setFilterValues((FilterValues) i.getParcelableExtra("pl.solnelix.gonetdroid.FILTERVALUES"));
			if (listController.getFilterItems() == null)
				listController.setFilterItems((FilterItems) i.getParcelableExtra("pl.solnelix.gonetdroid.FILTERITEMS"));
			if (listController.getActions() == null)
				listController.setActions((Actions) i.getParcelableExtra("pl.solnelix.gonetdroid.ACTIONS"));
			listController.setViewId(i.getIntExtra("pl.solnelix.gonetdroid.VIEWID", -1));
			listController.setSourceTableId(i.getIntExtra("pl.solnelix.gonetdroid.SOURCETABLEID", -1));
			listController.setSourceRecordId(i.getIntExtra("pl.solnelix.gonetdroid.SOURCERECORDID", -1));
			listController.setValues(i.getStringExtra("pl.solnelix.gonetdroid.VALUES"));
			// The chooser takes its selection mode from the caller; a list computes it from its
			// actions, and only on a fresh start.
			if (listController.getMode() == Const.ActivityListModes.CHOOSE)
				setMultiSelectMode(i.getIntExtra("pl.solnelix.gonetdroid.MULTISELECTMODE", 0));
			else if (savedInstanceState == null)
				setMultiSelectMode(getInitMultiSelectMode());
			listController.setMenuId(i.getIntExtra("pl.solnelix.gonetdroid.MENUID", -1));
			// Preference keys combine table and action id, e.g. table 24 with action 5 reads
			// SORTORDER_24_5; saveListSettings writes the same keys.
			if (savedInstanceState == null) {
				String groupBy = i.getStringExtra("pl.solnelix.gonetdroid.GROUPBY");
				// A stored group field overrides the GROUPBY extra, which is only the default;
				// summary ids follow the same rule below.
				groupBy = (getPref()).getString("GROUPBY_" + listController.getTableId() + "_" + listController.getActionId(), groupBy);
				listController.setGroupBy(groupBy);

				// Sort order, direction and mapping have no Intent fallback: "", 0 and -1 when
				// nothing was stored.
				String sortOrder = (getPref()).getString("SORTORDER_" + listController.getTableId() + "_" + listController.getActionId(),"");
				listController.setSortOrder(sortOrder);

				int sortDir = (getPref()).getInt("SORTDIR_" + listController.getTableId() + "_" + listController.getActionId(), 0);
				listController.setSortDirection(sortDir);

				int summaryId = i.getIntExtra("pl.solnelix.gonetdroid.SUMMARYID", -1);
				summaryId = (getApp().getPref()).getInt("SUMMARY_ID_" + listController.getTableId() + "_" + listController.getActionId(), summaryId);
				listController.setSummaryId(summaryId);

				int groupSummaryId = i.getIntExtra("pl.solnelix.gonetdroid.GROUPSUMMARYID", -1);
				groupSummaryId = (getApp().getPref()).getInt("GROUPSUMMARY_ID_" + listController.getTableId() + "_" + listController.getActionId(), groupSummaryId);
				listController.setGroupSummaryId(groupSummaryId);

				int mappingId = (getApp().getPref()).getInt("MAPPING_ID_" + listController.getTableId() + "_" + listController.getActionId(), -1);
				listController.setMappingId(mappingId);

				// The MULTISELECT extra wins over the flag set by the mode above; without it the
				// current flag is kept.
				boolean multiSelect = i.getBooleanExtra("pl.solnelix.gonetdroid.MULTISELECT", listController.getMultiSelect());
				setMultiSelect(multiSelect);
			}
		}
	}

	/**
	 * Tells the base class which controller type to use; initController relies on this when it
	 * casts.
	 */
	@Override
	public Class getControllerClass() {
		return ActivityListController.class;
	}

	/**
	 * Re-syncs the search field with the current filter value and decides whether to reload the
	 * list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Criteria or other screens may have changed the search filter, so the field is reset to
		// its value, or "" when there is none; errors from setQuery are ignored.
		if (searchView != null) {
			String searchString = "";
			if (listController.getFilterValues() != null) {
				FilterValue filterValue = listController.getFilterValues().getSearchFilterValue();
				if (filterValue != null && filterValue.getValue() != null) {
					searchString = filterValue.getValue().asString();
				}
			}
			try {
				searchView.setQuery(searchString, false);
			} catch (Exception e) {
			}
		}
		// The REFRESH extra triggers one reload and is then reset on the Intent, so later resumes
		// do not reload again.
		boolean refresh = false;
		if (listController.getMode() == Const.ActivityListModes.CHOOSE) {
			Intent i = getIntent();
			if (i != null) {
				refresh = i.getBooleanExtra("pl.solnelix.gonetdroid.REFRESH", false);
				i.putExtra("pl.solnelix.gonetdroid.REFRESH", false);
			}
		} else {
			Intent i = getIntent();
			if (i != null) {
				refresh = i.getBooleanExtra("pl.solnelix.gonetdroid.REFRESH", false);
				i.putExtra("pl.solnelix.gonetdroid.REFRESH", false);
			}
			// czy puste / refresh z preferencji / ten ktory zostal zmieniony
			if (listController.isEmpty() && ((getApp().getPref()).getBoolean("pref_lists_auto_refresh", true) || refresh))
				refresh = true;
			// Outside the chooser, an empty list reloads when the pref_lists_auto_refresh
			// preference (default true) or REFRESH says so, and a table mark left by refresh(int)
			// also forces a reload.
			if (refresh || get(listController.getTableId()))
				refresh = true;
			else
				refresh = false;
		}
		// The get after refresh consumes a mark that the short-circuited check above left in
		// place, so the same mark does not reload the list again.
		if (refresh) {
			refresh();
			get(listController.getTableId());
		}
	}

	/**
	 * Reloads when this list's table was marked by refresh(int) while the processing ran; get
	 * consumes the mark.
	 */
	@Override
	protected void onFinishProcessing() {
		if (listController != null)
			if (get(listController.getTableId()))
				refresh();
	}

	/**
	 * Starts the controller reload, then re-evaluates selection UI and shows the refreshing
	 * status; the data arrives later in onResponse.
	 */
	public void refresh() {
		listController.refresh();
		onSelectionChange();
		updateStatusBar();
	}

	/**
	 * Refresh listy z animowanym spinnerem pull-to-refresh; spinner gasi onResponse().
	 * Jeśli controller właśnie odświeża, tylko pokazuje spinner.
	 */
	private void refreshWithSpinner() {
		// Without the refresh layout this is a plain refresh.
		if (srlList == null) {
			refresh();
			return;
		}
		srlList.setRefreshing(true);
		// If a request is already running only the spinner is shown; its response will turn the
		// spinner off.
		if (!listController.isRefreshing()) {
			// Tylko jeśli nie ma aktualnie in-flight requestu, to uruchamiamy refresh
			listController.setQuietRefresh(true);
			refresh();
		}
	}

	/**
	 * Czy odpowiedź serwera oznacza błąd DANYCH (nie połączenia, anulowanie ani
	 * chwilowe awarie). Dla błędów danych ma sens próba przywrócenia dobrych
	 * ustawień listy (sortowanie/grupowanie/układ).
	 */
	private boolean isDataError(Response response) {
		// Codes 999 and 2003 always count as data errors; 2002 counts only when the message names
		// one of these exceptions, e.g. "NumberFormatException: ..." counts, while any other 2002
		// message does not.
		int cd = response.getErrorCode();
		if (cd == 999 || cd == 2003)
			return true;
		if (cd == 2002) {
			String msg = Utils.ifNull(response.getErrorMessage(), "");
			return msg.startsWith("IllegalArgumentException")
					|| msg.startsWith("JSONException")
					|| msg.startsWith("NumberFormatException")
					|| msg.startsWith("ClassCastException")
					|| msg.startsWith("NullPointerException")
					|| msg.contains("IndexOutOfBoundsException");
		}
		return false;
	}

	/** Zapamiętuje bieżące (udane) ustawienia listy jako "dobre" - fallback po awarii. */
	private void rememberGoodListSettings() {
		// Nulls become "" so restoreListSettings compares plain strings and an empty setting
		// equals a missing one.
		goodSortOrder = Utils.ifNull(listController.getSortOrder(), "");
		goodSortDirection = listController.getSortDirection();
		goodGroupBy = Utils.ifNull(listController.getGroupBy(), "");
		goodMappingId = listController.getMappingId();
		goodSummaryId = listController.getSummaryId();
		goodGroupSummaryId = listController.getGroupSummaryId();
	}

	/**
	 * Przy błędzie danych przywraca dobre ustawienia (albo jednorazowo czyści
	 * sortowanie/grupowanie) i ponawia refresh. Zwraca true gdy coś zmieniono.
	 */
	private boolean restoreListSettings() {
		// Returns true only when it changed settings and started a new refresh; onResponse then
		// treats the error as handled.
		if (listController == null) return false;
		String sort = Utils.ifNull(listController.getSortOrder(), "");
		String group = Utils.ifNull(listController.getGroupBy(), "");
		// Compares all six settings; if they already equal the good ones, the failing request used
		// them, and returning false stops an endless retry loop.
		if (goodSortOrder != null) {
			boolean changed = !sort.equals(goodSortOrder)
					|| listController.getSortDirection() != goodSortDirection
					|| !group.equals(goodGroupBy)
					|| listController.getMappingId() != goodMappingId
					|| listController.getSummaryId() != goodSummaryId
					|| listController.getGroupSummaryId() != goodGroupSummaryId;
			if (!changed) return false; // nic do przywrócenia - bez pętli
			listController.setSortOrder(goodSortOrder);
			listController.setSortDirection(goodSortDirection);
			listController.setGroupBy(goodGroupBy);
			listController.setMappingId(goodMappingId);
			listController.setSummaryId(goodSummaryId);
			listController.setGroupSummaryId(goodGroupSummaryId);
			getApp().toastLong("Nie udało się wczytać listy z tym ustawieniem (sortowanie, grupowanie albo układ) - przywrócono poprzednie.");
			refresh();
			return true;
		}
		// Nie było jeszcze udanego wczytania listy, a lista pytała
		// z jakimiś ustawieniami - jedna próba z czystymi sort/group.
		if (!settingsRetried && (sort.length() > 0 || group.length() > 0)) {
			// No load has ever succeeded but sort or grouping was set, so one retry runs without
			// both; mapping and summary are kept.
			settingsRetried = true;
			listController.setSortOrder("");
			listController.setSortDirection(0);
			listController.setGroupBy("");
			getApp().toastLong("Lista nie wczytała się z zapamiętanym sortowaniem / grupowaniem - otwieram bez nich.");
			refresh();
			return true;
		}
		return false;
	}

	/**
	 * Dispatches server responses by request type: list and chooser fetches update the data, task
	 * 26 opens the criteria, item requests reload or mark tables. Each branch sets the processed
	 * flag so the base class and later branches skip it.
	 */
	@Override
	public void onResponse(Response response) {
		// Pull-to-refresh: zakończenie requestu gasi spinner (niezależnie od błędu/anulowania),
		// ale tylko gdy controller nie odświeża dalej.
		if (srlList != null && srlList.isRefreshing() && !listController.isRefreshing()) {
			// The spinner stops on any response, errors and cancellations included, but only if no
			// new refresh is running.
			srlList.setRefreshing(false);
		}
		// Błędne odpowiedzi pobrania listy - bez tego statusbar zostaje na "Odświeżanie ..."
		if ((response.getRequest() instanceof RequestGetListItems
				|| response.getRequest() instanceof RequestGetChooseItems) && !response.isOK()) {
			// Without this update a failed fetch would leave the status bar on "Odświeżanie ...".
			updateStatusBar();
		}
		// A data error on a list fetch is swallowed only when restoreListSettings actually changed
		// something and started another fetch; otherwise the error follows the normal path.
		if (response.getRequest() instanceof RequestGetListItems && !response.isOK() && isDataError(response)
				&& restoreListSettings()) {
			// błąd danych + ustawienia przywrócone i refresh ponowiony -
			// ŚWIADOMIE nie przepuszczamy błędu dalej
			response.setProcessed(true);
			return;
		}
		// Odpowiedź obsłużona już w super.onResponse() - nic więcej nie robimy.
		super.onResponse(response);
		// The base class may already have handled the response; nothing more runs then.
		if (response.isProcessed())
			return;
		// Task 26 is the display-value lookup started by the criteria action; on success the
		// fetched names are merged into the filter values before the criteria screen opens.
		if (response.isTask(Const.Tasks.LIST_CRITERIA) && response.getRequest() instanceof RequestGetLookupItems) {
			if (response.isOK()) {
				listController.getFilterValues().updateDisplayValues(((ResponseDataSet) response).getDataSet(),
				                                                     listController.getFilterItems());
				startCriteriaActivity();
			} else
				processResponseError(response);
			response.setProcessed(true);
		}
		if (response.getRequest() instanceof RequestGetListItems) {
			if (response.isOK()) {
				ResponseGetListItems res = (ResponseGetListItems) response;
				// Rows are identified by the "id" field, lower case; without it the new data set
				// is rejected and the previous rows stay shown.
				if (!res.getDataSet().hasField("id")) { // uwaga: id małą literą
					executeDialog(3,
					              getDialogAlertArgs("Brak pola id w nadesłanym zbiorze danych!"));
					// Bez pola id nie nadajemy się do dalszej pracy
				} else {
					// The controller, the good-settings snapshot and the adapter all take the new
					// data; the adapter also gets the mapping and grouping that belong to it.
					listController.setDataSet(res.getDataSet());
					listController.setResponseTime(response.timeLoad, response.timeParse);
					rememberGoodListSettings(); // udane wczytanie = nowe dobre ustawienia
					adapter.setDataSet(res.getDataSet());
					adapter.setMappingWithData(listController.getCurrentMappingWithData());
					adapter.setGroupBy(listController.getGroupBy(), listController.getGroupSummary(),
					                   listController.getCurrentSummary());
					// Reapplies a non-empty on-page filter to the new rows.
					if (!(Utils.isEmpty(edtFilter.getText().toString())))
						handler.sendEmptyMessage(Const.Msg.SEARCH);
					// Scrolls back to the first row, since the new data may be a different page.
					list.setSelectionAfterHeaderView();
				}
			} else {
				processResponseError(response);
			}
			updateStatusBar();
			response.setProcessed(true);
		}

		// Chooser fetches update data and mapping but not grouping, and do not update the
		// good-settings snapshot.
		if (response.getRequest() instanceof RequestGetChooseItems) {
			if (response.isOK()) {
				ResponseGetChooseItems res = (ResponseGetChooseItems) response;
				listController.setDataSet(res.getDataSet());
				listController.setResponseTime(response.timeLoad, response.timeParse);

				// ---  ODŚWIEŻYĆ MAPPING W ADAPTERZE ---
				adapter.setMappingWithData(listController.getCurrentMappingWithData());
				adapter.setDataSet(res.getDataSet());

				if (!(Utils.isEmpty(edtFilter.getText().toString())))
					handler.sendEmptyMessage(Const.Msg.SEARCH);
				list.setSelectionAfterHeaderView();
			} else {
				processResponseError(response);
			}
			updateStatusBar();
			response.setProcessed(true);
		}
		if (response.getRequest() instanceof RequestItem) {
			if (response.isOK()) {
				if (response.getRequest() instanceof RequestUpdateItems) {
					ResponseUpdateItems rp = (ResponseUpdateItems) response;
					// The second count is treated as the number of failed items: 10 selected with
					// 3 failures reads "Przetworzono 7 z 10"; both dialogs reload the list when
					// dismissed.
					int cnt = rp.getCount();
					int cntError = rp.getCount(1);
					String message, detail;
					if (cntError > 0) { // Error
						message = "Przetworzono " + (cnt - cntError) + " z " + cnt + " wybranych pozycji." + Const.Str.CRLF
								+ "Podczas przetwarzania wystąpiły błędy:";
						detail = rp.getErrorLog();
						executeDialog(2,
						              getDialogAlertArgs(message, detail, new ParcelableOnClickListener() {
							              @Override
							              public void onClick(DialogInterface dialog, int which) {
								              super.onClick(dialog, which);
								              refresh();
							              }
						              }));
					} else {
						message = "Zakończono przetwarzanie wybranych (" + cnt + ") pozycji.";
						executeDialog(1,
						              getDialogAlertArgs(message, "", new ParcelableOnClickListener() {
							              @Override
							              public void onClick(DialogInterface dialog, int which) {
								              super.onClick(dialog, which);
								              refresh();
							              }
						              }));
					}
				} else {
					// Other item requests reload this list when they touched its table and
					// otherwise mark the other table so lists of it reload later.
					if (((RequestItem) response.getRequest()).getMainTableId() == listController.getTableId())
						refresh();
					else
						refresh(((RequestItem) response.getRequest()).getMainTableId());
				}
			} else {
				processResponseError(response);
			}
			response.setProcessed(true);
		}
	}

	/**
	 * Opens the criteria screen with result code 6; onActivityResult applies the edited filters.
	 */
	private void startCriteriaActivity() {
		// usuwamy warunki na polach, których już nie ma —
		// po zapisaniu zostałyby na stałe.
		List<String> unknown = listController.getFilterValues().removeUnknown(listController.getFilterItems());
		// Conditions on fields no longer defined are dropped before the screen opens, and the user
		// is told which fields were affected.
		if (!unknown.isEmpty()) {
			Log.logInfo(this, "Kryteria - pominięte warunki nieistniejących pól: " + unknown);
			getApp().toastLong("Pominięto warunek na polu, którego już nie ma ("
					+ TextUtils.join(", ", unknown) + "). Zapisz kryteria, aby usunąć go na stałe.");
		}
		Intent i = new Intent(this, ActivityCriteria.class);
		i.putExtra("pl.solnelix.gonetdroid.FILTERITEMS", listController.getFilterItems());
		// aktywne filtry na początku
		i.putExtra("pl.solnelix.gonetdroid.FILTERVALUES", listController.getFilterValues().moveActiveToTop());
		i.putExtra("pl.solnelix.gonetdroid.TABLEID", listController.getTableId());
		// The action id goes to the criteria screen only for a list in mode 3 with a positive
		// action id; -1 otherwise.
		int actionId = -1;
		if (listController.getMode() == Const.ActivityListModes.LIST && listController.getActionId() > 0)
			actionId = listController.getActionId();
		i.putExtra("pl.solnelix.gonetdroid.ACTIONID", actionId);
		startActivityForResult(i, Const.RequestCodes.CRITERIA);
	}

	/**
	 * Handles results of child screens: codes 3 to 5 reload on request, code 6 applies criteria
	 * edited on the criteria screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Const.RequestCodes.ADD:
			case Const.RequestCodes.VIEW:
			case Const.RequestCodes.EDIT:
				// Codes 3 to 5 reload only when the child reports REFRESH; get then consumes any
				// mark for this table so onResume does not reload a second time.
				if ((resultCode == RESULT_OK) && (data != null) &&
						data.getBooleanExtra("pl.solnelix.gonetdroid.REFRESH", false)) {
					refresh();
					get(listController.getTableId());
				}
				break;
			case Const.RequestCodes.CRITERIA:
				// The edited filter items and values replace the controller's copies, the search
				// field is re-synced and the list reloads from the first record.
				if (resultCode == RESULT_OK) {
					listController.setFilterItems((FilterItems) data.getExtras().getParcelable("pl.solnelix.gonetdroid.FILTERITEMS"));
					listController.setFilterValues((FilterValues) data.getExtras().getParcelable("pl.solnelix.gonetdroid.FILTERVALUES"));
					// aktualizacja podpowiedzi i tekstu w searchView
					if (searchView != null) {
						String searchString = "";
						if (listController.getFilterValues() != null) {
							FilterValue filterValue = listController.getFilterValues().getSearchFilterValue();
							if (filterValue != null) {
								searchView.setQueryHint(filterValue.getSearch());
								if (filterValue.getValue() != null) {
									searchString = filterValue.getValue().asString();
								}
							}
						}
						try {
							searchView.setQuery(searchString, false);
						} catch (Exception e) {
						}
					}

					listController.setFromRec(0);
					refresh();
					list.setSelectionAfterHeaderView();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Data changes only require the status bar to be updated.
	 */
	public void doDataSetChanged() {
		updateStatusBar();
	}

	/**
	 * Builds a single status line.
	 */
	protected String getStatusBarText() {
		// Unfiltered arguments are the row count and the 1-based first and last record numbers,
		// e.g. fromRec 50 with 25 rows gives 25, 51, 75; filtered arguments are visible rows,
		// loaded rows and the filter text.
		return listController.isEmpty() ?
				getResources().getString(R.string.statusbar_no_data) :
				((edtFilter == null || Utils.isEmpty(edtFilter.getText().toString())) ?
						String.format(getResources().getString(R.string.statusbar_text),
						              listController.count(),
						              listController.getFromRec() + 1,
						              listController.getFromRec() + listController.count()) :
						String.format(getResources().getString(R.string.statusbar_text_filtered),
						              adapter.getDataSet().count(),
						              listController.count(),
						              edtFilter.getText()));
	}

	/**
	 * Shows "Odświeżanie ..." during a fetch, "Brak danych" for an empty list, and otherwise the
	 * row count with the record range.
	 */
	protected void updateStatusBar() {
		if (listController.isRefreshing()) {
			if (txvStatus0 != null)
				txvStatus0.setText("Odświeżanie ...");
			if (txvStatus1 != null)
				txvStatus1.setText("");
		} else
			if (txvStatus0 != null && txvStatus1 != null)
				if (listController.isEmpty()) {
					txvStatus0.setText("Brak danych");
					txvStatus1.setText("");
				} else {
					String groupSuffix0 = "", groupSuffix1 = "";
					// With grouping, a second line adds the group count to both columns.
					int groupCount = adapter.getDataSet().getGroupCount();
					if (groupCount > 0) {
						groupSuffix0 = (Const.Str.CRLF + "Grup");
						groupSuffix1 = (Const.Str.CRLF + groupCount);
					}
					String sufix0 = "", sufix1 = "";
					txvStatus0.setText("Ilość" + groupSuffix0 + sufix0);
					// e.g. fromRec 0 with 20 rows and 18 real rows reads "18 (1 - 20)";
					// getRealCount comes from the adapter while the range uses the controller's
					// count.
					txvStatus1.setText(adapter.getRealCount() + " (" + (listController.getFromRec() + 1) + " - " +
							(listController.getFromRec() + listController.count()) + ")" + groupSuffix1 + sufix1);
				}
	}

	/**
	 * Message 6 applies edtFilter's current text through the adapter's Filter.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case Const.Msg.SEARCH:
				((ActivityListAdapter) list.getAdapter()).getFilter().filter(edtFilter.getText());
				break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * Cancelling a progress dialog clears the refreshing flag locally so the spinner and status
	 * bar do not stay in the refreshing state.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		listController.setRefreshing(false);
		if (srlList != null) srlList.setRefreshing(false);
		updateStatusBar();
	}

	/**
	 * Back first collapses the search, then closes the on-page filter, and only then leaves the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		// Collapsing the expanded search field consumes this back press.
		if (searchItem != null && searchItem.isActionViewExpanded()){
			searchItem.collapseActionView();
		}
		else if (edtFilter != null && edtFilter.getVisibility() == View.VISIBLE) {
			edtFilter.setText("");
			edtFilter.setVisibility(View.GONE);
		} else if (listController.getMode() == Const.ActivityListModes.CHOOSE) {
			// The chooser answers RESULT_CANCELED with ID -1 and its field, table and menu ids, so
			// the caller can tell which chooser was dismissed.
			Intent i = new Intent();
			i.putExtra("pl.solnelix.gonetdroid.ID", -1);
			i.putExtra("pl.solnelix.gonetdroid.TABLEID", listController.getTableId());
			i.putExtra("pl.solnelix.gonetdroid.FIELD", listController.getField());
			i.putExtra("pl.solnelix.gonetdroid.MENUID", listController.getMenuId());
			setResult(RESULT_CANCELED, i);
			finish();
		} else {
			super.onBackPressed();
		}
	}


	/**
	 * Settings are saved on every pause, so they survive even if the process is stopped later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListSettings();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves again only when the screen is really closing.
		if (isFinishing())
			saveListSettings();
	}


	/**
	 * Writes mapping, summaries, grouping and sort under keys made of table and action id, the
	 * same keys initController reads.
	 */
	private void saveListSettings() {
		if (listController != null) {
			getApp().editPref();
			try {
				getApp().getPrefEditor().putInt("MAPPING_ID_" + listController.getTableId() + "_" + listController.getActionId(), listController.getMappingId());
				getApp().getPrefEditor().putInt("SUMMARY_ID_" + listController.getTableId() + "_" + listController.getActionId(), listController.getSummaryId());
				getApp().getPrefEditor().putInt("GROUPSUMMARY_ID_" + listController.getTableId() + "_" + listController.getActionId(), listController.getGroupSummaryId());
				getApp().getPrefEditor().putString("GROUPBY_" + listController.getTableId() + "_" + listController.getActionId(), listController.getGroupBy());
				getApp().getPrefEditor().putString("SORTORDER_" + listController.getTableId() + "_" + listController.getActionId(), listController.getSortOrder());
				getApp().getPrefEditor().putInt("SORTDIR_" + listController.getTableId() + "_" + listController.getActionId(), listController.getSortDirection());
			} finally {
				// Commits in finally, so a failing put still ends the edit started by editPref.
				getApp().commitPref();
			}
		}
	}


	/**
	 * Lets the user pick another mapping; with the auto summary preference on, the summary follows
	 * the layout name.
	 */
	public void changeLayout() {
		if (listController.getMappingsWithData().size() < 2)
			getApp().toastShort("Nie zdefiniowano innych układów");
		else
			executeDialog(12,
			              withDialogIco(
			                      getDialogInputChooseArgs("Wybierz układ", listController.getMappingsWithData().getCaptions(),
			                                               listController.getCurrentMappingIndex(),
			                                               new ParcelableOnClickListener() {
				                                               public void onClick(DialogInterface dialog, int which) {
					                                               // With auto summary on, prevActionLayout becomes
					                                               // 1000, which never equals a mapping index, so the
					                                               // list reloads even when the same layout is picked.
					                                               int prevActionLayout = listController.getCurrentMappingIndex();
					                                               listController.setCurrentMappingIndex(which);
					                                               if (getPref().getBoolean("pref_lists_auto_summary", true)) {
						                                               listController.setSummaryByName(listController.getCurrentMappingName());
						                                               prevActionLayout = 1000;
					                                               }
					                                               if (prevActionLayout != listController.getCurrentMappingIndex())
						                                               refresh();
				                                               }
			                                               }),
			                      667));
	}

	/**
	 * Reset wyszukiwania zawartości (zostawia minimalny search bar widoczny).
	 */
	private void searchEmpty() {
		// Resets the server search to "no filter" and reloads; skipped while a refresh is running.
		FilterValue filterValue = listController.getFilterValues().getSearchFilterValue();
		if (filterValue != null && !listController.isRefreshing()) { // empty -> tryb auto / reset
			userSearched = true;
			if (searchView != null) {
				searchView.removeCallbacks(liveSearch);
				// Pending live and fallback searches are removed so neither can reload again after
				// the reset.
				searchView.removeCallbacks(chooseAutoSearch);
			}
			lastSearch = "";
			filterValue.setActive(false);
			filterValue.setValue("", 1);
			listController.refresh();
		}
	}

	/**
	 * Submits the uppercased query; blank text only marks that the user searched and leaves the
	 * filter untouched.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		FilterValue filterValue = listController.getFilterValues().getSearchFilterValue();
		userSearched = true;
		if (filterValue != null && (!Utils.isEmpty(query))) {
			if (searchView != null) searchView.removeCallbacks(liveSearch);
			lastSearch = query.toUpperCase(Utils.getLocale());
			filterValue.setActive(true);
			filterValue.setValue(query.toUpperCase(Utils.getLocale()), 1);
			listController.refresh();
		}
		// Returning true tells SearchView the submit is handled, so it takes no default action.
		return true;
	}

	/**
	 * The filter value always follows the typed text, active only when non-empty, so any later
	 * refresh uses the current text.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		FilterValue filterValue = listController.getFilterValues().getSearchFilterValue();
		if (filterValue != null) {
			filterValue.setActive(!Utils.isEmpty(newText));
			filterValue.setValue(newText.toUpperCase(Utils.getLocale()), 1);
		}
		if (!Utils.isEmpty(newText)) userSearched = true;
		// zawsze ustawiamy filterValue, żeby przy submit → query brało aktualny tekst
		if (searchView != null && filterValue != null && (getApp().getPref()).getBoolean("pref_lists_live_search", true)) {
			// With the pref_lists_live_search preference on (default true), each change
			// reschedules the live search, giving the debounce.
			searchView.removeCallbacks(liveSearch);
			searchView.postDelayed(liveSearch, LIVE_SEARCH_DELAY);
		}
		// Returning false leaves the default text-change handling to SearchView.
		return false;
	}

	private void runLiveSearch() {
		if (isFinishing() || searchView == null) return;
		String text = (searchView.getQuery() == null) ? "" : searchView.getQuery().toString().trim();
		// Trimmed and uppercased like submitted text, so "ab " and "AB" compare equal to
		// lastSearch.
		text = text.toUpperCase(Utils.getLocale());
		// minimalna długość
		if (text.length() > 0 && text.length() < LIVE_SEARCH_MIN_LEN)  return;
		// brak zmiany
		if (text.equals(lastSearch))                                    return;
		// czekamy aż controller skończy refresh
		if (listController.isRefreshing()) {
			// A running refresh postpones the search by another delay instead of starting a second
			// request.
			searchView.postDelayed(liveSearch, LIVE_SEARCH_DELAY);
			return;
		}
		// The filter value already holds the text from onQueryTextChange; this only records it and
		// reloads.
		lastSearch = text;
		listController.refresh();
	}

	/**
	 * longClickView is set only for the duration of the call so recordCaption can read the pressed
	 * row; ignored while refreshing; the event is always consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!listController.isRefreshing()) {
			longClickView = view;
			onItemLongClick((int) id);
			longClickView = null;
		}
		return true;
	}

	/**
	 * Downloads the record's file as a cancellable request, saves it under the external files
	 * directory and opens it; failures show a toast or go to processResponseError.
	 */
	protected void otworzPlikRekordu(int tableId, int id) {
		executeRequest(new RequestGetFile(tableId, id).setCancellable(true).setOnResponseCallback(new OnResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if (response.isOK()) {
					ResponseGetFile rp = (ResponseGetFile) response;
					if (rp.saveToFile(getExternalFilesDir())) {
						Utils.openFile(ActivityList.this, rp.getSavedFile());
					} else {
						getApp().toastShort("Nie udało się zapisać pliku do " + getExternalFilesDir());
					}
				} else {
					processResponseError(response);
				}
			}
		}));
	}

	// metoda do override
	protected Actions getItemActions() {
		// Record actions of types 2, 1, 4, 5 and 6; an empty collection when the controller has no
		// actions. Subclasses may override it.
		return listController.getActions() != null ? listController.getActions().
				getActions(2, 1, 4, 5, 6) :
				new Actions();
	}

	/**
	 * Lists the record's actions followed by the single-record list actions; selecting one runs it
	 * for the given record id.
	 */
	protected void onItemLongClick(final int id) {
		int actionCount = 0;
		// akcje rekordu
		final Actions actions = getItemActions();
		actionCount += actions.count();
		// akcje listy dla pojedynczego rekordu
		final ListActions listItemActions = (listController.getMode() == Const.ActivityListModes.LIST) ?
				listActions.getSingleActions() : new ListActions();
		// Single-record list actions are offered only in mode 3; otherwise an empty collection
		// keeps the indexes simple.
		actionCount += listItemActions.getItems().size();
		if (actionCount != 0) {
			String captions[] = new String[actionCount];
			// Captions put record actions first and list actions after them; with 3 record
			// actions, index 4 is list action 1.
			for (int i = 0, j = 0; i < actionCount; i++, j++) {
				if (i < actions.count())
					captions[j] = actions.getAction(i).getCaption();
				else
					captions[j] = listItemActions.getItems().get(i - actions.count()).getCaption();   // ListActions
			}
			// Selection is cleared before the chooser opens so the action mode closes and the
			// action applies to just this record.
			if (captions.length > 0) {
				listController.unselectAll();
				list.invalidateViews();
				onSelectionChange();
				final String sufix = "";
				// The card chooser is tried first; if it throws, a plain choose dialog with the
				// same captions and the same index mapping is shown.
				try { // ActionSheet
					showActionChooser(id, actions, listItemActions, "Wybierz akcję" + sufix);
				} catch (Exception e) {
					Log.logError(this, "Wybierz akcję: " + e.getMessage());
					executeDialog(12,
					              getDialogInputChooseArgs("Wybierz akcję" + sufix, captions, -1, new ParcelableOnClickListener() {
						              public void onSetValue(DialogInterface dialog, Object value, int which) {
							              if (which < actions.count()) {
								              Action action = actions.getItems().get(which);
								              if (action != null)
									              startItemAction(action, id, null);
							              } else {
								              ListAction action = listItemActions.getItems().get(which - actions.count());
								              onExtrasClick(action.getId(), id);
							          }
						          }
					          }));
				}
			} else
				getApp().toastShort("Brak zdefiniowanych akcji");
		} else
			getApp().toastShort("Brak zdefiniowanych akcji!");
	}

	// Karta wyboru akcji rekordu: akcje systemowe i listy jako przyciski, akcje użytkownika jako wiersze.
	private void showActionChooser(final int id, Actions actions, ListActions listItemActions, String title) {
		// System actions become buttons and user actions rows; each group is sorted separately.
		ArrayList<Action> sys = new ArrayList<>();
		ArrayList<Action> usr = new ArrayList<>();
		for (int i = 0; i < actions.count(); i++) {
			Action a = actions.getAction(i);
			if (ActionChooser.isSystem(a)) sys.add(a); else usr.add(a);
		}
		ActionChooser.sortSystem(sys);
		ActionChooser.sortUser(usr);

		// The caption is read now because longClickView is reset when the long-click call returns,
		// while the buttons run later.
		final String rekord = recordCaption();

		ActionChooser chooser = new ActionChooser(this, title, rekord);
		for (final Action a : sys)
			chooser.addButton(ActionChooser.systemIco(a), ActionChooser.buttonCaption(a.getCaption()), new Runnable() {
				public void run() { setActionRecordCaption(rekord); startItemAction(a, id, null); }
			});
		for (final ListAction la : listItemActions.getItems())
			chooser.addButton(la.getIco(), Utils.ifNull(la.getCaption(), "").replace("...", "").trim(),
					new Runnable() { public void run() { onExtrasClick(la.getId(), id); } });
		for (final Action a : usr)
			chooser.addRow(a.getIco(), a.getCaption(), new Runnable() { // user: ikona z definicji
				public void run() { setActionRecordCaption(rekord); startItemAction(a, id, null); }
			});
		// List actions run through onExtrasClick with the record id; record actions first pass the
		// caption to setActionRecordCaption.
		chooser.show();
	}

	/** Opis (główna kolumna) klikniętego wiersza — rekord w karcie akcji. */
	private String recordCaption() {
		// Reads the row's text0 view; "" outside a long click or when the row has no such text
		// view.
		if (longClickView == null) return "";
		View t = longClickView.findViewById(R.id.text0);
		if (t instanceof TextView) {
			CharSequence s = ((TextView) t).getText();
			return (s == null) ? "" : s.toString().trim();
		}
		return "";
	}

	// Klik = otwórz rekord; listener wyłączony na 1 s, żeby uniknąć podwójnego otwarcia
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener is removed during the click and restored one second later, so a quick
		// double tap opens the record only once; finally restores it even if opening throws.
		list.setOnItemClickListener(null);
		try {
			onItemClick((int) id);
		} finally {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					list.setOnItemClickListener(ActivityList.this);
				}
			}, 1000);
		}
	}

	/**
	 * The chooser toggles the row in multi-select or returns it at once; a list opens the record
	 * with its first type-2 action, else its first type-1 action.
	 */
	protected void onItemClick(final int id) {
		if (listController.getMode() == Const.ActivityListModes.CHOOSE) {
			if (listController.getMultiSelect()) {
				listController.toggleSelect(id);
				adapter.notifyDataSetChanged();
			} else {
				Intent i = new Intent();
				i.putExtra("pl.solnelix.gonetdroid.ID", id);
				i.putExtra("pl.solnelix.gonetdroid.TABLEID", listController.getTableId());
				i.putExtra("pl.solnelix.gonetdroid.FIELD", listController.getField());
				i.putExtra("pl.solnelix.gonetdroid.MENUID", listController.getMenuId());
				setResult(RESULT_OK, i);
				finish();
			}
		} else {
			if (listController.getActions() == null || listController.getActions().getItems().size() == 0)
				getApp().toastShort("Brak zdefiniowanych akcji!");
			else {
				// Pierwsza akcja typu 2, a gdy jej brak — typu 1.
				Action action = listController.getActions().getFirstAction(2);
				if (action != null)
					startItemActivity(action, id, null, 1, "", -1);
				else {
					action = listController.getActions().getFirstAction(1);
					if (action != null)
						startItemActivity(action, id, null, 1, "", -1);
					else
						getApp().toastShort("Nie znaleziono żadnej akcji!");
				}
			}
		}
	}

	// Tabele oznaczone do odświeżenia w otwartych listach
	private static ArrayList<Integer> getItems() {
		// Created lazily on first use.
		if (items == null)
			items = new ArrayList<>();
		return items;
	}

	/**
	 * get first removes any existing entries, so the id is stored once no matter how often it is
	 * marked; TableChanges.mark records the change as well.
	 */
	public static void refresh(int tableId) { // oznacza tabelę do odświeżenia
		get(tableId);
		getItems().add(tableId);
		TableChanges.mark(tableId);
	}

	/**
	 * Returns whether the id was marked and removes every copy; remove(Integer.valueOf) removes by
	 * value, while remove(int) would treat the id as a position.
	 */
	private static boolean get(int tableId) {
		if (getItems().contains(tableId)) {
			while (getItems().contains(tableId))
				getItems().remove(Integer.valueOf(tableId));
			return true;
		} else
			return false;
	}

	/**
	 * Maps table ids to dedicated list screens; any other table uses ActivityList itself.
	 */
	public static Class getClass(int tableId) {
		Class cls;
		switch (tableId) {
			case Const.TableId.T_DOKUMENTY:
				cls = ActivityDokumenty.class;
				break;
			case Const.TableId.T_ZADANIA:
				cls = ActivityZadania.class;
				break;
			case Const.TableId.T_NOTATKI:
				cls = ActivityNotatki.class;
				break;
			case Const.TableId.T_KONTAKTY:
				cls = ActivityKontakty.class;
				break;
			case Const.TableId.T_ZALACZNIKI:
				cls = ActivityZalaczniki.class;
				break;
			case Const.TableId.T_WIADOMOSCHEAD_OK:
				cls = ActivityWiadomosci.class;
				break;
			case Const.TableId.T_POCZTAHEAD:
				cls = ActivityMailBox.class;
				break;
			case Const.TableId.T_GRUPYADRESATOW:
				cls = ActivityKontaktyProjektu.class;
				break;
			case Const.TableId.T_WYDRUKI:
				cls = ActivityWydruki.class;
				break;
			case Const.TableId.T_ZWZADANIA:
				cls = ActivityZWZadania.class;
				break;
			case Const.TableId.T_ZASOBYREZERWACJE:
				cls = ActivityRezerwacje.class;
				break;
			case Const.TableId.T_ZAMHEAD:
				cls = ActivityZamowienia.class;
				break;
			case Const.TableId.T_KSEF:
				cls = ActivityKSeF.class;
				break;
			default:
				cls = ActivityList.class;
		}
		return cls;
	}

	/**
	 * Clears both fields when total is null or when the controller knows no summary with its id;
	 * does nothing when the layout lacks the fields.
	 */
	protected void updateTotalSummary(GroupInfo total) {
		if (txvTotal0 == null || txvTotal1 == null) {
			return;
		}
		if (total == null) {
			txvTotal0.setText("");
			txvTotal1.setText("");
		} else {
			Summary summary = listController.findSummary(total.getSummaryId());
			if (summary == null) {
				updateTotalSummary(null);
			} else {
				txvTotal0.setText(summary.getText());
				txvTotal1.setText(total.getText(summary));
			}
		}
	}

	/** Menu masowych akcji: akcje masowe systemowe + multi-akcje użytkownika (jako narzędzia). */
	private void showMultiActions() {
		// Builds the selection menu: system multi actions first, then the definition's multi
		// actions under a "Narzędzia" header.
		String tytul = "Zaznaczone: " + listController.selectedCount();
		ArrayList<BaseActivity.ChooserRow> acts = new ArrayList<BaseActivity.ChooserRow>();
		// Akcje masowe dostępne w trybie zaznaczenia
		for (ListAction listAction : listActions.getItems()) {
			if (listAction.isMulti() && listAction.isSystem()) {
				BaseActivity.ChooserRow row = new BaseActivity.ChooserRow();
				row.text = listAction.getCaption();
				row.iconRes = IcoHelper.getIcoResId(listAction.getIco());
				row.onClick = new Runnable() {
					@Override
					public void run() { onExtrasClick(listAction.getId(), -1); }
				};
				acts.add(row);
			}
		}
		// Multi-akcje z definicji - jako narzędzia
		ListActions multiUserActions = listActions.getMultiUserActions();
		// Tools run through runMultiUserAction with the chosen action and show a fixed icon.
		if (multiUserActions != null && multiUserActions.size() > 0) {
			acts.add(BaseActivity.ChooserRow.header("Narzędzia"));
			for (ListAction listAction : multiUserActions.getItems()) {
				BaseActivity.ChooserRow row = new BaseActivity.ChooserRow();
				row.text = listAction.getCaption();
				row.iconRes = IcoHelper.getIcoResId(3);
				row.onClick = new Runnable() {
					@Override
					public void run() { runMultiUserAction(listAction); }
				};
				acts.add(row);
			}
		}
		// A toast replaces an empty card.
		if (acts.size() == 0)
			getApp().toastLong("Brak akcji!");
		else
			showCardChooser(tytul, acts);
	}

	/**
	 * The action mode is started once while records are selected and multi actions exist, and is
	 * closed otherwise; the FAB is updated in both cases.
	 */
	public void onSelectionChange() {
		if (listController.selectedCount() > 0 && listActions.hasMultiActions()) {
			if (actionMode == null) {
				actionMode = startActionMode(this);
			}
		} else {
			finishActionMode();
		}
		updateFab();
	}

	/**
	 * finish triggers onDestroyActionMode, which clears the selection too.
	 */
	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	// Tryb zaznaczonych rekordów - menu akcji masowych.
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Only system multi actions go into the bar; definition tools share the single "Narzędzia"
		// item with id 33, which onExtrasClick turns into the tool dialog.
		for (ListAction listAction : listActions.getItems()) {
			if (listAction.isMulti() && listAction.isSystem()) {
				menu.add(Menu.NONE, listAction.getId(), listAction.getOrder(), listAction.getCaption())
				    .setIcon(IcoHelper.getIcoResId(listAction.getIco())).setShowAsAction(listAction.getShowAsAction());
			}
		}
		// Multi-akcje z definicji - jako narzędzia obok akcji masowych
		if (listActions.hasMultiUserActions())
			menu.add(Menu.NONE, 33, 0, "Narzędzia")
			    .setIcon(IcoHelper.getIcoResId(3))
			    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Base class helper applied after all items are added.
		shrinkClassicBarIcons(menu);
		return true;
	}

	/**
	 * Returning false reports that the menu was not changed.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false; // menu bez zmian
	}

	// Użytkownik wybrał opcję z menu trybu zaznaczonych
	@SuppressLint("NewApi")
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Item ids are list action ids, so the base class onExtrasClick(MenuItem) dispatches them;
		// unhandled items fall back to normal options handling.
		boolean result = onExtrasClick(item);
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Any way the action mode ends, including system back, clears the selection and redraws rows.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		listController.unselectAll();
		list.invalidateViews();
		updateFab();
	}


	// -------------------------------------------------------------------
	// Gesty przesunięcia: następna / poprzednia strona listy
	GestureDetector gestureDetector;
	/**
	 * Touch listener that passes list events to gestureDetector.
	 */
	View.OnTouchListener gestureListener;

	/**
	 * Turns horizontal flings on the list into page changes.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = true;
			try {
				// More than 250 px of vertical travel returns false and leaves scrolling to the
				// list; otherwise a horizontal travel above 120 px at over 100 px/s pages, e.g.
				// 200 px left with 10 px vertical moves to the next page.
				if (Math.abs(e1.getY() - e2.getY()) > Const.Gesture.SWIPE_MAX_OFF_PATH)
					result = false;
				else {
					if (e1.getX() - e2.getX() > Const.Gesture.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Const.Gesture.SWIPE_THRESHOLD_VELOCITY) {
						onSlideRightToLeft(list.pointToPosition((int) e1.getX(), (int) e1.getY()));
					} else if (e2.getX() - e1.getX() > Const.Gesture.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Const.Gesture.SWIPE_THRESHOLD_VELOCITY) {
						onSlideLeftToRight(list.pointToPosition((int) e1.getX(), (int) e1.getY()));
					}
				}
			} catch (Exception e) {
			}
			// Exceptions during detection are swallowed and the fling counts as handled.
			return result;
		}
	}

	// ===================================================================
	// EXPLAIN LAYOUT — podgląd rozmieszczenia pól na aktualnie wybranym układzie.
	// TextView dostają nazwy (captiony) przypisanych pól; wizualizacje (ikony/kolory/
	// progressy) są ukrywane (GONE) — karta pokazuje wyłącznie konfigurację.
	// ===================================================================

	private void explainCurrentMapping() {
		// Builds a preview of the current mapping's row layout showing which fields fill which
		// places.
		int lid = listController.getCurrentMapping().getLayoutId();
		ListLayoutInfo info = ListLayoutHelper.getListLayoutInfo(lid);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		MappingWithData mappingWithData = listController.getCurrentMappingWithData();

		// --- struktura dialogu: nagłówek + nazwa układu + opis + podgląd wiersza listy ---
		LinearLayout host = new LinearLayout(this);
		host.setOrientation(LinearLayout.VERTICAL);
		host.setPadding(Utils.dpToPx(24), Utils.dpToPx(22), Utils.dpToPx(24), Utils.dpToPx(4));

		TextView txvTitle = new TextView(this);
		txvTitle.setText("Układ listy");
		txvTitle.setTextColor(getColor(R.color.gp_text));
		txvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		txvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		host.addView(txvTitle);

		TextView txvCaption = new TextView(this);
		txvCaption.setText(mappingWithData.getMapping().getCaption());
		txvCaption.setTextColor(getColor(R.color.gp_accent));
		txvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvCaption.setPadding(0, Utils.dpToPx(3), 0, 0);
		host.addView(txvCaption);

		TextView txvHint = new TextView(this);
		txvHint.setText("Tak są rozmieszczone pola w każdym wierszu listy:");
		txvHint.setTextColor(getColor(R.color.gp_text2));
		txvHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvHint.setPadding(0, Utils.dpToPx(14), 0, Utils.dpToPx(10));
		host.addView(txvHint);

		// wiersz listy (ten sam layout co na liście) na tle karty
		View view = inflater.inflate(info.getResLayoutId(), host, false);
		// The sample row uses the same layout as the list, framed like a card.
		GradientDrawable sample = new GradientDrawable();
		sample.setColor(getColor(R.color.gp_bg));
		sample.setStroke(Utils.dpToPx(1), getColor(R.color.gp_line));
		sample.setCornerRadius(Utils.dpToPx(10));
		view.setBackground(sample);

		ViewDefinition vd = listController.getViewDefinition();
		// Teksty — nazwy przypisanych pól
		for (Map.Entry<String, Integer> entry : info.getTexts().entrySet()) {
			// Slots the layout lacks are skipped.
			TextView tv = (TextView) view.findViewById(entry.getValue());
			if (tv == null) continue;
			// Each slot shows the captions of its mapped fields, or the raw key when the view has
			// no such item, joined without separators; empty slots are hidden.
			String[] fieldKeys = mappingWithData.getMappingData().getItem(entry.getKey());
			if (fieldKeys != null && fieldKeys.length > 0) {
				String strValue = "";
				for (int i = 0; i < fieldKeys.length; i++) {
					ViewItem vi = vd.getViewItem(fieldKeys[i]);
					if (vi != null)
						strValue += vi.getCaption();
					else
						strValue += fieldKeys[i];
				}
				if (strValue.trim().equals(""))
					tv.setText("");
				else
					tv.setText(strValue.trim());
			} else
				tv.setText("");
			if (tv.getText().length() == 0) tv.setVisibility(View.GONE);
		}
		// Wizualizacje ukrywamy — nie są konfiguracją "rozmieszczenia pól"
		for (Map.Entry<String, Integer> entry : info.getIcos().entrySet()) {
			// Icons, colour dots and progress bars are hidden because the preview shows field
			// placement only.
			ImageView iv = (ImageView) view.findViewById(entry.getValue());
			if (iv != null) iv.setVisibility(View.GONE);
		}
		for (Map.Entry<String, Integer> entry : info.getColors().entrySet()) {
			CircleColorView cv = (CircleColorView) view.findViewById(entry.getValue());
			if (cv != null) cv.setVisibility(View.GONE);
		}
		for (Map.Entry<String, Integer> entry : info.getProgresses().entrySet()) {
			ProgressBar pb = (ProgressBar) view.findViewById(entry.getValue());
			if (pb != null) pb.setVisibility(View.GONE);
		}
		host.addView(view);

		// Plain dialog; OK only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(host);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// ===================================================================
	// MULTI USER ACTION — uruchamianie akcji użytkownika dla wszystkich
	// zaznaczonych rekordów (menu zaznaczonych, "Narzędzia").
	// ===================================================================

	private void runMultiUserAction() {
		// Runs a definition tool for all selected records; without a selection or without tools a
		// toast is shown instead.
		if (listController.selectedCount() == 0) {
			getApp().toastLong("Najpierw zaznacz rekordy!");
			return;
		}
		final ListActions multiUserActions = listActions.getMultiUserActions();
		if (multiUserActions == null || multiUserActions.size() == 0) {
			getApp().toastLong("Brak akcji!");
			return;
		}
		// The title uses Utils.inflect to pick the Polish form for the selection count, e.g. "(1
		// zaznaczony)".
		executeDialog(12,
		              getDialogInputChooseArgs(
				              "Wybierz narzędzie (" + Utils.inflect(listController.selectedCount(),
				                                                    "zaznaczony)", "zaznaczone)", "zaznaczonych)"),
				              multiUserActions.getCaptions(), -1, new ParcelableOnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						super.onClick(dialog, which);
						runMultiUserAction(multiUserActions.getItems().get(which));
					}
				}));
	}

	private void runMultiUserAction(ListAction listAction) {
		// Akcja użytkownika zbudowana z akcji listy; zaznaczone id idą jako tablica.
		Action action = Action.getEmpty(listController.getTableId(), 5, listAction.getCaption(),
				listAction.getIco(), listAction.getId());
		// A type-5 action is built from the list action's caption, icon and id and runs once with
		// all selected ids as an int array.
		runUserAction(action, listController.getSelectedAsIntArray(), null);
	}

}
