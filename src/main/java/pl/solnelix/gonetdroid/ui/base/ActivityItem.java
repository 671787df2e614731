/*
 * Builds the action menu for a screen that shows one record. In onCreate the layout is set, and
 * then two sets of actions are registered: system context actions and actions for each detail
 * field. Rights and licences filter both sets. When the options menu is built, the actions that
 * can appear in it are counted. Above FLAT_MENU_MAX they collapse into one "Akcje" sheet item;
 * otherwise they are laid out flat, and configured bar actions are always shown. The tool and
 * printout lists are fetched once, quietly, and each response calls invalidateOptionsMenu. The
 * menu is then rebuilt, and an open action sheet gets its lists refilled.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.ContextActions;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailActions;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.DetailItems;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaKontrahenta;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaProjektu;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetActions;
import pl.solnelix.gonetdroid.requests.RequestGetPrintOuts;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetActions;
import pl.solnelix.gonetdroid.responses.ResponseGetPrintOuts;
import pl.solnelix.gonetdroid.ui.IcoHelper;

/**
 * A subclass changes the action set by overriding onGetContextDetailActions or
 * onGetSystemContextActions and using the addContextAction and addDetailAction helpers, which
 * apply the rights and licence filters.
 */
public class ActivityItem extends BaseBoundedActivity implements DBParent, OnGetItemAsObject {
	
	private static final String IDKONTRAHENTA = "idkontrahenta";
	protected static final String LOCATION_LAT = "lat";
	protected static final String LOCATION_LNG = "lng";

	
	/**
	 * Each id serves both as a ContextAction id and as a Menu item id, because findContextAction
	 * and menu.findItem look entries up by it. Ids in this set must therefore not repeat.
	 */
	public static final int MENU_USUN = 102;
	public static final int MENU_DO_ARCHIWUM = 103;
	public static final int MENU_Z_ARCHIWUM = 104;
	public static final int MENU_DZWON = 105;
	public static final int MENU_SMS = 106;
	public static final int MENU_EMAIL = 107;
	public static final int MENU_DODAJ_KORESPONDENCJE = 108;
	public static final int MENU_DODAJ_ZADANIE = 109;
	public static final int MENU_MAPA = 110;
	public static final int MENU_DOJAZD = 111;
	public static final int MENU_KORESPONDENCJA = 112;
	public static final int MENU_ZADANIA = 113;
	public static final int MENU_ZALACZNIKI = 114;
	public static final int MENU_WIADOMOSCI = 115;
	public static final int MENU_DODAJ_WIADOMOSC = 116;
	public static final int MENU_DODAJ_ZALACZNIK = 117;
	public static final int MENU_DODAJ_KONTAKT = 118;
	public static final int MENU_KONTAKTY = 119;
	public static final int MENU_DODAJ_EMAIL = 120;
	public static final int MENU_KONTRAHENT = 121;
	public static final int MENU_KONTAKT = 122;

	public static final int MENU_RECORD_INFO = 123;
	public static final int MENU_PRINTOUTS = 124;
	public static final int MENU_REZERWACJE = 125;
	public static final int MENU_DODAJ_REZERWACJE = 126;
	public static final int MENU_FAKTURY_SPRZEDAZY = 127;
	public static final int MENU_FAKTURY_PRZETERMINOWANE = 128;
	public static final int MENU_WPLATY = 129;
	public static final int MENU_FAKTURY_SZCZEGOLY = 130;
	public static final int MENU_DODAJ_ZAMOWIENIE = 131;
	public static final int MENU_ZAMOWIENIA = 132;
	public static final int MENU_ZAMOWIENIA_SZCZEGOLY = 133;
	public static final int MENU_DODAJ_PROJEKT = 134;
	public static final int MENU_PROJEKTY = 135;
	public static final int MENU_DODAJ_ETAP = 136;
	public static final int MENU_ETAPY = 137;
	public static final int MENU_FAKTURY_ZAKUPU = 138;
	public static final int MENU_USTAW_POSTEP = 139;
	
	public static final int MENU_KONTRAHENCI = 140;
	public static final int MENU_USUN_KONTRAHENTA = 141;
	public static final int MENU_USUN_KONTAKT = 142;
	public static final int MENU_OPERATORZY = 143;
	public static final int MENU_DODAJ_OPERATORA = 144;
	public static final int MENU_USUN_OPERATORA = 145;
	public static final int MENU_DODAJ_KONTRAHENTA = 146;
	public static final int MENU_DODAJ_KONTRAHENTA_DO_PROJEKTU = 147;
	public static final int MENU_DODAJ_KONTAKT_DO_PROJEKTU = 148;

	public static final int MENU_FOTO = 149;
	public static final int MENU_GALLERY = 150;
	
	public static final int MENU_ODDZIALY = 151;
	public static final int MENU_URZADZENIA = 152;
	public static final int MENU_DODAJ_URZADZENIE = 153;

	public static final int MENU_INSTALACJE = 154;
	public static final int MENU_DODAJ_INSTALACJE = 155;
	public static final int MENU_PRZEGLADY = 156;
	public static final int MENU_DODAJ_PRZEGLAD = 157;
	public static final int MENU_MIEJSCA_INSTALACJI = 158;
	public static final int MENU_DODAJ_MIEJSCE_INSTALACJI = 159;

	public static final int MENU_DODAJ_URZADZENIE_DANE = 165;
	
	public static final int MENU_KORESPONDENCJA_KONTRAHENTA = 166;
	public static final int MENU_KORESPONDENCJA_PROJEKTU = 167;
	public static final int MENU_DODAJ_KONTAKT_DO_KSIAZKI = 168;
	public static final int MENU_PRODUKTY_PROJEKTU = 169;
	public static final int MENU_DODAJ_PRODUKT_PROJEKTU = 170;
	public static final int MENU_KORESPONDENCJA_ADRESATA = 171;
	
	public static final int MENU_POBIERZ_LOKALIZACJE = 172;
	
	
	public static final int MENU_ODPOWIEDZ = 173;
	public static final int MENU_PRZESLIJ = 174;
	public static final int MENU_ODPOWIEDZ_WSZYSTKIM = 175;
	
	public static final int MENU_TOWARY_KONTRAHENTA = 176;
	public static final int MENU_DODAJ_TOWAR_KONTRAHENTA = 177;
	
	public static final int MENU_PLANY_WAGI = 178;
	public static final int MENU_DODAJ_PLANY_WAGI = 179;
	public static final int MENU_PLANY_KONTRAHENCI = 180;
	public static final int MENU_DODAJ_PLANY_KONTRAHENCI = 181;
	public static final int MENU_PLANY_TOWARY = 182;
	public static final int MENU_DODAJ_PLANY_TOWARY = 183;
	public static final int MENU_PLANY_POZYCJE = 184;
	public static final int MENU_PLANY_ZAMROZ = 185;
	public static final int MENU_PLANY_ODMROZ = 186;
	
	public static final int MENU_POWIAZANI = 187;
	public static final int MENU_ACTIONS = 188;

	public static final int MENU_DETAIL_LAYOUT = 251;
	public static final int MENU_DETAIL_SUMMARY = 252;
	public static final int MENU_DETAIL_MULTISELECT = 253;
	public static final int MENU_DETAIL_SELECTALL = 254;
	public static final int MENU_DETAIL_UNSELECTALL = 255;
	public static final int MENU_DETAIL_ADD = 256;
	public static final int MENU_DETAIL_EDIT = 257;
	public static final int MENU_DETAIL_VIEW = 258;
	public static final int MENU_DETAIL_DELETE = 259;
	public static final int MENU_DETAIL_ARC = 260;
	public static final int MENU_DETAIL_UNARC = 261;
	public static final int MENU_DETAIL_MULTI_ACTIONS = 262;
	public static final int MENU_DETAIL_TOGGLE_SELECT = 263;
	public static final int MENU_DODAJ_ZDJECIA = 264;
	
	public static final int MENU_DODAJ_KONTRAHENTA_DO_INSTALACJI = 363;
	
	

	public static final int MENU_PRZEPISZ_TEL = 360;
	public static final int MENU_PRZEPISZ_ADRG = 361;
	public static final int MENU_PRZEPISZ_ADRK = 362;
	public static final int MENU_PRZEPISZ_ADRES = 364;

	/**
	 * Id of the single item that stands in for every non-bar action when sheetMode is on.
	 */
	public static final int MENU_SHEET = 9118;

	/**
	 * A menu is flat only if the non-bar actions that lead somewhere number seven or fewer. For
	 * example, three extras, two adds and three "more" actions count as 8, which is over 7, so the
	 * sheet is used.
	 */
	private static final int FLAT_MENU_MAX = 7;
	private static final int SHEET_TOOLS_MAX = 5;

	private static final String AFTERSETVALUE_IDKONTRAHENTA = "AFTERSETVALUE_IDKONTRAHENTA";
	private static final String CALLLOG = "calllog";
	private static final String CALLLOG_TYPE_MISSING = "calllog_missing";
	private static final String CALLLOG_TYPE_INCOMING = "calllog_incoming";
	private static final String CALLLOG_TYPE_OUTGOING = "calllog_outgoing";
	private static final String CALLLOG_FROM = "calllog_from";
	private static final String CALLLOG_TO = "calllog_to";



	private static final float LOOKUP_SEARCH_FOCUS_SCREENS = 1.5f;
	protected boolean autoPicking;

	private static long keyboardRequestTime = 0; 



	public ActivityItemController itemController;
	protected ContextActions contextActions;
	private DetailActions detailActions;

	private int[] effectiveBarActions;
	private int effectiveBarMode;

	/**
	 * The requested flags are set before the request is sent, so each list is fetched at most once
	 * per activity instance. The failed flags keep the entry visible after a failed load, so the
	 * user can still open it.
	 */
	private boolean toolsRequested, printOutsRequested;
	private boolean toolsFailed, printOutsFailed;
	/**
	 * Both lists stay null until a successful response arrives, and then each is replaced whole by
	 * a new list.
	 */
	private ArrayList<Action> sheetTools;
	private ArrayList<ChooseItem> sheetPrintOuts;

	private boolean sheetMode;
	/**
	 * The sheet shown at the moment, plus the two values passed back to fillSheetLists when a list
	 * arrives while it is visible.
	 */
	private ActionSheet openSheet;
	private int openSheetTools;
	private int openSheetPrintOuts;
	/**
	 * Cleared at the start of every onCreateOptionsMenu, so nothing carries over from an earlier
	 * menu build.
	 */
	private final ArrayList<MenuItem> sheetLeftovers = new ArrayList<>();

	private PageAdapter pageAdapter;
	private ViewPager pager;
	View[] pages;

	private boolean recentAdded = false;
	private boolean keyboardChecked = false;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initializaActions runs after initializeComponents because onGetContextDetailActions
		// reads itemController's detail items.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item);
		initializeComponents();
		initializaActions();
		// The call-log permission is requested only when the mode is 0 and the record has a
		// calllog field.
		if (getMode() == 0 && fieldExists(CALLLOG)) {
			checkPermissionQuiet("android.permission.READ_CALL_LOG");
		}
	}
	
	/**
	 * Each call starts with empty containers. Detail-field actions are collected before the system
	 * context actions are added.
	 */
	private void initializaActions() {
		contextActions = new ContextActions();
		detailActions = new DetailActions();
		onGetContextDetailActions();
		onGetSystemContextActions();
	}



	/**
	 * Arrays.binarySearch gives a defined answer only if Const.TableId.PRINTOUTS is sorted
	 * ascending. An unsorted array could hide or wrongly show the printouts entry.
	 */
	protected void onGetSystemContextActions() {		
		contextActions.add(MENU_RECORD_INFO, "Informacje", "Wyświetl informacje o tym zapisie", 263, ContextAction.MORE, false, true, true);
		if (Arrays.binarySearch(Const.TableId.PRINTOUTS, getTableId())>=0) {
			contextActions.add(MENU_PRINTOUTS, "Wydruki ...", "Wyświetl wybrany wydruk", 188, ContextAction.EXTRA, false, true, true);
		}
		// Tools are registered for every table. Whether the item actually shows is decided later
		// by leadsSomewhere.
		contextActions.add(MENU_ACTIONS, "Narzędzia ...", "Uruchom wybrane narzędzie", 3, ContextAction.EXTRA, false, false, true);
		if (this instanceof KorespondencjaKontrahenta) {
			contextActions.add(MENU_KORESPONDENCJA_KONTRAHENTA, "Korespondencja kontrahenta ...", "Wyświetl korespondencję powiązaną z kontrahentem", 388, ContextAction.MORE, false, true, true);
		}
		// Project correspondence needs both the interface and licence 12. Customer correspondence
		// above needs only the interface.
		if (this instanceof KorespondencjaProjektu && hasLicence(12)) {
			contextActions.add(MENU_KORESPONDENCJA_PROJEKTU, "Korespondencja projektu ...", "Wyświetl korespondencję powiązaną z projektem", 389, ContextAction.MORE, false, true, true);

		}
		// The location action is offered only when the record has both coordinate fields to fill.
		if (isLocationActivity()) {
			if (fieldExists(LOCATION_LAT) && fieldExists(LOCATION_LNG)) {
				contextActions.add(MENU_POBIERZ_LOKALIZACJE, "Pobierz lokalizację ...", "Pobierz moją bieżącą lokalizację (GPS) ...", 969, ContextAction.EXTRA, true, true, false);
			}
		}
	}

	/**
	 * A null right list means no right is required. Otherwise hasRight must pass or the action is
	 * silently dropped.
	 */
	protected void addContextAction(int menuItemId, String name, String description, int ico, byte usage, boolean add, boolean edit, boolean view, String[] right) {
		if ((right!=null && !hasRight(right))) return;
		contextActions.add(menuItemId, name, description, ico, usage, add, edit, view);
	}

	/**
	 * The licence is checked first. A missing licence drops the action before any rights are
	 * looked at.
	 */
	protected void addContextAction(int menuItemId, String name, String description, int ico, byte usage, boolean add, boolean edit, boolean view, String[] right, int licence) {
		if (!getSession().hasLicence(licence)) return;
		addContextAction(menuItemId, name, description, ico, usage, add, edit, view, right);
	}

	protected void addContextAction(int menuItemId, String name, String description, int ico, byte usage, boolean add, boolean edit, boolean view) {
		addContextAction(menuItemId, name, description, ico, usage, add, edit, view, null);
	}

	// Tools and printouts only lead somewhere once their lists are loaded (or failed to load)
	private boolean leadsSomewhere(int actionId) {
		// An OK response with an empty dataset leaves sheetTools empty and toolsFailed false, so
		// the tools entry is hidden. A failed request sets toolsFailed and keeps the entry, so the
		// user can try again from it.
		if (actionId == MENU_ACTIONS) {
			return toolsFailed || (sheetTools != null && !sheetTools.isEmpty());
		}
		if (actionId == MENU_PRINTOUTS) {
			return printOutsFailed || (sheetPrintOuts != null && !sheetPrintOuts.isEmpty());
		}
		return true;
	}


	/**
	 * For every detail field, three actions may be added. "Zmień układ" appears when more than one
	 * mapping has data, "Podsumowanie" when summaries exist, and the multi-record action when the
	 * multi-select mode is non-zero and actions of kind 2 or 3 exist for that field.
	 */
	protected void onGetContextDetailActions() {
		DetailItems items = itemController.getDetailItems();
		if (items!=null) {
			for (Map.Entry<String,DetailItem> item : items.getEntrySet()) {
				DetailItem detailItem = item.getValue();
				String fieldName = item.getKey();
				if (detailItem.getMappingsWithData().size()>1) {
					addDetailAction(MENU_DETAIL_LAYOUT, "Zmień układ", 130, 0, fieldName, null, 0);
				}
				if (detailItem.getSummaries().size()>0) {
					addDetailAction(MENU_DETAIL_SUMMARY, "Podsumowanie", 983, 0, fieldName, null, 0);
				}
				if (detailItem.getMultiSelectMode()!=0) {
					if (getDetailActions(fieldName).getActions(fieldName, 2).getItems().size()>0 ||
						getDetailActions(fieldName).getActions(fieldName, 3).getItems().size()>0) {
						addDetailAction(MENU_DETAIL_MULTI_ACTIONS, "Akcje dla wielu rekordów ...", 242, 0, fieldName, null, 0);						
					}
				}
			}
		}
	}

	/**
	 * The licence is always checked, including when 0 is passed. Rights are checked only when
	 * given.
	 */
	protected void addDetailAction(int actionMenuId, String caption, int ico, int showMode, String detailField, String[] rights, int licence) {
		if ((rights == null || hasRight(rights)) && getSession().hasLicence(licence)) {
			detailActions.add(actionMenuId, caption, ico, showMode, detailField);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// prefetchMenuLists does nothing after the first call. Later menu rebuilds only read
		// whatever lists have arrived by then.
		getMenuInflater().inflate(R.menu.activity_item, menu);
		sheetLeftovers.clear();
		prefetchMenuLists();
		// Too many actions for a flat menu: they go to the action sheet instead
		sheetMode = countMenuActions() > FLAT_MENU_MAX;
		ArrayList<ContextAction> adds = menuActions(ContextAction.ADD);
		addActions(getMode() != 2, hasOkAction(), false, hasEditAction(), !sheetMode && adds.size() > 1, menu);
		if (sheetMode) {
			// Order 1000 places the sheet item after every other item added here.
			menu.add(0, MENU_SHEET, 1000, "Akcje").setIcon(R.drawable.ic_wiecej_pasek).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			ContextAction tools = findContextAction(MENU_ACTIONS);
			// In sheet mode, tools configured for the bar but not already a bar action still get
			// their own overflow entry at order 31. The entry is added only once the list has
			// loaded or failed.
			if (tools != null && isMenuInBar(MENU_ACTIONS) && !isBarAction(MENU_ACTIONS) && leadsSomewhere(MENU_ACTIONS)) {
				menu.add(0, tools.getId(), 31, tools.getCaption()).setIcon(IcoHelper.getIcoResId(tools.getIco())).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		} else {
			addFlatMenu(menu, adds);
		}
		// Bar items take orders 1 to n in configured order, so they come before the flat items,
		// which start at 30. An id with no registered action, or one that leads nowhere yet,
		// leaves a gap in the order.
		int[] bar = getEffectiveBarActions();
		for (int i=0; i<bar.length; i++) {
			ContextAction action = findContextAction(bar[i]);
			if (action != null && leadsSomewhere(action.getId())) {
				menu.add(0, action.getId(), i + 1, action.getCaption()).setIcon(IcoHelper.getIcoResId(action.getIco())).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		// The tools item may come from the inflated layout or from the code above. Either way it
		// is forced into the bar when the bar configuration includes it.
		MenuItem toolsItem = menu.findItem(MENU_ACTIONS);
		if (toolsItem != null && isMenuInBar(MENU_ACTIONS)) {
			toolsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	// Context actions of the given usage that are not in the bar and lead somewhere
	private ArrayList<ContextAction> menuActions(byte usage) {
		ArrayList<ContextAction> result = new ArrayList<>();
		// The container picks items by usage and the current mode. Bar actions are then removed,
		// and so are tools or printouts that have nothing to show yet.
		for (ContextAction action : contextActions.getItems(usage, getMode())) {
			if (!isBarAction(action.getId()) && leadsSomewhere(action.getId())) {
				result.add(action);
			}
		}
		return result;
	}

	// Loads the tool and printout lists once, quietly, and refreshes the menu when they arrive
	private void prefetchMenuLists() {
		// The request is sent only when a tools action is registered. The table id is passed along
		// with -1 and the view action types.
		if (!toolsRequested && findContextAction(MENU_ACTIONS) != null) {
			toolsRequested = true;
			executeRequest(new RequestGetActions(getTableId(), -1, Const.ActionTypes.TYPES_FOR_VIEW).asQuiet()
					.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					// Actions are sorted with ActionChooser.sortUser before being stored, so the
					// sheet and menu see them already ordered.
					if (response.isOK()) {
						ArrayList<Action> user = new ArrayList<>(new Actions(((ResponseGetActions) response).getDataSet()).getItems());
						ActionChooser.sortUser(user);
						sheetTools = user;
					} else {
						toolsFailed = true;
					}
					// Runs on both success and failure, so the menu always reflects the final
					// state of the request.
					onMenuListLoaded();
				}
			}));
		}
		if (!printOutsRequested && findContextAction(MENU_PRINTOUTS) != null) {
			printOutsRequested = true;
			// An empty int array and -1 are sent together with the table id.
			executeRequest(new RequestGetPrintOuts(getTableId(), new int[0], -1).asQuiet()
					.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ArrayList<ChooseItem> list = new ArrayList<>();
						DataSet dataSet = ((ResponseGetPrintOuts) response).getDataSet();
						// The cursor is rewound to the first row and then read until eof. Each row
						// becomes a ChooseItem with a fixed icon 188 and -1 as its last value.
						dataSet.first();
						while (!dataSet.eof()) {
							list.add(new ChooseItem(dataSet.getValue("id").asInteger(), dataSet.getValue("name").asString(),
									dataSet.getValue("description").asString(), 188, -1));
							dataSet.next();
						}
						sheetPrintOuts = list;
					} else {
						printOutsFailed = true;
					}
					onMenuListLoaded();
				}
			}));
		}
	}

	private void onMenuListLoaded() {
		// A response that arrives after the activity starts finishing leaves the menu and sheet
		// alone. invalidateOptionsMenu makes the system call onCreateOptionsMenu again.
		if (!isFinishing()) {
			invalidateOptionsMenu();
			// A sheet already on screen does not rebuild itself, so its lists are refilled and it
			// is refreshed here.
			if (openSheet != null && openSheet.isShowing()) {
				fillSheetLists(openSheet, openSheetTools, openSheetPrintOuts);
				openSheet.refresh();
			}
		}
	}

	/**
	 * The sum of the three usages decides sheetMode. Bar actions and lists that are not loaded yet
	 * are left out, so the count can rise once lists arrive.
	 */
	private int countMenuActions() {
		return menuActions(ContextAction.EXTRA).size() + menuActions(ContextAction.ADD).size()
				+ menuActions(ContextAction.MORE).size();
	}

	// Extras first, then a single add action, tools, printouts and the "more" actions
	private void addFlatMenu(Menu menu, ArrayList<ContextAction> adds) {
		// Flat items are numbered from 30, after the bar items. Tools and printouts are held back
		// so they can follow the single add action.
		int order = 30;
		ContextAction tools = null;
		ContextAction printOuts = null;
		for (ContextAction action : menuActions(ContextAction.EXTRA)) {
			if (action.getId() == MENU_ACTIONS) {
				tools = action;
				continue;
			}
			if (action.getId() == MENU_PRINTOUTS) {
				printOuts = action;
				continue;
			}
			addMenuItem(menu, action, order++);
		}
		// With several add actions, addActions has already covered them, and none are listed here.
		if (adds.size() == 1) {
			addMenuItem(menu, adds.get(0), order++);
		}
		if (tools != null) {
			addMenuItem(menu, tools, order++);
		}
		if (printOuts != null) {
			addMenuItem(menu, printOuts, order++);
		}
		for (ContextAction action : menuActions(ContextAction.MORE)) {
			addMenuItem(menu, action, order++);
		}
		// The scanner entry is added at order 99 on every flat menu, whatever actions exist.
		menu.add(0, 77011, 99, "Skaner").setIcon(IcoHelper.getIcoResId(866)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/**
	 * Every flat entry goes into the overflow. Only bar actions and the sheet item are shown
	 * always.
	 */
	private void addMenuItem(Menu menu, ContextAction action, int order) {
		menu.add(0, action.getId(), order, action.getCaption()).setIcon(IcoHelper.getIcoResId(action.getIco())).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}
}
