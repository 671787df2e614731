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

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.TextViewClickMovement;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.ContextActions;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailAction;
import pl.solnelix.gonetdroid.entities.DetailActions;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.DetailItems;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.LookupItems;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.MetadataItemCategory;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.ValueMap;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaKontrahenta;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaProjektu;
import pl.solnelix.gonetdroid.interfaces.OnAfterFileSave;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestDeleteAttachments;
import pl.solnelix.gonetdroid.requests.RequestGetActions;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetItemView;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.requests.RequestGetNewRecordId;
import pl.solnelix.gonetdroid.requests.RequestGetPrintOuts;
import pl.solnelix.gonetdroid.requests.RequestGetRecordInfo;
import pl.solnelix.gonetdroid.requests.RequestInsertItem;
import pl.solnelix.gonetdroid.requests.RequestUnlockItem;
import pl.solnelix.gonetdroid.requests.RequestUpdateItem;
import pl.solnelix.gonetdroid.requests.RequestValidateItem;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.responses.ResponseGetActions;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseGetItemView;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.responses.ResponseGetPrintOuts;
import pl.solnelix.gonetdroid.responses.ResponseInteger;
import pl.solnelix.gonetdroid.responses.ResponseValidateItem;
import pl.solnelix.gonetdroid.scanner.ScannerConfig;
import pl.solnelix.gonetdroid.scanner.ScannerFields;
import pl.solnelix.gonetdroid.scanner.ScannerLauncher;
import pl.solnelix.gonetdroid.ui.ActivityFotoView;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.system.ActivityAdresEmail;
import pl.solnelix.gonetdroid.ui.system.ActivityDokument;
import pl.solnelix.gonetdroid.ui.system.ActivityEtap;
import pl.solnelix.gonetdroid.ui.system.ActivityFaktura;
import pl.solnelix.gonetdroid.ui.system.ActivityFakturaPozycja;
import pl.solnelix.gonetdroid.ui.system.ActivityInstalacja;
import pl.solnelix.gonetdroid.ui.system.ActivityKSeFDokument;
import pl.solnelix.gonetdroid.ui.system.ActivityKontakt;
import pl.solnelix.gonetdroid.ui.system.ActivityKontaktProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityKontrahent;
import pl.solnelix.gonetdroid.ui.system.ActivityKontrahentInstalacji;
import pl.solnelix.gonetdroid.ui.system.ActivityKontrahentProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityKorespondencja;
import pl.solnelix.gonetdroid.ui.system.ActivityKursWaluty;
import pl.solnelix.gonetdroid.ui.system.ActivityMail;
import pl.solnelix.gonetdroid.ui.system.ActivityMiejsceInstalacji;
import pl.solnelix.gonetdroid.ui.system.ActivityNotatka;
import pl.solnelix.gonetdroid.ui.system.ActivityOperatorProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityPlan;
import pl.solnelix.gonetdroid.ui.system.ActivityPocztaKonf;
import pl.solnelix.gonetdroid.ui.system.ActivityProjekt;
import pl.solnelix.gonetdroid.ui.system.ActivityPrzeglad;
import pl.solnelix.gonetdroid.ui.system.ActivityRezerwacja;
import pl.solnelix.gonetdroid.ui.system.ActivityRezerwacjaPozycja;
import pl.solnelix.gonetdroid.ui.system.ActivitySlownik;
import pl.solnelix.gonetdroid.ui.system.ActivityTowar;
import pl.solnelix.gonetdroid.ui.system.ActivityTowarKontrahenta;
import pl.solnelix.gonetdroid.ui.system.ActivityTowarPowiazany;
import pl.solnelix.gonetdroid.ui.system.ActivityTowarProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityUrzadzenie;
import pl.solnelix.gonetdroid.ui.system.ActivityWaluta;
import pl.solnelix.gonetdroid.ui.system.ActivityWiadomosc;
import pl.solnelix.gonetdroid.ui.system.ActivityZadaniaPrace;
import pl.solnelix.gonetdroid.ui.system.ActivityZadaniaTowary;
import pl.solnelix.gonetdroid.ui.system.ActivityZadanie;
import pl.solnelix.gonetdroid.ui.system.ActivityZalacznik;
import pl.solnelix.gonetdroid.ui.system.ActivityZamowienie;
import pl.solnelix.gonetdroid.ui.system.ActivityZamowieniePozycja;
import pl.solnelix.gonetdroid.ui.system.ActivityZasob;
import pl.solnelix.gonetdroid.views.DBControlFactory;
import pl.solnelix.gonetdroid.views.DBEditText;
import pl.solnelix.gonetdroid.views.DBEditTextDialog;
import pl.solnelix.gonetdroid.views.DBListView;
import pl.solnelix.gonetdroid.views.FlowLayout;
import pl.solnelix.gonetdroid.views.PoleFormatki;

/**
 * A subclass changes the action set by overriding onGetContextDetailActions or
 * onGetSystemContextActions and using the addContextAction and addDetailAction helpers, which
 * apply the rights and licence filters.
 * Base activity class supports operations on a single record.
 * Implements DBParent and OnGetItemAsObject, and passes itself to itemController.getDataAsObject
 * when building the main record's values.
 * itemController must be set before any getter, the focus handler or checkFields runs, because all
 * of them dereference it without a null check.
 * The activity passes itself to onGetDBControl as the DBParent, so the stepper buttons read and
 * write values through it with getValue and doSetValue.
 */
// Okno formularza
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
	/**
	 * Is true only while doPick is inside doChooseValue. The finally block resets it even when
	 * that call throws, so a chooser can tell an automatic pick from a user tap.
	 * When true, doChooseValue sends every scan field straight to scanning, even one that
	 * ScannerFields does not mark as auto-scan.
	 */
	protected boolean autoPicking;

	/**
	 * Static, so a request made with requestKeyboardOnNextForm is shared by all instances and is
	 * consumed by the first matching one. A value of 0 means no request is pending.
	 */
	private static long keyboardRequestTime = 0; 



	/**
	 * Holds the form's mode, metadata items, categories, detail items, lock ids, DB controls and
	 * the per-field accepted or declined flags used during remote validation.
	 * Holds the metadata, the mode and the registry of caption and data controls that every method
	 * here reads or writes; it is dereferenced without a null check.
	 * Supplies the form's action, whose table id is passed as the source table when choosing or
	 * adding records, and the current field values; it also caches lookup captions.
	 * Holds the metadata items, the controls and the cache of lookup names; almost every method
	 * here uses it without a null check, so it must be set before any callback arrives.
	 * Supplies values, display strings, record and table ids, mode, lock ids and the metadata item
	 * list. It is public, so code outside the class can also read or replace it.
	 * Holds the metadata, values, controls, captions and detail items; nearly every method here
	 * goes through it, so it must be assigned before any of them runs.
	 * Shared record state used throughout: metadata items and their modified flags, the table id,
	 * and the best location fix that onLocationChanged updates and fillLocation reads.
	 * Supplies the mode, the visible categories, the metadata items and the map of controls keyed
	 * by item key that the adapter reads.
	 */
	public ActivityItemController itemController;
	/**
	 * Answers hasMoreActions and hasExtraActions for the current mode; those overrides dereference
	 * it without a null check.
	 */
	protected ContextActions contextActions;
	/**
	 * Per-key source for getDetailActions.
	 */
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
	 * Filled only by limitBarIcons and read by showActionSheet; the contains check stops the same
	 * item being added twice across repeated menu builds.
	 */
	private final ArrayList<MenuItem> sheetLeftovers = new ArrayList<>();

	private PageAdapter pageAdapter;
	/**
	 * Its current item is the visible page index that updateControls turns into a category index
	 * when only the current page is refreshed.
	 */
	private ViewPager pager;
	/**
	 * Indexed by visible category index, the same index used by the pager and by action bar
	 * navigation; showControl reads pages[visibleIndex].
	 * Page cache indexed by visible position. A null entry means the page has not been built yet,
	 * and the array length is the page count.
	 */
	View[] pages;

	/**
	 * Set once the record has been added to the recent list, so later focus gains do not add it
	 * again.
	 */
	private boolean recentAdded = false;
	/**
	 * Makes the keyboard request check run only on the first window focus gain of this instance.
	 */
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
		if (getMode() == Const.ActivityItemModes.ADD && fieldExists(CALLLOG)) {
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
		addActions(getMode() != Const.ActivityItemModes.VIEW, hasOkAction(), false, hasEditAction(), !sheetMode && adds.size() > 1, menu);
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

	/*
	 * Builds the record screen: a tabbed pager of field pages plus toolbar, overflow and action-sheet
	 * menus built from the record's context actions, with local then remote validation before saving.
	 * initController fills the controller from the Intent on a fresh start, and initializeComponents
	 * then builds one page and one tab per visible category. Toolbar placement uses bar actions that
	 * can be reordered by counted usage, cached per mode, and limitBarIcons hides what does not fit.
	 * In sheet mode the hidden items are collected in sheetLeftovers so that showActionSheet can list
	 * them next to the context actions.
	 */

	@Override
	protected void limitBarIcons(Menu menu)
	{
		// In sheet mode visible items are sorted by bar priority and only the first getBarLimit()
		// stay visible; everything else is hidden here instead of going to the base class.
		if (sheetMode)
		{
			ArrayList<MenuItem> items = new ArrayList<>();
			for (int i = 0; i < menu.size(); i++)
			{
				MenuItem m = menu.getItem(i);
				if (m.isVisible() && (m.getItemId() != 9118))
					items.add(m);
			}
			Collections.sort(items, new java.util.Comparator<MenuItem>()
			{
				@Override
				public int compare(MenuItem a, MenuItem b)
				{
					int pa = getBarPriority(a), pb = getBarPriority(b);
					// Ascending order, so bar actions (priority lowered by 90 in getBarPriority)
					// come first and keep their places on the bar.
					return (pa < pb) ? -1 : ((pa == pb) ? 0 : 1);
				}
			});
			int max = getBarLimit(), shown = 0;
			for (MenuItem m : items)
			{
				// Settings and item 77003 never stay on the bar in sheet mode and are hidden even
				// when room is left.
				int id = m.getItemId(); boolean menuOnly = (id == R.id.action_settings) || (id == 77003);
				if (menuOnly || (shown >= max))
				{
					m.setVisible(false);
					// Hidden context actions are not stored because showActionSheet lists them
					// again from contextActions.
					if ((findContextAction(id) == null) && !sheetLeftovers.contains(m)) sheetLeftovers.add(m);
				}
				else
					shown++;
			}
			return;
		}
		super.limitBarIcons(menu);
	}

	protected boolean isRelatedAction(ContextAction a)
	{
		// Actions 123, 124 and 188 are never placed in the related section, whatever their
		// description says.
		if ((a.getId() == 123) || (a.getId() == 124) || (a.getId() == 188)) return false;
		String d = a.getDescription();
		return (d != null) && d.startsWith("Wyświetl ");
	}

	/**
	 * Cleans a caption for the sheet: trims it, strips trailing dots and, when add is true, drops
	 * a leading "Dodaj " (any case) and capitalises the rest. Example: "dodaj zadanie." with add
	 * gives "dodaj zadanie", then "zadanie", then "Zadanie"; a caption of exactly "Dodaj" is kept
	 * because its length is not above 6.
	 */
	private static String sheetCaption(String caption, boolean add)
	{
		String c = Utils.ifNull(caption, "").trim();
		while (c.endsWith(".")) c = c.substring(0, c.length() - 1).trim();
		if (add && (c.length() > 6) && c.regionMatches(true, 0, "Dodaj ", 0, 6))
		{
			c = c.substring(6).trim();
			c = c.substring(0, 1).toUpperCase(new java.util.Locale("pl", "PL")) + c.substring(1);
		}
		return c;
	}

	/**
	 * Sheet entries for context actions count the use before dispatching, as a toolbar click
	 * would.
	 */
	private Runnable sheetRun(final int menuId)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				countAction(menuId);
				onExtrasClick(menuId, -1);
			}
		};
	}

	/**
	 * Leftover toolbar items go through the overridden onExtrasClick(MenuItem), which counts them
	 * there.
	 */
	private Runnable sheetRun(final MenuItem item)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				onExtrasClick(item);
			}
		};
	}

	/**
	 * Fills the sections in a fixed order: add actions, then EXTRA and MORE actions split into
	 * related, other and a deferred group, then leftovers, ids 103 and 104, 102 as the danger
	 * entry, and finally the footer. Tools and print-outs are filled last from cached lists.
	 */
	private void showActionSheet()
	{
		ActionSheet sheet = new ActionSheet(this);
		int secAdd   = sheet.addSection("Dodaj", 1, true);
		int secRel   = sheet.addSection("Powiązane", 1, false);
		int secTools = sheet.addSection("Narzędzia", 2, false);
		int secPrint = sheet.addSection("Wydruki", 2, false);
		int secOther = sheet.addSection("Inne", 2, false);

		for (ContextAction a : contextActions.getItems(ContextAction.ADD, getMode()))
			sheet.add(secAdd, a.getIco(), sheetCaption(a.getCaption(), true), sheetRun(a.getId()));

		// EXTRA actions first, then MORE actions
		ArrayList<ContextAction> last = new ArrayList<>();
		byte[] catOne = { ContextAction.EXTRA, ContextAction.MORE };
		for (byte cat : catOne)
		for (ContextAction a : contextActions.getItems(cat, getMode()))
		{
			int id = a.getId();
			if ((id == 188) || (id == 124)) continue; // tools and print-outs have their own sections
			if (isRelatedAction(a))
				sheet.add(secRel, a.getIco(), sheetCaption(a.getCaption(), false), sheetRun(id));
			else if ((id == 102) || (id == 103) || (id == 104))
				last.add(a);
			else
				sheet.add(secOther, a.getIco(), sheetCaption(a.getCaption(), false), sheetRun(id));
		}
		for (MenuItem item : sheetLeftovers) // toolbar items that did not fit the bar
		{
			int id = item.getItemId();
			if ((id == R.id.action_settings) || (id == 77003)) continue;
			sheet.add(secOther, item.getIcon(), sheetCaption(String.valueOf(item.getTitle()), false), sheetRun(item));
		}
		// action 102 goes last within Inne, marked as dangerous
		for (ContextAction a : last)
			if (a.getId() != 102)
				sheet.add(secOther, a.getIco(), sheetCaption(a.getCaption(), false), sheetRun(a.getId()));
		for (ContextAction a : last)
			if (a.getId() == 102)
				sheet.addDanger(secOther, a.getIco(), sheetCaption(a.getCaption(), false), sheetRun(a.getId()));
		sheet.addFooter(getDrawable(IcoHelper.getIcoResId(866)), "Skaner", sheetRun(77011));
		for (MenuItem item : sheetLeftovers) // settings and item 77003 go to the footer
		{
			int id = item.getItemId();
			if ((id == R.id.action_settings) || (id == 77003))
				sheet.addFooter(item.getIcon(), sheetCaption(String.valueOf(item.getTitle()), false), sheetRun(item));
		}

		// The open sheet and its tools and print-out section indexes are stored on the activity
		// alongside the cached lists.
		openSheet = sheet;
		openSheetTools = secTools;
		openSheetPrintOuts = secPrint;
		// The prefetch is started before filling, so lists already cached show at once and missing
		// ones show a loading state.
		prefetchMenuLists();
		fillSheetLists(sheet, secTools, secPrint);
		sheet.show();
	}

	private void fillSheetLists(ActionSheet sheet, int secTools, int secPrint)
	{
		ContextAction tools = findContextAction(188);
		if (tools != null) fillSheetTools(sheet, secTools, tools);
		ContextAction printOuts = findContextAction(124);
		if (printOuts != null) fillSheetPrintOuts(sheet, secPrint, printOuts);
	}
	
	/**
	 * Shows one of three states: after a failure a single entry that runs action 188; with a
	 * loaded list one entry per tool, collapsed after five with action 188 as the fallback entry;
	 * otherwise a loading indicator.
	 */
	private void fillSheetTools(ActionSheet sheet, int section, final ContextAction tools)
	{
		sheet.clear(section);
		if (toolsFailed)
		{
			sheet.add(section, tools.getIco(), tools.getCaption(), sheetRun(188));
		}
		else
		{
			if (sheetTools != null)
			{
				for (final Action a : sheetTools)
					sheet.add(section, a.getIco(), a.getCaption(), new Runnable()
					{
						// Each tool runs against only the record shown on this screen.
						@Override public void run() { runUserAction(a, new int[] { getRecordId() }, null); }
					});
				sheet.setCollapsed(section, 5, tools.getIco(), tools.getCaption(), sheetRun(188));
			}
			else
				sheet.setLoading(section, true);
		}
	}

	/**
	 * Same three states as fillSheetTools, but every print-out entry uses the print-out action's
	 * icon and opens through onPrintOutClick.
	 */
	private void fillSheetPrintOuts(ActionSheet sheet, int section, final ContextAction printOuts)
	{
		sheet.clear(section);
		if (printOutsFailed)
		{
			sheet.add(section, printOuts.getIco(), printOuts.getCaption(), sheetRun(124));
		}
		else
		{
			if (sheetPrintOuts != null)
			{
				for (final ChooseItem p : sheetPrintOuts)
					sheet.add(section, printOuts.getIco(), p.getName(), new Runnable()
					{
						@Override public void run() { onPrintOutClick(p); }
					});
				sheet.setCollapsed(section, 5, printOuts.getIco(), printOuts.getCaption(), sheetRun(124));
			}
			else
				sheet.setLoading(section, true);
		}
	}

	protected int[] getBarActions() { return new int[0]; }

	protected boolean isMenuInBar(int menuId) { return false; }
	
	private boolean isBarAction(int id)
	{
		for (int x : getEffectiveBarActions()) if (x == id) return true;
		return false;
	}


	private String actionStatsScreen() { return getClass().getSimpleName() + "_" + getTableId(); }

	/**
	 * Usage is counted only in mode 2 with suggestions on, and only for ids that findContextAction
	 * finds in the EXTRA or ADD lists; MORE actions and other menu items are ignored.
	 */
	private void countAction(int menuId)
	{
		if ((getMode() != Const.ActivityItemModes.VIEW) || !isSuggestActionsEnabled()) return;
		if (findContextAction(menuId) == null) return; // only context actions are counted
		countUsage(actionStatsScreen(), menuId);
	}

	/**
	 * The list is cached until the mode changes, so usage counted later in the same mode does not
	 * reorder the bar until then.
	 */
	private int[] getEffectiveBarActions()
	{
		if ((effectiveBarActions == null) || (effectiveBarMode != getMode()))
		{
			effectiveBarMode = getMode();
			effectiveBarActions = computeBarActions();
		}
		return effectiveBarActions;
	}

	/**
	 * Puts the most-used context actions first, up to getBarLimit(), then the fixed actions not
	 * yet present. Example: stats {"140":9, "101":5, "130":2}, limit 2, fixed {130}: 130 is
	 * dropped from the usage list (below 3 uses), the usage list sorts to 140 then 101, and the
	 * result is {140, 101, 130}.
	 */
	private int[] computeBarActions()
	{
		int[] fixed = getBarActions();
		if ((getMode() != Const.ActivityItemModes.VIEW) || !isSuggestActionsEnabled()) return fixed;
		org.json.JSONObject stats = loadUsageStats(actionStatsScreen());
		if (stats.length() == 0) return fixed; // keep the static defaults until there is usage data

		java.util.ArrayList<int[]> used = new java.util.ArrayList<>(); // {id, count}
		for (java.util.Iterator<String> it = stats.keys(); it.hasNext(); )
		{
			String k = it.next();
			int count = stats.optInt(k, 0);
			try
			{
				int id = Integer.parseInt(k);
				if ((count >= 3) && (findContextAction(id) != null)) used.add(new int[] { id, count });
			}
			catch (NumberFormatException e) {}
		}
		java.util.Collections.sort(used, new java.util.Comparator<int[]>()
		{
			@Override public int compare(int[] a, int[] b) { return (a[1] > b[1]) ? -1 : ((a[1] == b[1]) ? 0 : 1); }
		});

		java.util.ArrayList<Integer> result = new java.util.ArrayList<>();
		for (int i = 0; (i < used.size()) && (i < getBarLimit()); i++) result.add(used.get(i)[0]);
		for (int id : fixed) if (!result.contains(id)) result.add(id); // then the fixed actions
		int[] bar = new int[result.size()];
		for (int i = 0; i < bar.length; i++) bar[i] = result.get(i);
		return bar;
	}

	@Override
	protected boolean onExtrasClick(MenuItem item)
	{
		countAction(item.getItemId());
		return super.onExtrasClick(item);
	}

	/**
	 * Searches only the EXTRA and ADD lists for the current mode, EXTRA first; MORE actions give
	 * null.
	 */
	protected ContextAction findContextAction(int id)
	{
		for (ContextAction action : contextActions.getItems(ContextAction.EXTRA, getMode()))
			if (action.getId() == id) return action;
		for (ContextAction action : contextActions.getItems(ContextAction.ADD, getMode()))
			if (action.getId() == id) return action;
		return null;
	}

	@Override
	protected int getBarPriority(MenuItem item)
	{
		// Bar actions keep their menu order but moved 90 lower, e.g. order 5 becomes -85, so they
		// sort ahead in limitBarIcons.
		if (isBarAction(item.getItemId())) return item.getOrder() - 90;
		return super.getBarPriority(item);
	}

	protected boolean hasAddAction() { return contextActions.hasAddActions(getMode()); }
	
	/**
	 * Complements hasEditAction: mode 2 offers Edit, every other mode offers OK.
	 */
	protected boolean hasOkAction() { return (itemController.getMode() != Const.ActivityItemModes.VIEW); }

	@Override
	protected void onGetExtraActions(SubMenu menu)
	{
		super.onGetExtraActions(menu);
		for (ContextAction action : contextActions.getItems(ContextAction.EXTRA, getMode()))
			if (!isBarAction(action.getId()) && (action.getId() != 188))
				menu.add(0, action.getId(), 0, action.getCaption()).setIcon(IcoHelper.getIcoResId(action.getIco()));
		// The tools action is left out of the loop above and added once here, unless it is on the
		// bar or isMenuInBar places it there.
		ContextAction tools = findContextAction(188);
		if ((tools != null) && !isBarAction(188) && !isMenuInBar(188))
			menu.add(0, tools.getId(), 0, tools.getCaption()).setIcon(IcoHelper.getIcoResId(tools.getIco()));
	}

	@Override
	protected void onGetAddActions(SubMenu menu)
	{
		super.onGetAddActions(menu);
		for (ContextAction action : contextActions.getItems(ContextAction.ADD, getMode()))
			if (!isBarAction(action.getId()))
				menu.add(0, action.getId(), 0, action.getCaption()).setIcon(IcoHelper.getIcoResId(action.getIco()));
	}

	@Override
	protected ChooseItems onGetMoreActions()
	{
		ChooseItems items = super.onGetMoreActions();
		for (ContextAction action : contextActions.getItems(ContextAction.MORE, getMode()))
			items.put(new ChooseItem(action.getId(), action.getCaption(), action.getDescription(), action.getIco(), -1));
		return items;
	}

	protected boolean hasEditAction() { return (itemController.getMode() == Const.ActivityItemModes.VIEW); }
	
	@Override
	public void onEditClick()
	{
		// The edit screen reuses this action's table and the current record, opened with mode 2.
		startEditActivity(itemController.getAction().getTableId(), itemController.getRecordId(), 2);
	}

	@Override
	public Class getControllerClass()
	{
		return ActivityItemController.class;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Controls and captions are unregistered only after the base teardown has run.
		itemController.unregisterDbControls();
		itemController.unregisterCaptions();
		unregisterLocationListener();
	}
	
	@Override
	protected void initController(Bundle savedInstanceState)
	{
		super.initController(savedInstanceState);
		itemController = (ActivityItemController) controller;
		Intent i = getIntent();
		// Title and bar icon are set on every creation, but the controller is filled only when
		// there is no saved state to restore from.
		if (i!=null)
		{
			Action action = i.getParcelableExtra("pl.solnelix.gonetdroid.ACTION");
			if (action!=null)
			{
				setTitle(action.getCaption());
				setBarIcon(IcoHelper.getIcoResId(action.getIco()));
			}
			if (savedInstanceState==null)
			{
				itemController.setAction(action);
				itemController.setDetailMode(i.getBooleanExtra("pl.solnelix.gonetdroid.DETAILMODE", false));
				itemController.setMode(i.getIntExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 2));
				itemController.setField(i.getStringExtra("pl.solnelix.gonetdroid.FIELD"));
				itemController.setSourceTableId(i.getIntExtra("pl.solnelix.gonetdroid.SOURCETABLEID", -1));
				itemController.loadLookupCache((LookupItems) i.getParcelableExtra("pl.solnelix.gonetdroid.LOOKUPITEMS"));
				// onLoadMetadataItems can replace the metadata before its blobs are imported and
				// its lookup items are merged into the cache.
				itemController.setMetadataItems(onLoadMetadataItems((MetadataItems) i.getParcelableExtra("pl.solnelix.gonetdroid.METADATAITEMS")));
				itemController.getMetadataItems().importBlobs();
				itemController.setDetailItems((DetailItems) i.getParcelableExtra("pl.solnelix.gonetdroid.DETAILITEMS"));
				if (itemController.getDetailItems() != null)
					itemController.getDetailItems().importBlobs();
				itemController.loadLookupCache(itemController.getMetadataItems().getLookupItems());
				itemController.setMasterValues((ValueMap) i.getParcelableExtra("pl.solnelix.gonetdroid.MASTERVALUES"));
				onGetMetadataItems();
				// Category visibility is recomputed after the onGetMetadataItems hook so
				// initializeComponents counts the right pages.
				itemController.getMetadataItems().updateCategoriesVisible();
				itemController.setLockIds(i.getIntArrayExtra("pl.solnelix.gonetdroid.LOCKIDS"));
				itemController.setRecordId(i.getIntExtra("pl.solnelix.gonetdroid.RECORDID", 0));
			}
			if (!Utils.isEmpty(getSubtitle())) getActionBar().setSubtitle(getSubtitle());
		}
	}

    protected MetadataItems onLoadMetadataItems(MetadataItems metadataItems)
    {
		return metadataItems;
	}
    
    protected String getSubtitle() { return null; };
	
	@Override
	protected void initializeComponents()
	{
		super.initializeComponents();
		// Without the required fields no pager or tabs are built; getRequiredFields returns null
		// here.
		if (checkFields(getRequiredFields()))	{
		pager = (ViewPager) getControl(R.id.pager);
		pages = new View[	itemController.getCategories().getVisibleCount()];
		
		pageAdapter = new PageAdapter(this, itemController.getCategories().getVisibleCount());
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(pageAdapter);
		// Swiping selects the matching tab and tapping a tab moves the pager; both use the same
		// position because only visible categories become tabs and pages.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				getActionBar().setSelectedNavigationItem(position);
				updateControls(true);
			}
		});
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new ActionBar.TabListener()
		{
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
			{
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
			{

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
			{

			}
		};

		for (int i = 0; i < itemController.getCategories().getCount(); i++) {
			MetadataItemCategory category = itemController.getCategories().get(i);
			if (category.isVisible()) {
				getActionBar().addTab(getActionBar().newTab()
						.setText(category.getName())
						.setTabListener(tabListener));
			}
		}

		pager.setCurrentItem(onGetInitialPageIndex());
		// Posted so doPick and the first control update run after the pager has been laid out.
		pager.post(new Runnable()
		{
			@Override public void run()
			{
				doPick();
				updateControls(true);		
			}
		});
		}
	}

	protected String[] getRequiredFields()
	{
		return null;
	}
	
	/**
	 * Checks items in order and stops at the first failure, so only one error shows. Required
	 * items fail when empty or when their detail list has no rows; a non-empty value must match
	 * its regex in full, as String.matches needs, so "\d{5}" rejects "12345a". If all pass and
	 * onValidateLocal agrees, the save question follows.
	 */
	public void validateLocal()
	{	
	    autocomplete();

		for (int i = 0; i < itemController.getMetadataItems().getItems().size(); i++)
		{
			final MetadataItem item = itemController.getMetadataItems().getItems().get(i);
			if (item.getRequired())
			{
				if (item.isEmpty())
				{
					showError(item.getKey(), "Pole wymagane", "Brak danych w polu wymaganym: \"" + item.getCaption() + "\"");
					return;
				}
				else
				{
					DetailItem detail = getDetailItem(item.getKey());
					if ((detail != null) && detail.getDataSet().isEmpty())
					{
						showError(item.getKey(), "Pole wymagane", "Brak danych w polu wymaganym: \"" + item.getCaption() + "\"");
						return;
					}
				}
			}
			if (!Utils.isEmpty(item.getRegEx()))
			{
				if (!item.isEmpty())
				{
					Value value = item.getValue();
					if (!value.asString().matches(item.getRegEx()))
					{
						showError(item.getKey(), "Nieprawidłowy format", "Nieprawidłowy format danych w polu: \"" + item.getCaption() + "\"");
						return;
					}
				}
			}
		}
		if (onValidateLocal())
			onValidateLocalComplete();
	}
	
	protected void showError(String key, String error, String toast)
	{
		View focus = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden so it does not cover the control or the message.
		if ((imm != null) && (focus != null))
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		// When showControl succeeds, the control's error is posted 250 ms later instead of shown
		// at once; otherwise only a toast prefixed with the item's caption appears, and nothing
		// when the key has no item.
		if (showControl(key))
		{
			final DBControl control = itemController.getDbControls().get(key);
			final String errorFinal = error;
			final String toastFinal = toast;
			getWindow().getDecorView().postDelayed(new Runnable()
			{
				@Override public void run()
				{
					control.showError(errorFinal, toastFinal); 
				}
			}, 250);
		}
		else
		{
			MetadataItem item = getItem(key);
			if (item != null)
				getApp().toastShort(item.getCaption() + ": " + toast);
		}
	}
		
	protected boolean onValidateLocal()
	{
		return true;
	}
	
	protected void onValidateLocalComplete()
	{
        executeDialog(4, getDialogQuestionArgs("Czy zapisać dane ?", new ParcelableOnClickListener()
       {
           @Override
           public void onClick(DialogInterface dialog, int which)
           {
               // Only the positive button goes on to remote validation; any other answer leaves
               // the data unsaved.
               if (which == DialogInterface.BUTTON_POSITIVE)
                   validateRemote();
           }
       }));
	}
	
	@Override
	public boolean onGetItemAsObject(int getDataMode, MetadataItem item)
	{
		return true;
	}

    /**
     * The first ItemData is taken as the main record: when it holds values a cancellable
     * validation request is sent, otherwise saveData runs without one.
     */
    protected void validateRemote()
    {
        ArrayList<ItemData> values = getData(4);
		ItemData main = values.get(0);
		if (main.getValues().size() > 0)
            executeRequest(new RequestValidateItem(values).setCancellable(true));
		else
			saveData();
	}


	/*
	 * Drives an item edit form. It gathers the main record and its changed detail rows into ItemData
	 * lists, sends insert or update requests, and handles the server's responses. Saving starts in
	 * onOkClick, which calls validateLocal. A RequestValidateItem answer then reaches validateRemote,
	 * which walks the returned rows one by one, asks the user through dialogs where needed, and calls
	 * saveData once every row is past. onResponse routes each unprocessed response by request type or
	 * task id and marks it processed. Field state, detail data sets, lock ids and controls all live in
	 * itemController, which every path reads and writes.
	 */

    // region Values manipulation

    protected void validateRemote(final DataSet fields, int row) {
        // Handles one validation row per call, starting at row 0. Past the last row it saves with
        // the current mode. Rows whose key the controller has already accepted are skipped. The
        // dialog branches resume the walk from their listeners, so the rest of the rows and the
        // save wait for the user's answer. For example, with three rows where only row 1 needs a
        // question, row 0 is handled and the call returns at the dialog. Row 2 and saveData then
        // run from the click handler.
        if (row < fields.count()) {
            final String key = fields.getValue(row, "key").asString();
            if (!itemController.fieldAccepted(key)) {
                String message = fields.getValue(row, "message").asString();
                String details = fields.getValue(row, "details").asString();
                final ArrayList<Integer> values = fields.getValue(row, "values").asIntegerArray();
                // No candidate values means a yes/no question, shown as dialog 4 with the server's
                // message and details.
                if (values.size() == 0) {
                    executeDialog(4, getDialogQuestionArgs(message, details,
                            new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A positive button counts as agreement, but the
                            // onValidateRemoteAnswer hook has the final word.
                            boolean accepted = onValidateRemoteAnswer(which == DialogInterface.BUTTON_POSITIVE, key);
                            if (accepted) {
                                removeDialog(4);
                                validateRemote(fields, row + 1);
                                itemController.acceptField(key);
                            }
                            else {
                                // On refusal the walk stops. The field is declined, its control
                                // shows an error, and saveData is not reached from this run.
                                itemController.declineField(key);
                                showError(key, " ", " ");
                            }
                        }
                    }));
                }
                else if (values.size() == 1) {
                    // With exactly one candidate value, it is set without asking and the walk goes
                    // on at once.
                    setValue(key, Value.getValue(values.get(0), 2));
                    validateRemote(fields, row + 1);
                    itemController.acceptField(key);
                }
                else {
                    ArrayList<String> names = fields.getValue(row, "names").asStringArray();
                    // When no labels come with several values, two fixed labels are used. The
                    // picked position still indexes values, so labels and values are paired by
                    // position.
                    if(names.size() == 0) {
                        names.add("Nie");
                        names.add("Tak");
                    }
                    final String[] namesArray = names.toArray(new String[names.size()]);
                    executeDialog(12, getDialogInputChooseArgs(message, namesArray, -1,
                            new ParcelableOnClickListener() {
                                @Override
                                public void onSetValue(DialogInterface dialog, Object value, int which) {
                                    // The position picked in namesArray indexes values directly. A
                                    // label list longer than values would make this index go out
                                    // of range.
                                    setValue(key, Value.getValue(values.get(which), 2));
                                    removeDialog(12);
                                    validateRemote(fields, row + 1);
                                    itemController.acceptField(key);
                                }
                            }));
                }
            } else {
                validateRemote(fields, row + 1);
            }
        } else {
            // After the last row, saves with getMode(), lets saveData build the data itself, and
            // uses no callback.
            saveData();
        }
    }

    /**
     * Default hook passes the user's answer through unchanged. Overriding it can accept a field
     * despite a negative answer, or refuse one despite a positive answer.
     */
    protected boolean onValidateRemoteAnswer(boolean accepted, String key) {
        return accepted;
    }

    /**
     * Wraps the controller's field values for the given mode together with this form's table id,
     * record id and lock ids.
     */
    public ItemData getMainItemData(int getDataMode) {
        return new ItemData(getTableId(), getRecordId(), getLockIds(), itemController.getDataAsObject(getDataMode, this));
    }

    /**
     * Puts the main record first, followed by the detail rows that the mode selects. With no
     * detail items, the list holds only the main record.
     */
    public ArrayList<ItemData> getData(int getDataMode) {
        ArrayList<ItemData> result = new ArrayList<>();
        result.add(getMainItemData(getDataMode));
        if (itemController.getDetailItems() != null) {
            for (Map.Entry<String, DetailItem> entry : itemController.getDetailItems().getEntrySet()) {
                MetadataItem item = getItem(entry.getKey());
                boolean exportDetail;
                // Mode 4 exports detail fields that need validation and are not yet accepted.
                // Modes 2 and 3 export detail fields marked modified. Any other mode exports no
                // details.
                switch (getDataMode) {
                    case 4:
                        if (item.getDoValidate() && !itemController.fieldAccepted(item.getKey())) {
                            exportDetail = true;
                        } else {
                            exportDetail = false;
                        }
                        break;
                    case 2:
                    case 3:
                        exportDetail = item.getModified();
                        break;
                    default:
                        exportDetail = false;
                }
                if (exportDetail) {
                    DetailItem detailItem = entry.getValue();
                    DataSet dataSet = detailItem.getDataSet();
                    // Rewinds the cursor because the loop below leaves it at eof and other readers
                    // may have moved it.
                    dataSet.first();
                    while (!dataSet.eof()) {
                        int id = dataSet.getValue("id").asInteger();
                        // Only rows marked modified or with a negative id are sent. Unchanged rows
                        // with positive ids are left out.
                        if (detailItem.isModified(id) || id < 0) {
                            HashMap<String, Object> values = dataSet.getRowAsObject();
                            // Detail rows go out under the detail field's table id with their own
                            // row id and no lock ids.
                            ItemData detailItemData = new ItemData(item.getTableId(), id, null, values);
                            result.add(detailItemData);
                        }
                        dataSet.next();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a one-element list holding the given item, with no detail rows.
     */
    public ArrayList<ItemData> getData(ItemData item) {
        ArrayList<ItemData> result = new ArrayList<>();
        result.add(item);
        return result;
    }

    /**
     * Builds the main record from caller-supplied values instead of the controller's, with no
     * detail rows.
     */
    public ArrayList<ItemData> getData(HashMap<String, Object> values) {
        return getData(new ItemData(getTableId(), getRecordId(), getLockIds(), values));
    }

    // endregion

    // region Record Manipulation

    public boolean saveData() {
        // Uses the form's current mode, lets the data be built internally and passes no response
        // callback.
        return saveData(getMode(), null, null);
    }

    public boolean saveData(int mode, ArrayList<ItemData> preapredData) {
        return saveData(mode, preapredData, null);
    }

    /**
     * Mode 0 inserts using getData(2), mode 1 updates using getData(3), and every other mode
     * returns false without sending anything. A result of true only means the request was queued.
     * The outcome arrives later in onResponse.
     */
    public boolean saveData(int mode, ArrayList<ItemData> preapredData, OnResponseCallback onResponseCallback) {
        if (mode != Const.ActivityItemModes.VIEW) {
            if (mode == Const.ActivityItemModes.ADD) {
                if (preapredData == null) {
                    preapredData = getData(2);
                }
                // The hook can veto the insert, and it receives the same list that is then handed
                // to the request.
                if (onBeforeInsertItem(preapredData)) {
                    executeRequest(new RequestInsertItem(preapredData)
                            .setLongConnection(isLongConnection())
                            .setOnResponseCallback(onResponseCallback));
                    return true;
                } else {
                    return false;
                }
            }
            if (mode == Const.ActivityItemModes.EDIT) {
                if (preapredData == null) {
                    preapredData = getData(3);
                }
                // Same veto point as for inserts, applied to updates.
                if (onBeforeUpdateItem(preapredData)) {
                    executeRequest(new RequestUpdateItem(preapredData)
                            .setLongConnection(isLongConnection())
                            .setOnResponseCallback(onResponseCallback));
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Default allows every insert. Overrides may inspect or change the list before it is sent.
     */
    protected boolean onBeforeInsertItem(ArrayList<ItemData> data) {
        return true;
    }

    /**
     * Default allows every update. Overrides may inspect or change the list before it is sent.
     */
    protected boolean onBeforeUpdateItem(ArrayList<ItemData> data) {
        return true;
    }

    /**
     * Runs after a successful save. It shows a toast, records the id as recent and returns the id,
     * field, refresh flag and table id to the caller.
     */
    public void onAfterSaveItem(boolean insert, int id) {
        getApp().toastShort(getToastMessage(insert, id));
        addRecent(id);
        Intent i = new Intent();
        i.putExtra("pl.solnelix.gonetdroid.ID", id);
        i.putExtra("pl.solnelix.gonetdroid.FIELD", itemController.getField());
        i.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        i.putExtra("pl.solnelix.gonetdroid.TABLEID", getTableId());
        // -1 is Activity.RESULT_OK, so the caller sees a successful result carrying the extras
        // above.
        setResult(-1, i);

        // Refreshes lists for the action's table, which is taken from the controller's action and
        // not from getTableId().
        ActivityList.refresh(itemController.getAction().getTableId());

        finish();
    }

    /**
     * Empty hook, called before the standard error display for a failed insert or update.
     */
    protected void onSaveError(boolean insert, Response response) {

    }

    @Override
    public void onOkClick() {
        // In mode 1 with nothing modified, shows an alert instead of validating. Every other mode
        // always goes on to validateLocal.
        if ((itemController.getMode() != Const.ActivityItemModes.EDIT) || (itemController.getMetadataItems().getModified())) {
            validateLocal();
        } else {
            executeDialog(2, getDialogAlertArgs("Nie wprowadzono żadnych informacji!"));
        }
    }

    @Override
    public void onCancelClick() {
        onCancel();
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * Mode 2 closes at once, with no unlock and no attachment cleanup. Otherwise, if the user
     * changed anything, closing must be confirmed. Then any locks are released, attachments from a
     * new record are removed, and the result is 0 (RESULT_CANCELED).
     */
    private void onCancel() {
        if (itemController.getMode() == Const.ActivityItemModes.VIEW) {
            setResult(0);
            finish();
        } else {
            if (itemController.getMetadataItems().getUserModified()) {
                executeDialog(4, getDialogQuestionArgs("Czy zamknąć formularz ?", "Wprowadzone zmiany nie zostaną zapisane.",
                        new ParcelableOnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any answer other than the positive button leaves the form open
                                // with its changes intact.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (itemController.hasLockIds()) {
                                        executeRequest(new RequestUnlockItem(itemController.getLockIds()));
                                    }
                                    deleteAttachments();
                                    setResult(0);
                                    finish();
                                }
                            }
                        }
                ));
            } else {
                if (itemController.hasLockIds()) {
                    executeRequest(new RequestUnlockItem(itemController.getLockIds()));
                }
                deleteAttachments();
                setResult(0);
                finish();
            }
        }
    }

    protected void deleteAttachments() {
        // Acts only in mode 0 with a positive record id. The request is sent quietly, so its
        // outcome is not shown to the user.
        if ((getMode() == Const.ActivityItemModes.ADD) && (getRecordId() > 0)) {
            executeRequest(new RequestDeleteAttachments(getRecordId(), getTableId()).asQuiet());
        }
    }

    // endregion

    // region Autopick

    protected void doPick() {
        // Runs only in modes 0 and 1. Categories are visited in order and, inside each visible
        // one, its items in list order. Only visible, editable, showing items with a nonzero pick
        // setting are considered.
        if (Utils.in(getMode(), new int[]{Const.ActivityItemModes.ADD, Const.ActivityItemModes.EDIT})) {
            for (int i = 0; i < itemController.getCategories().getCount(); i++) {
                MetadataItemCategory category = itemController.getCategories().get(i);
                if (category.isVisible()) {
                    for (int j = 0; j < itemController.getMetadataItems().getItems().size(); j++) {
                        MetadataItem item = itemController.getMetadataItems().getItems().get(j);
                        if ((item.getCategoryIndex() == category.getIndex())) {
                            if (item.getVisible() && !item.getReadOnly() && item.getShowing()) {
                                if (item.getPick() != 0) {
                                    if (!item.getPicked()) {
                                        // Pick 2 forces the picker even when the field has a
                                        // value. Any other nonzero pick opens it only for an empty
                                        // field.
                                        if ((item.getPick() == 2) || item.isEmpty()) {
                                            // Marked before the picker opens, so the next doPick
                                            // call moves on to the following field. An item
                                            // without a control is marked too and then skipped.
                                            item.setPicked(true);
                                            DBControl control = getControl(item.getKey());
                                            if (control != null) {
                                                showControl(item.getKey());
                                                autoPicking = true;
                                                try {
                                                    doChooseValue(control);
                                                } finally {
                                                    autoPicking = false;
                                                }
                                                // Stops after the first picker it opens, so each
                                                // call opens at most one chooser.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Misc

    protected String getToastMessage(boolean insert, int id) {
        // Chooses between the inserted and the updated message. The id is not used in either text.
        if (insert) {
            return new StringBuilder("Rekord został dodany").append("").toString();
        } else {
            return new StringBuilder("Rekord został zaaktualizowany").append("").toString();
        }
    }

    /**
     * Refreshes the controls of type-9 items from their current values. With currentPageOnly set,
     * only items in the category shown by the pager are refreshed.
     */
    protected void updateControls(boolean currentPageOnly) {
        for (int i = 0; i < itemController.getMetadataItems().getItems().size(); i++) {
            MetadataItem item = itemController.getMetadataItems().getItems().get(i);
            // Converts the pager's visible page position into the category index used by items.
            // The value does not depend on i.
            int categoryIndex = itemController.getMetadataItems().getCategories().visibleIndexToCategoryIndex(pager.getCurrentItem());
            if (!currentPageOnly || item.getCategoryIndex() == categoryIndex) {
                if (item.isType(Const.ValueTypes.BLOB)) {
                    DBControl control = itemController.getDbControls().get(item.getKey());
                    itemController.updateDBControl(
                            control,
                            item.getKey(),
                            item.getValue()
                    );
                }
            }
        }
    }

    // endregion

    @Override
    public void onResponse(Response response) {
        // The base class handles the response first and may already mark it processed, which skips
        // everything below.
        super.onResponse(response);

        if (!response.isProcessed()) {


            // For task 40, passes the table id and the returned data set to
            // monitPoWyborzeKontrahenta.
            if (response.getRequest().getTaskId() == Const.Tasks.POBIERZ_DANE_KONTRAHENTA_DO_MONITU) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields)response;
                    monitPoWyborzeKontrahenta(getTableId(), rp.getDataSet());
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }


            // A successful insert returns the new record id as a ResponseInteger. That id goes to
            // onAfterSaveItem with insert set to true.
            if (response.getRequest() instanceof RequestInsertItem) {
                if (response.isOK()) {
                    onAfterSaveItem(true, ((ResponseInteger) response).getValue());
                } else {
                    onSaveError(true, response);
                    // When the error names a field, that field's page is shown and the message is
                    // attached to its control. If there is no such control, or no field is named,
                    // the generic error handling is used.
                    if (!Utils.isEmpty(response.getError().getField())) {
                        showControl(response.getError().getField());
                        DBControl control = itemController.getDbControls().get(response.getError().getField());
                        if (control != null) {
                            control.showError(response.getErrorMessage(), response.getErrorMessage());
                        } else {
                            processResponseError(response);
                        }
                    } else {
                        processResponseError(response);
                    }
                }
                response.setProcessed(true);
            }

            // Mirrors the insert branch with insert set to false, so the toast says the record was
            // updated.
            if (response.getRequest() instanceof RequestUpdateItem) {
                if (response.isOK()) {
                    onAfterSaveItem(false, ((ResponseInteger) response).getValue());
                } else {
                    onSaveError(false, response);
                    if (!Utils.isEmpty(response.getError().getField())) {
                        showControl(response.getError().getField());
                        DBControl control = itemController.getDbControls().get(response.getError().getField());
                        if (control != null) {
                            control.showError(response.getErrorMessage(), response.getErrorMessage());
                        } else {
                            processResponseError(response);
                        }
                    } else {
                        processResponseError(response);
                    }
                }
                response.setProcessed(true);
            }

            // A successful validation answer starts the row-by-row walk at row 0, which ends in
            // saveData when every row passes.
            if (response.getRequest() instanceof RequestValidateItem) {
                if (response.isOK()) {
                    validateRemote(((ResponseValidateItem) response).getDataSet(), 0);
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }

            if (response.getRequest() instanceof RequestGetPrintOuts) {
                if (response.isOK()) {
                    ResponseGetPrintOuts rp = (ResponseGetPrintOuts)response;
                    DataSet d = rp.getDataSet();
                    // An empty list only shows an alert. The early return also skips marking this
                    // response processed.
                    if (d.isEmpty()) {
                        executeDialog(1, getDialogAlertArgs("Dla tej lokalizacji nie zdefiniowano żadnych wydruków"));
                        return;
                    }
                    d.first();
                    ChooseItems printOuts = new ChooseItems();
                    while (!d.eof()) {
                        // Each printout row becomes a choice of id, name and description. The two
                        // constants match the icon passed to chooseItem below.
                        printOuts.add(new ChooseItem(
                                d.getValue("id").asInteger(),
                                d.getValue("name").asString(),
                                d.getValue("description").asString(),
                                188,
                                -1
                        ));
                        d.next();
                    }
                    chooseItem(printOuts, "Wybierz wydruk", "printouts", "", -1, 188, false);
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }

            if (response.isTask(Const.Tasks.LOOKUP_CHOOSE) && (response.getRequest() instanceof RequestGetLookup)) {
                if (response.isOK()) {
                    final ResponseGetLookup rp = (ResponseGetLookup)response;
                    RequestGetLookup rq = (RequestGetLookup)rp.getRequest();
                    final MetadataItem item = getItem(rq.getField());
                    // Unless the pref_other_classic_edit preference is set, the lookup chooser is
                    // used. Its refresh action exists only for dictionaries whose name starts with
                    // DB, and it flushes the cached dictionary and requests the lookup again.
                    if ((item != null) && !getPref().getBoolean("pref_other_classic_edit", false)) {
                        int titleIco = IcoHelper.getVectorResId(
                                IcoHelper.getFieldIco(item, onGetIco(item, IcoHelper.getIco(item)))
                        );
                        showLookupChooser(
                                "Wybierz: " + item.getCaption(),
                                titleIco,
                                rp.getData(),
                                item.getValue().asInteger(),
                                new OnLookupPick() {
                                    @Override
                                    public void onPick(LookupItem i) {
                                        // Stores the chosen id and text in the controller cache
                                        // under the item's dictionary, then sets the field to that
                                        // id and runs afterChoose.
                                        itemController.putCachedValue(
                                                item.getDictionary(),
                                                i.getId(),
                                                i.getValue()
                                        );
                                        doSetValue(item, Value.getValue(i.getId(), 2));
                                        afterChoose();
                                    }
                                },
                                item.getDictionary().startsWith("DB") ? new Runnable() {
                                    @Override
                                    public void run() {
                                        ResponseCache.flushDictionary(item.getDictionary());
                                        doChooseValueLookup(item);
                                    }
                                } : null
                        );
                    } else if (item != null) {
                        // In classic mode, a DB dictionary with more than 12 entries uses the list
                        // chooser, and smaller lists use dialog 12. For example, 13 entries go to
                        // chooseItem and 12 go to the dialog.
                        if (item.getDictionary().startsWith("DB") && (rp.getData().size() > 12)) {
                            chooseItem(new ChooseItems(rp.getData()), "Wybierz: " + item.getCaption(), item.getKey(),
                                    item.getDictionary(), item.getValue().asInteger(), onGetIco(item, IcoHelper.getIco(item)), true
                            );
                            return;
                        } else {
                            // Preselects the position of the current value, found by id in the
                            // returned lookup list.
                            executeDialog(12, getDialogInputChooseArgs(
                                    "Wybierz " + item.getCaption(), Utils.ListToStringArray(rp.getData()),
                                    Utils.GetPositionById(rp.getData(), item.getValue().asInteger()),
                                    new ParcelableOnClickListener() {
                                        @Override
                                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                                            // The picked position indexes the same lookup list
                                            // that was used to build the labels.
                                            LookupItem i = rp.getData().get(which);
                                            itemController.putCachedValue(
                                                    item.getDictionary(),
                                                    i.getId(),
                                                    i.getValue()
                                            );
                                            doSetValue(item, Value.getValue(i.getId(), 2));
                                            afterChoose();
                                        }
                                    }
                            ));
                        }
                    }
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }

            // Tasks 28, 29 and 30 open a detail item activity, first loading its field metadata
            // and then, if needed, unresolved lookup values.
            if (response.isTask(Const.Tasks.DETAIL_ADD, Const.Tasks.DETAIL_EDIT, Const.Tasks.DETAIL_VIEW)) {
                if (response.getRequest() instanceof RequestGetItemView) {
                    if (response.isOK()) {
                        ResponseGetItemView rp = (ResponseGetItemView) response;
                        RequestGetItemView rq = (RequestGetItemView) response.getRequest();
                        Intent intent = rq.getIntent();

                        MetadataItem item = getItem(rq.getDetailKey());
                        // Builds the detail form's metadata from the returned fields. Values come
                        // from the detail data set for rq.getRecordId() and from the VALUES extra
                        // already in the intent.
                        MetadataItems metadataItems = new MetadataItems(rp.getDataSet());
                        metadataItems.setValues(
                                getDetailItem(rq.getDetailKey()).getDataSet(),
                                rq.getRecordId(),
                                (Values) intent.getParcelableExtra("pl.solnelix.gonetdroid.VALUES")
                        );
                        // Subclasses can adjust the detail metadata before blobs are exported and
                        // it is put into the intent.
                        onBeforeShowDetailActivity(
                                rq.getTaskId(),
                                getDetailItem(rq.getDetailKey()),
                                rq.getRecordId(),
                                metadataItems
                        );
                        metadataItems.exportBlobs(false);

                        intent.putExtra("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);
                        // Task 28 passes mode 0, task 29 mode 1 and task 30 mode 2, each as an
                        // empty action for the detail table and as the ACTIVITYITEMMODE extra.
                        switch (rq.getTaskId()) {
                            case Const.Tasks.DETAIL_ADD:
                                Action action = Action.getEmpty(item.getTableId(), 0);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 0);
                                break;
                            case Const.Tasks.DETAIL_EDIT:
                                action = Action.getEmpty(item.getTableId(), 1);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 1);
                                break;
                            case Const.Tasks.DETAIL_VIEW:
                                action = Action.getEmpty(item.getTableId(), 2);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 2);
                                break;
                        }
                        // When lookups are unresolved, the activity is not started yet. The
                        // follow-up request carries the same task id and intent, so the
                        // RequestGetLookupItems branch below can open it.
                        JSONArray unresolvedValues = metadataItems.getUnresolvedValues();
                        if (unresolvedValues != null) {
                            Request request = new RequestGetLookupItems(unresolvedValues);
                            request.setTaskId(rq.getTaskId());
                            request.setIntent(intent);
                            executeRequest(request);
                        } else {
                            // Request codes follow the task: 28 uses 14, 29 uses 16 and 30 uses
                            // 15. The same mapping is repeated in the lookup-items branch.
                            switch (rq.getTaskId()) {
                                case Const.Tasks.DETAIL_VIEW:
                                    startActivityForResult(intent, Const.RequestCodes.DETAIL_VIEW);
                                    break;
                                case Const.Tasks.DETAIL_EDIT:
                                    startActivityForResult(intent, Const.RequestCodes.DETAIL_EDIT);
                                    break;
                                case Const.Tasks.DETAIL_ADD:
                                    startActivityForResult(intent, Const.RequestCodes.DETAIL_ADD);
                                    break;
                            }
                            onTaskComplete(response);
                        }
                    } else {
                        processResponseError(response);
                    }
                }

                if (response.getRequest() instanceof RequestGetLookupItems) {
                    if (response.isOK()) {
                        ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                        Intent intent = response.getRequest().getIntent();
                        // Adds the resolved lookup items to the intent that was prepared in the
                        // item-view branch, then opens the activity with the matching request
                        // code.
                        intent.putExtra("pl.solnelix.gonetdroid.LOOKUPITEMS", new LookupItems(rp.getDataSet()));
                        switch (response.getRequest().getTaskId()) {
                            case Const.Tasks.DETAIL_VIEW:
                                startActivityForResult(intent, Const.RequestCodes.DETAIL_VIEW);
                                break;
                            case Const.Tasks.DETAIL_EDIT:
                                startActivityForResult(intent, Const.RequestCodes.DETAIL_EDIT);
                                break;
                            case Const.Tasks.DETAIL_ADD:
                                startActivityForResult(intent, Const.RequestCodes.DETAIL_ADD);
                                break;
                        }
                    } else {
                        processResponseError(response);
                    }
                    // Runs whether or not the lookup request succeeded, unlike the item-view
                    // branch, which calls it only on the direct-start path.
                    onTaskComplete(response);
                }
                response.setProcessed(true);
            }

        }
    }

    /**
     * Empty hook. taskId is 28, 29 or 30, and detailMetadataItems is the object that is then
     * placed into the intent.
     */
    protected void onBeforeShowDetailActivity(int taskId, DetailItem detailItem, int detailRecordId, MetadataItems detailMetadataItems) {

    }


	/*
	 * Builds an item screen from column metadata: it sizes each DBControl, makes caption views and
	 * controls for each column, and shows the per-field action menus. Everything reads metadata and
	 * registers views through the shared itemController, so that field must be set before any of these
	 * methods run. getControlWidth turns a column's size or type into a width in characters, lets a
	 * subclass adjust it through onGetDBControlWidth, and converts the result to pixels. The
	 * doOptions* menus open a choice dialog with executeDialog. Their callbacks write results back
	 * through doSetValue or setValueEmpty, or start file, gallery, camera or scanner flows that finish
	 * asynchronously.
	 */

    /**
     * Hook a subclass can override per column key; this class returns true for every key.
     */
    protected boolean getShowLockIco(String key) {
        return true;
    }

    /** Szerokość kontrolki DBControl
     * @param  c Kontrolka DBControl
     * @return   Szerokość w pikselach; wartości -1 i -2 zwracane są bez przeliczania
     */
    @Override
    public int getControlWidth(DBControl c) {
        // Starts at -1, so any size or type not matched below returns -1 unchanged.
        int width = -1;
        MetadataItem item = itemController.getMetadataItems().getItemByName(c.getKey());
        // Upper bound in pixels is the screen width minus the element padding on both sides, e.g.
        // 1080 - 2*16 = 1048 px.
        int maxWidthPX = Utils.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.activity_item_element_padding) * 2;
        // A size of -1 or -2 is kept as is, and a positive size is a width in characters. A size
        // of 0 makes the width depend on the column type.
        switch (item.getSize()) {
            case -1:
                break;
            case -2: {
                width = -2;
                break;
            }
            case 0: {
                switch (item.getType()) {
                    case Const.ValueTypes.STRING:
                    case Const.ValueTypes.WIDESTRING: {
                        if (item.getMaxLen() > 0) {
                            // For types 1 and 11 one character of width is allowed per five
                            // characters of maximum length, e.g. maxLen 100 gives 20; a maxLen of
                            // 0 or less keeps -1.
                            width = item.getMaxLen() / 5;
                        }
                        break;
                    }
                    case Const.ValueTypes.INTEGER: {
                        // A type-2 column with a blank dictionary gets a width from its subtype, a
                        // "DBSL" dictionary gets 20, and any other dictionary keeps -1.
                        if (Utils.isEmpty(item.getDictionary().trim())) {
                            switch (item.getSubType()) {
                                case Const.SubTypes.INT_PROGRESS:
                                    width = 6;
                                    break;
                                case Const.SubTypes.INT_BIT:
                                    width = 8;
                                    break;
                                case Const.SubTypes.INT_TIMER:
                                    width = 10;
                                    break;
                                default:
                                    width = 6;
                                    break;
                            }
                        } else if (item.getDictionary().startsWith("DBSL")) {
                            width = 20;
                        } else {
                            item.getTableId();
                            width = -1;
                        }
                        break;
                    }
                    case Const.ValueTypes.BOOLEAN: {
                        width = 4;
                        break;
                    }
                    case Const.ValueTypes.DATE:
                    case Const.ValueTypes.TIME: {
                        width = 8;
                        break;
                    }
                    case Const.ValueTypes.DATETIME: {
                        width = 11;
                        break;
                    }
                }
                break;
            }
            default: {
                width = item.getSize();
                break;
            }
        }

        // Non-negative widths get a floor of 6 characters, e.g. maxLen 20 gives 4, which becomes
        // 6.
        if (width >= 0 && width < 6)
            width = 6;
        if (width >= 0 && item.isType(Const.ValueTypes.BOOLEAN))
            width = Math.max(width, 8);
        // Type 2 with subtype 1 is raised to at least 14 characters, so the 6 chosen above ends as
        // 14.
        if (width >= 0 && item.isType(Const.ValueTypes.INTEGER) && item.getSubType() == Const.SubTypes.INT_PROGRESS)
            width = Math.max(width, 14);
        // The subtype hook sees the width after the floors and may return a negative value to skip
        // the conversion below.
        width = onGetDBControlWidth(item, width);

        // 14 dp per character, capped at the available width; e.g. 14 characters give 196 dp,
        // which is converted to pixels and then limited to maxWidthPX.
        if (width >= 0)
            width = Math.min(maxWidthPX, Utils.dpToPx(Math.round(14 * width)));

        return width;
    }

    /** Hook do skalowania kontrolki DBControl
     * @param  item     Kolumna z metadanych
     * @param  defWidth Szerokość w znakach (14dp na znak)
     * @return          Szerokość w znakach; wartość ujemna nie jest przeliczana
     */
    @SuppressWarnings("unused")
    protected int onGetDBControlWidth(MetadataItem item, int defWidth) {
        // Returns the computed width unchanged; subclasses override this to rescale particular
        // columns.
        return defWidth;
    }

    /** Hook do ikony
     * @param  item       Kolumna z metadanych
     * @param  defaultIco Domyślna ikona
     * @return            Id ikony
     */
    @SuppressWarnings("unused")
    protected int onGetIco(MetadataItem item, int defaultIco) {
        // Columns of type 0 always get icon id 42 whatever default is passed; a null item or any
        // other type keeps the default.
        if(item != null && item.isType(Const.ValueTypes.UNKNOWN))
            return 42;
        else
            return defaultIco;
    }

    /** Tworzenie etykiety
     * @param  item Kolumna z metadanych
     * @return      Widok przedstawiający etykietę
     */
    protected View onGetCaption(final MetadataItem item, Context context) {
        // The caption style is applied in layers: first the base colour and small size, then a
        // larger bold style for type 0, and finally the non-classic theme, which overrides colour
        // and size in sp.
        final TextView result = new TextView(context);
        result.setText(item.getCaption());
        // Required columns are shown in bold.
        if (item.getRequired())
            result.setTypeface(null, Typeface.BOLD);
        if(item.getReadOnly()&&itemController.getMode()!=Const.ActivityItemModes.VIEW) {
            result.setTextColor(getColor(R.color.blue));
        } else {
            result.setTextColor(getColor(R.color.blue));
        }
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
        result.setSingleLine(false);
        // Type-0 captions get medium size and bold text; in the non-classic theme the block below
        // replaces the size and colour again.
        if (item.isType(Const.ValueTypes.UNKNOWN)) {
            result.setTextColor(getColor(R.color.blue));
            result.setTypeface(null, Typeface.BOLD);
            result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
        }
        if (!IcoHelper.isClassic()) {
            if(item.isType(Const.ValueTypes.UNKNOWN)) {
                result.setTextColor(getColor(R.color.gp_accent));
                result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else {
                result.setTextColor(getColor(R.color.gp_text3));
                result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                result.setLetterSpacing(0.03f);
            }
            // Top padding of 6 dp is converted by screen density, e.g. density 2.0 gives 12 px.
            result.setPadding(0, Math.round(6 * getResources().getDisplayMetrics().density), 0, 0);
        }

        // A tap on the caption shows the hint as a long toast, but only when a hint exists and the
        // controller is not in mode 2.
        if (!Utils.isEmpty(item.getHint())&&itemController.getMode()!=Const.ActivityItemModes.VIEW) {
            final String hint = item.getHint();
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    getApp().toastLong(hint);
                }
            });
        }
        // Registers the caption under the column key so the controller can find this view later.
        itemController.registerCaptionControl(item.getKey(), result);
        return result;
    }

    /**
     * Tworzenie kontrolki dla kolumny
     * @param  item Kolumna z metadanych
     * @return Widok kontrolki
     */
    protected View onGetDBControl(MetadataItem item, ActivityItem activity){
        View view;
        // The factory resolves the control by column key; it may return null when no control type
        // exists for that key.
        DBControl dbControl = DBControlFactory.getDBControl(this, item.getKey());

        if(dbControl != null) {
            // The control is editable only outside mode 2 and only when the column is not
            // read-only.
            dbControl.setEnabled(itemController.getMode() != Const.ActivityItemModes.VIEW && !item.getReadOnly());
            // Registration lets the controller reach the control by key for later value updates.
            itemController.registerDbControl(item.getKey(), dbControl);
            view = dbControl.getView();
        } else {
            Log.logError(activity, "Brak implementacji kontrolki dla " + item.getCaption());
            // When no control exists, the error is logged and an empty ViewStub is returned, so
            // the layout can still be built without this field.
            view = new ViewStub(activity);
        }
        return view;
    }

    // #####################################################################################
    // ######################### Wyświetlanie okien dialogowych z akcjami ##################
    // ##################################################################################
    private void doOptionsBit(final MetadataItem item) {
        // Menu for a bit column: option 0 opens the value picker, and option 1 clears the field
        // with a null Value.
        executeDialog(12,
                getDialogInputChooseArgs("Wybierz akcję",
                        new String[]{"Wybierz", "Wyczyść wartość"},
                        -1, new ParcelableOnClickListener() {
                    @Override
                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                        switch (which) {
                            case 0:
                                doChooseValueBit(item);
                                break;
                            case 1:
                                doSetValue(item, Value.getValue(null, 2));
                                break;
                        }
                    }
                }));
    }

    private void doOptionsLookup(final MetadataItem item) {
        // Options are built in a list because "Dodaj" is added only for "DBSL" dictionaries, so
        // index 2 can be chosen only in that case.
        ArrayList<String> actionList = new ArrayList<>();
        actionList.add("Wybierz z listy");
        actionList.add("Wyczyść");
        if (item.getDictionary().startsWith("DBSL"))
            actionList.add("Dodaj");

        final String[] actions = actionList.toArray(new String[actionList.size()]);
        executeDialog(12,
                getDialogInputChooseArgs("Wybierz akcję",
                        actions,
                        -1, new ParcelableOnClickListener() {
                    @Override
                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                        switch (which) {
                            case 0:
                                doChooseValueLookup(item);
                                break;
                            case 1:
                                doSetValue(item, Value.getValue(null, 2));
                                break;
                            case 2:
                                JSONObject result = new JSONObject();
                                try {
                                    // Passes the dictionary parsed through Utils.strToIntDef with
                                    // default -1 as "idtypu" to the add screen. The JSONException
                                    // from put is ignored, so the screen still starts with
                                    // whatever the object holds.
                                    result.put("idtypu", Utils.strToIntDef(item.getDictionary(), -1));
                                } catch (JSONException ignore) {
                                }
                                // Starts the add flow and passes the column key so the result can
                                // be tied to this field.
                                startAddActivity(Const.TableId.T_SLOWNIK, result, item.getKey(), 1);
                                break;
                        }
                    }
        }));
    }

    private void doOptionsFileName(final MetadataItem item, boolean fromIndex) {
        // Stays null when opened from the index with an empty value, in which case no dialog is
        // shown.
        String[] options = null;

        if (fromIndex) {
            // tylko odczyt: opcje dostępne jedynie przy wypełnionej wartości
            if (!item.isEmpty())
                options = new String[]{"Otwórz", "Udostępnij ..."};
        } else if (item.isEmpty()) {
            // jeśli wartości nie ma, tylko opcje doboru
            int fileGroup = item.getExtraIntValue("file", "group", 0);
            // The multi-select gallery option appears only when the column belongs to a file group
            // (group > 0) that holds more than one file column.
            if (fileGroup > 0 && getExtraFileGroupCount(fileGroup) > 1)
                options = new String[]{"Z pliku ...", "Z galerii wiele ...", "Z aparatu ..."};
            else
                options = new String[]{"Z pliku ...", "Z galerii ...", "Z aparatu ..."};
        } else {
            // jeśli grupowanie to opcje dla grupy
            int fileGroup = item.getExtraIntValue("file", "group", 0);
            if (fileGroup > 0 && getExtraFileGroupCount(fileGroup) > 1)
                options = new String[]{"Z pliku ...", "Z galerii wiele ...", "Z aparatu ...", "Wyczyść", "Wyczyść wszystkie", "Zapisz", "Otwórz", "Udostępnij ..."};
            else
                options = new String[]{"Z pliku ...", "Z galerii ...", "Z aparatu ...", "Wyczyść", "Zapisz", "Otwórz", "Udostępnij ..."};
        }
        if (options != null) {
            // Actions are dispatched by their label rather than by index, because the option lists
            // above differ in length and order.
            final String[] optionNames = options;
            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz akcję",
                            options,
                            -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            // Open, share and save all write the stored bytes to disk first; the
                            // follow-up action runs only after saveFile confirms the file exists.
                            if (optionNames[which].equalsIgnoreCase("Otwórz"))
                                saveFile(item.getKey(), new OnAfterFileSave() {
                                    @Override
                                    public void onAfterFileSave(String fileName) {
                                        Utils.openFile(ActivityItem.this, fileName);
                                    }
                                });
                            if (optionNames[which].equalsIgnoreCase("Udostępnij ..."))
                                saveFile(item.getKey(), new OnAfterFileSave() {
                                    @Override
                                    public void onAfterFileSave(String fileName) {
                                        Utils.shareFile(ActivityItem.this, fileName);
                                    }
                                });
                            if (optionNames[which].equalsIgnoreCase("Zapisz"))
                                saveFile(item.getKey(), new OnAfterFileSave() {
                                    @Override
                                    public void onAfterFileSave(String fileName) {
                                        getApp().toastShort("Zapisano do \"" + fileName + "\" plik o rozmiarze " + Utils.formatSize(Utils.fileSize(fileName)));
                                    }
                                });
                            // Clearing empties both the file name column and its companion "_data"
                            // column that holds the bytes. Because labels are compared in full,
                            // "Wyczyść wszystkie" does not also match here.
                            if (optionNames[which].equalsIgnoreCase("Wyczyść")) {
                                setValueEmpty(item.getKey());
                                setValueEmpty(item.getKey() + "_data");
                            }
                            if (optionNames[which].equalsIgnoreCase("Wyczyść wszystkie")) {
                                // Clears every subtype-21 column that shares this item's file
                                // group, together with each one's "_data" column.
                                int fileGroup = item.getExtraIntValue("file", "group", 0);
                                for (int i = 0; i < itemController.getMetadataItems().getItems().size(); i++) {
                                    MetadataItem mi = itemController.getMetadataItems().getItems().get(i);

                                    if (mi.isSubType(Const.SubTypes.STR_FILENAME) && mi.getExtraIntValue("file", "group", 0) == fileGroup) {
                                        setValueEmpty(mi.getKey());
                                        setValueEmpty(mi.getKey() + "_data");
                                    }
                                }
                            }
                            // The source folder and extension filter come from the column's "file"
                            // extra settings, with empty strings as defaults.
                            if (optionNames[which].equalsIgnoreCase("Z pliku ..."))
                                selectFile(item.getExtraStringValue("file", "dir", ""), item.getExtraStringValue("file", "ext", ""), true, item.getKey());
                            // Gallery and camera images use the "file" extras for width, height
                            // and quality, defaulting to 1536, 1536 and 85; the last gallery
                            // argument selects multi-pick.
                            if (optionNames[which].equalsIgnoreCase("Z galerii ..."))
                                getFromGallery(item.getKey(), item.getExtraIntValue("file", "width", Const.Default.FOTO_WIDTH), item.getExtraIntValue("file", "height", Const.Default.FOTO_HEIGHT), item.getExtraIntValue("file", "quality", Const.Default.QUALITY), false);
                            if (optionNames[which].equalsIgnoreCase("Z galerii wiele ..."))
                                getFromGallery(item.getKey(), item.getExtraIntValue("file", "width", Const.Default.FOTO_WIDTH), item.getExtraIntValue("file", "height", Const.Default.FOTO_HEIGHT), item.getExtraIntValue("file", "quality", Const.Default.QUALITY), true);
                            if (optionNames[which].equalsIgnoreCase("Z aparatu ..."))
                                getFoto(item.getKey(), item.getExtraIntValue("file", "width", Const.Default.FOTO_WIDTH), item.getExtraIntValue("file", "height", Const.Default.FOTO_HEIGHT), item.getExtraIntValue("file", "quality", Const.Default.QUALITY));
                        }
                    }));
        }
    }

    private void saveFile(String key, OnAfterFileSave afterFileSave) {
        // The displayed value is the file name, possibly followed by a parenthesised suffix that
        // is stripped below.
        String fileName = getValueString(key);

        if (Utils.isEmpty(fileName))
            getApp().toastShort("Brak danych do zapisu!");
        else {
            // Example: "a.jpg (x)" has "(" at index 6, so substring(0, 5) gives "a.jpg". A "(" at
            // index 0 is left alone because of the > 0 test.
            if (fileName.lastIndexOf("(") > 0 && fileName.endsWith(")"))
                fileName = fileName.substring(0, fileName.lastIndexOf("(") - 1).trim();
            fileName = getExternalFilesDir() + fileName;

            // The joined path is made canonical and must stay under the external files directory;
            // names that resolve outside it, e.g. through "..", are rejected before anything is
            // written.
            if (!isInsideDir(String.valueOf(getExternalFilesDir()), fileName)) {
                getApp().toastShort("Nieprawidłowa nazwa pliku: " + fileName);
                return;
            }

            final MetadataItem data = getItem(key + "_data");
            // The bytes come from the "_data" companion column; if it is missing or empty, nothing
            // is written and the user is told there is no data.
            if (data != null && !data.isEmpty()) {
                // Writing requires mounted external storage; otherwise only a toast is shown.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        // Creates the target directory first so the FileOutputStream can open the
                        // file.
                        Utils.createDirs(getExternalFilesDir());

                        FileOutputStream mFileOutStream;
                        mFileOutStream = new FileOutputStream(new File(fileName));
                        try {
                            mFileOutStream.write(getValueBlob(key + "_data"));
                            mFileOutStream.flush();
                        } finally {
                            mFileOutStream.close();
                        }
                        // Existence is checked after close, so the callback only ever receives a
                        // path that is present on disk.
                        if (Utils.fileExists(fileName))
                            afterFileSave.onAfterFileSave(fileName);
                        else
                            getApp().toastShort("Nie udało się zapisać do " + fileName);
                    } catch (Exception e) {
                        // Any failure while creating, writing or closing is passed to
                        // processException with the target path in the message.
                        processException(e, "W czasie zapisywania do " + fileName + " wystąpił błąd");
                    }
                } else
                    getApp().toastShort("Urządzenie " + getExternalFilesDir() + " nie jest gotowe!");
            } else
                getApp().toastShort("Brak danych do zapisu!");
        }
    }

    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so a sibling such as "/x/files2/a" does not pass for base
            // "/x/files". The target must begin with "/x/files/".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // If either path cannot be resolved, the path is treated as outside the directory.
            return false;
        }
    }

    private void doOptionsString(final MetadataItem item, boolean fromIndex) {
        String[] options;
        // An empty value gets no base actions, but scanner actions may still be added below, so a
        // dialog can appear for an empty field.
        if (item.isEmpty()) {
            options = new String[]{};
        } else
            if(fromIndex)
                if (item.getSubType() == Const.SubTypes.STR_LINK)
                    options = new String[]{"Kopiuj", "Otwórz ..."};
                else
                    options = new String[]{"Kopiuj"};
            else
                if (item.getSubType() == Const.SubTypes.STR_LINK)
                    options = new String[]{"Kopiuj", "Wyczyść", "Otwórz ..."};
                else
                    options = new String[]{"Kopiuj", "Wyczyść"};

        // opcje skanowania
        final ArrayList<MetadataItem> fieldsToScan = fromIndex ? null : ScannerFields.targets(itemController.getMetadataItems().getItems(), item);
        options = ScannerFields.addOptions(options, fieldsToScan);
        // For scan fields a direct "Skanuj kod" is ensured without duplicating one already added
        // by ScannerFields, and "Wpisz ręcznie" is added for typed input.
        final boolean scanActionAdded = !fromIndex && ScannerFields.isScanField(item);
        if (scanActionAdded) {
            ArrayList<String> withScan = new ArrayList<>(Arrays.asList(options));
            if (!withScan.contains("Skanuj kod"))
                withScan.add("Skanuj kod");
            withScan.add("Wpisz ręcznie");
            options = withScan.toArray(new String[withScan.size()]);
        }

        if (options.length != 0) {
            final String[] choices = options;
            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz akcję",
                            options,
                            -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            if (choices[which].equals("Wpisz ręcznie"))
                                doChooseValueString(item);
                            // "Skanuj kod" scans into this field when it is itself a scan field;
                            // otherwise it scans only into the first computed target.
                            if (choices[which].equals("Skanuj kod"))
                                if (scanActionAdded)
                                    scanField(item);
                                else
                                    scanToFields(fieldsToScan.subList(0, 1));
                            if (choices[which].equals("Skanuj do kolejnych pól"))
                                scanToFields(fieldsToScan);
                            if (choices[which].equalsIgnoreCase("Kopiuj"))
                                Utils.copyToClipboard(item.getValue().asString(), item.getCaption());
                            if (choices[which].equalsIgnoreCase("Wyczyść"))
                                doSetValue(item, Value.getValue(null, 1));
                            if (choices[which].equalsIgnoreCase("Otwórz ..."))
                                Utils.execute(ActivityItem.this, item.getValue().asString());
                        }
                    }));
        }
    }

    /**
     * Skanuj wartość pojedynczego pola (ze splitem kod+qty).
     */
    private void scanField(final MetadataItem item) {
        // Ends any active inline edit before the scanner starts, so no open editor is left while
        // the scanned values are written.
        DBEditTextDialog.finishActiveInlineEdit();
        final ScannerFields.FieldScan fs = ScannerFields.fieldScan(itemController.getMetadataItems().getItems(), item);
        ScannerLauncher.start(this, fs.config, new ScannerLauncher.Callback() {
            @Override
            public void onScanned(ArrayList<String> texts, ArrayList<String> typeNames) {
                // In multi mode the texts map to the targets in order and stop at the shorter
                // list. A null text leaves its target unchanged.
                if (fs.many) {
                    // kilka tekstów → kolejno do kolejnych pól docelowych
                    for (int i = 0; i < texts.size() && i < fs.targets.size(); i++)
                        if (texts.get(i) != null)
                            doSetValue(fs.targets.get(i), ScannerFields.toValue(fs.targets.get(i), texts.get(i)));
                } else if (fs.qtyTarget != null && !texts.isEmpty() && texts.get(0) != null) {
                    // kod+qty z separatorem → kod do pola, ilość do pola ilości
                    String[] kv = ScannerFields.splitQty(texts.get(0), fs.config.separator);
                    doSetValue(item, ScannerFields.toValue(item, kv[0]));
                    doSetValue(fs.qtyTarget, ScannerFields.qtyValue(fs.qtyTarget, Integer.parseInt(kv[1])));
                } else {
                    // Otherwise the scanned texts are combined with the current value, either
                    // appended or replaced according to fs.append.
                    doSetValue(item, ScannerFields.toValue(item, ScannerFields.combine(item.getValue().asString(), texts, fs.append)));
                }
                // Runs after every branch once the scanned values have been set.
                afterChoose();
            }
        });
    }

    /**
     * Skanuj kody do kolejnych pól (pierwszy kod → pierwsze pole itd.).
     */
    private void scanToFields(final List<MetadataItem> targets) {
        // Same pairing rule as multi-mode scanField: the first code goes to the first target, null
        // texts are skipped, and extra codes or targets are ignored.
        DBEditTextDialog.finishActiveInlineEdit();
        ScannerLauncher.start(this, ScannerFields.config(targets), new ScannerLauncher.Callback() {
            @Override
            public void onScanned(ArrayList<String> texts, ArrayList<String> typeNames) {
                for (int i = 0; i < texts.size() && i < targets.size(); i++)
                    if (texts.get(i) != null)
                        doSetValue(targets.get(i), ScannerFields.toValue(targets.get(i), texts.get(i)));
            }
        });
    }

    private void doOptionsIntegerArray(final MetadataItem item) {
        // Columns backed by a table (tableId > 0) can add, remove or clear entries; removal and
        // clearing are offered only when the list is non-empty.
        if (item.getTableId() > 0) {
            String[] actions;
            if (item.getValue().asIntegerArray().size() > 0)
                actions = new String[]{"Dodaj do listy ...", "Usuń z listy ...", "Wyczyść wartość"};
            else
                actions = new String[]{"Dodaj do listy ..."};

            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz akcję",
                            actions,
                            -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            switch (which) {
                                case 0:
                                    doChooseValueIntegerArray(item);
                                    break;
                                case 1: {
                                    ArrayList<Integer> val = item.getValue().asIntegerArray();
                                    int ln = val.size();
                                    // Parallel arrays: position b holds the id, the cached display
                                    // name from the dictionary and an unticked state, so a dialog
                                    // index maps back to an id.
                                    String[] names = new String[ln];
                                    boolean[] checked = new boolean[ln];
                                    final int[] ids = new int[ln];
                                    for (int b = 0; b < ln; b++) {
                                        ids[b] = val.get(b);
                                        names[b] = itemController.getCachedValue(item.getDictionary(), val.get(b));
                                        checked[b] = false;
                                    }

                                    executeDialog(13,
                                            getDialogInputMultiselectArgs(item.getCaption() + ":",
                                                    names,
                                                    checked, new ParcelableOnClickListener() {
                                                @Override
                                                public void onSetValue(DialogInterface dialog, Object value, int which) {
                                                    super.onSetValue(dialog, value, which);
                                                    // A ticked entry is removed from the current list
                                                    // and an unticked one is added back if absent, so
                                                    // ticking marks an entry for removal and unticking
                                                    // restores it.
                                                    boolean checked = (boolean) value;
                                                    ArrayList<Integer> val = item.getValue().asIntegerArray();

                                                    if (checked) {
                                                        // Integer.valueOf makes remove(Object) delete by
                                                        // value; remove(int) would delete by position and
                                                        // pick the wrong element.
                                                        val.remove(Integer.valueOf(ids[which]));
                                                    } else {
                                                        if (!val.contains(ids[which]))
                                                            val.add(ids[which]);
                                                    }
                                                    // Each toggle writes the updated list at once as a
                                                    // new ArrayList, so the value is saved after every
                                                    // tick, not on dialog close.
                                                    ArrayList<Integer> newValue = new ArrayList<>();
                                                    newValue.addAll(val);
                                                    doSetValue(item, Value.getValue(newValue, 12));
                                                }
                                            }));
                                    break;
                                }
                                case 2:
                                    // Clearing sets a null integer-array value.
                                    doSetValue(item, Value.getValue(null, 12));
                                    break;
                            }
                        }
                    }));
        } else {
            // Without a table only picking from the list and clearing are offered, whether or not
            // the value is empty.
            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz akcję",
                            new String[]{"Wybierz z listy", "Wyczyść wartość"},
                            -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            switch (which) {
                                case 0:
                                    doChooseValueIntegerArray(item);
                                    break;
                                case 1:
                                    doSetValue(item, Value.getValue(null, 12));
                                    break;
                            }
                        }
                    }));
        }
    }
    // ##################################################################################
    // ########################### Koniec Wyświetlania okien dialogowych ################
    // ##################################################################################

	/*
	 * Opens the editor that fits each form field and writes the chosen result back through doSetValue,
	 * usually followed by afterChoose. Depending on the field, the editor is a chooser or list dialog,
	 * inline editing in the field's control, a date, colour or progress dialog, a dictionary lookup,
	 * or a file, photo or signature capture. Table fields go through doOptionsTable, which routes a
	 * picked action to tableRunAction; that in turn opens another item form or runs a user action. Bit
	 * and integer-array fields fetch their dictionary first and build the dialog inside the response
	 * callback. itemController holds the current values and the form's action, whose table id is
	 * passed on as the source.
	 */

	/**
	 * Any exception while building the chooser is logged and replaced by a plain list dialog
	 * offering the same choices.
	 */
	private void doOptionsTable(final MetadataItem item, final Actions actions, boolean readOnly) {
		try {
			showTableChooser(item, actions, readOnly);
		} catch (Exception e) {
			// awaryjna wersja listy
			Log.logError(this, "Wybierz akcję (pole " + item.getKey() + "): " + e.getMessage());
			// Sizes the fallback list as one slot per action, plus "Wybierz ..." when editable,
			// plus "Wyczyść" when editable and the field has a value. For example, 3 actions on an
			// editable, non-empty field give 5 slots.
			int cnt = actions.count();
			if (!readOnly && !item.isEmpty()) {
				cnt++;
			}
			if (!readOnly) {
				cnt++;
			}
			String[] items = new String[cnt];
			int cnt1 = 0;
			if (!readOnly) {
				items[cnt1++] = "Wybierz ...";
			}
			if (!readOnly && !item.isEmpty()) {
				items[cnt1++] = "Wyczyść";
			}
			// from marks where the action captions begin, so a picked index maps back to an
			// action. With the example above from is 2, and picking index 4 runs action 2.
			final int from = cnt1;
			for (int i = 0; i < actions.count(); i++) {
				items[cnt1 + i] = actions.getAction(i).getCaption();
			}
			executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", items, -1, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					// Entries are matched by caption first, so an action whose caption equals
					// "Wybierz ..." or "Wyczyść" (ignoring case) takes those branches.
					if (((String) value).equalsIgnoreCase("Wybierz ...")) {
						tableChooseValue(item);
					} else if (((String) value).equalsIgnoreCase("Wyczyść")) {
						doSetValue(item, Value.getValue(null, 2));
					} else {
						tableRunAction(item, actions.getAction(which - from));
					}
				}
			}));
		}
	}

	// okno wyboru akcji dla pola tabeli
	private void showTableChooser(final MetadataItem item, Actions actions, boolean readOnly) {
		// The field's display text serves as the chooser's subtitle and is passed to
		// setActionRecordCaption before each action runs.
		final String rekord = item.getDisplayValue();
		final ActionChooser chooser = new ActionChooser(this, "Wybierz akcję", rekord);
		if (!readOnly) {
			chooser.addButton(168, "Wybierz", new Runnable() {
				@Override
				public void run() {
					tableChooseValue(item);
				}
			});
			if (!item.isEmpty()) {
				chooser.addButton(978, "Wyczyść", new Runnable() {
					@Override
					public void run() {
						doSetValue(item, Value.getValue(null, 2));
					}
				});
			}
		}
		// System actions become icon buttons and user actions become rows, and each group is
		// sorted by ActionChooser's own rules. The Wybierz and Wyczyść buttons were added earlier,
		// so they come before the system buttons.
		ArrayList<Action> sys = new ArrayList<>();
		ArrayList<Action> usr = new ArrayList<>();
		for (int i = 0; i < actions.count(); i++) {
			Action a = actions.getAction(i);
			if (ActionChooser.isSystem(a)) {
				sys.add(a);
			} else {
				usr.add(a);
			}
		}
		ActionChooser.sortSystem(sys);
		ActionChooser.sortUser(usr);
		for (final Action a : sys) {
			chooser.addButton(ActionChooser.systemIco(a), ActionChooser.buttonCaption(a.getCaption()), new Runnable() {
				@Override
				public void run() {
					setActionRecordCaption(rekord);
					tableRunAction(item, a);
				}
			});
		}
		for (final Action a : usr) {
			chooser.addRow(a.getIco(), a.getCaption(), new Runnable() {
				@Override
				public void run() {
					setActionRecordCaption(rekord);
					tableRunAction(item, a);
				}
			});
		}
		// A read-only field with no actions would give an empty chooser, so a toast is shown
		// instead.
		if (chooser.isEmpty()) {
			getApp().toastShort("Brak zdefiniowanych akcji!");
		} else {
			chooser.show();
		}
	}

	/**
	 * onBeforeChooseValue can veto the choice, and afterChoose still runs in that case. Otherwise
	 * the choose activity opens with the field's current integer value, its key, this form's table
	 * id and its record id.
	 */
	private void tableChooseValue(final MetadataItem item) {
		boolean doChoose = onBeforeChooseValue(item);
		if (!doChoose) {
			afterChoose();
		} else {
			startChooseActivity(item.getTableId(), item.getValue().asInteger(), item.getKey(), itemController.getAction().getTableId(),
				getRecordId(), false, -1);
		}
	}

	/**
	 * Types 0, 1, 2 and 6 open an item form. Only type 0 passes -1 as the record id, and only type
	 * 0 asks onBeforeAddValue first. Type 4 runs a user action on the referenced record, and any
	 * other type only shows a toast.
	 */
	private void tableRunAction(MetadataItem item, Action a) {
		switch (a.getActionType()) {
		case Const.ActionTypes.ADD:
		case Const.ActionTypes.EDIT:
		case Const.ActionTypes.VIEW:
		case Const.ActionTypes.COPY:
			if ((a.getActionType() == 0) && (!onBeforeAddValue(item))) {
				break;
			}
			// If building the initial values fails, the error is reported and the form still opens
			// with null values.
			JSONObject values = null;
			try {
				values = onGetAddItemValues(a, item);
			} catch (Exception e) {
				processException(e, "W czasie ustawiania wartości dla okna dodawania wystąpił błąd");
			}
			startItemActivity(a, (a.getActionType() == 0) ? -1 : item.getValue().asInteger(), values, 1, item.getKey(),
				itemController.getAction().getTableId());
			break;
		case Const.ActionTypes.USER:
			runUserAction(a, new int[] { item.getValue().asInteger() }, null);
			break;
		default:
			getApp().toastShort("Brak obsługi wybranego typu akcji!");
			break;
		}
	}

	/**
	 * Subclass hook that can block a type-0 action; the default allows it.
	 */
	protected boolean onBeforeAddValue(MetadataItem item) {
		return true;
	}

	/**
	 * Bit-flag field: the dictionary is fetched, and the entry at sorted position i is paired with
	 * bit i of the stored integer.
	 */
	private void doChooseValueBit(final MetadataItem item) {
		executeRequest(new RequestGetLookup(item.getDictionary()) //
			.setCancellable(true) //
			.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseGetLookup rp = (ResponseGetLookup) response;
						int length = rp.getData().size();
						String[] values = new String[length];
						boolean[] itemsChecked = new boolean[length];
						// A negative stored value is treated as having no bits set.
						int old = item.getValue().asInteger();
						if (old < 0) {
							old = 0;
						}
						// After sorting by id, each entry's id must equal its position, because
						// the position is used as the bit number. Ids 0,1,3, for example, throw at
						// position 2.
						Collections.sort(rp.getData(), new LookupItem.ByIdComparable());
						for (int i = 0; i < length; i++) {
							values[i] = rp.getData().get(i).getValue();
							itemsChecked[i] = Utils.getBit(old, i);
							if (rp.getData().get(i).getId() != i) {
								throw new RuntimeException("Nieprawidłowy słownik " + item.getDictionary() + " wartości powinny zaczynać się od 0!");
							}
						}
						executeDialog(13, getDialogInputMultiselectArgs(item.getCaption() + ":", values, itemsChecked, new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog finishes the choice via afterChoose, while
								// each toggle has already been saved as it happens.
								super.onClick(dialog, which);
								afterChoose();
							}

							@Override
							public void onSetValue(DialogInterface dialog, Object value, int which) {
								super.onSetValue(dialog, value, which);
								boolean checked = (Boolean) value;
								// The bit is applied to the controller's current value rather than
								// the one captured when the dialog opened, so successive toggles
								// build on each other.
								int newValue = itemController.getValue(item.getKey()).asInteger();
								if (newValue < 0) {
									newValue = 0;
								}
								newValue = Utils.setBit(newValue, which, checked);
								doSetValue(item, Value.getValue(Integer.valueOf(newValue), 2));
							}
						}));
					} else {
						processResponseError(response);
					}
				}
			}));
	}

	/**
	 * With a table id, the choose activity opens with -1 and the flag set to true. The source
	 * table is the form action's table when there is one, otherwise the field's own table. Without
	 * a table id, a dictionary multi-select is used.
	 */
	private void doChooseValueIntegerArray(final MetadataItem item) {
		if (item.getTableId() > 0) {
			int sourceTableId = item.getTableId();
			int sourceRecordId = getRecordId();
			if (itemController.getAction() != null) {
				sourceTableId = itemController.getAction().getTableId();
			}
			startChooseActivity(item.getTableId(), -1, item.getKey(), sourceTableId, sourceRecordId, true, -1);
		} else {
			executeRequest(new RequestGetLookup(item.getDictionary()) //
				.setCancellable(true) //
				.setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							final ResponseGetLookup rp = (ResponseGetLookup) response;
							final int length = rp.getData().size();
							final String[] values = new String[length];
							final boolean[] itemsChecked = new boolean[length];
							// Entries start checked when their id occurs in the stored list; the
							// sort does not affect contains.
							ArrayList<Integer> old = item.getValue().asIntegerArray();
							Collections.sort(old);
							for (int i = 0; i < length; i++) {
								values[i] = rp.getData().get(i).getValue();
								itemsChecked[i] = old.contains(rp.getData().get(i).getId());
							}
							executeDialog(13, getDialogInputMultiselectArgs(item.getCaption() + ":", values, itemsChecked, new ParcelableOnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Unlike the bit editor, this onClick override does not call
									// super.
									afterChoose();
								}

								@Override
								public void onSetValue(DialogInterface dialog, Object value, int which) {
									super.onSetValue(dialog, value, which);
									boolean checked = (Boolean) value;
									// itemsChecked is updated in place, and the stored list is
									// rebuilt from it on every toggle, so it follows dictionary
									// order. The toggled entry's caption is cached under its
									// dictionary and id whether it was checked or unchecked.
									itemsChecked[which] = checked;
									itemController.putCachedValue(item.getDictionary(), rp.getData().get(which).getId(), values[which]);
									ArrayList<Integer> array = new ArrayList<Integer>();
									for (int i = 0; i < length; i++) {
										if (itemsChecked[i]) {
											array.add(Integer.valueOf(rp.getData().get(i).getId()));
										}
									}
									doSetValue(item, Value.getValue(array, 12));
								}
							}));
						} else {
							processResponseError(response);
						}
					}
				}));
		}
	}

	/**
	 * Flips the stored boolean on tap, without opening a dialog.
	 */
	private void doChooseValueBoolean(final MetadataItem item) {
		doSetValue(item, Value.getValue(Boolean.valueOf(!item.getValue().asBoolean()), 3));
		afterChoose();
	}

	/**
	 * Protected so that subclasses can replace the date editor.
	 */
	protected void doChooseValueDate(final MetadataItem item) {
		executeDialog(11, getDialogInputDateTimeArgs("Podaj " + item.getCaption(), item.getValue().asLong(), 6, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				doSetValue(item, Value.getValue((Long) value, 6));
				afterChoose();
			}
		}));
	}

	/**
	 * A read-only file field with a value saves the file and then opens it, while an empty one
	 * does nothing. Editable fields follow the "file" extra "action": 0 selects a file using dir
	 * and ext, 1 takes from the gallery, 2 takes a photo, and any other value does nothing.
	 */
	private void doChooseValueFileName(final MetadataItem item) {
		if (item.getReadOnly()) {
			if (!item.isEmpty()) {
				saveFile(item.getKey(), new OnAfterFileSave() {
					@Override
					public void onAfterFileSave(final String fileName) {
						Utils.openFile(ActivityItem.this, fileName);
					}
				});
			}
		} else {
			switch (item.getExtraIntValue("file", "action", 0)) {
			case 0:
				selectFile(item.getExtraStringValue("file", "dir", ""), item.getExtraStringValue("file", "ext", ""), true, item.getKey());
				break;
			case 1:
				// The last gallery flag is true only when the field is in a positive group that
				// getExtraFileGroupCount reports as having more than one member.
				int group = item.getExtraIntValue("file", "group", 0);
				getFromGallery(item.getKey(), item.getExtraIntValue("file", "width", Const.Default.FOTO_WIDTH), item.getExtraIntValue("file", "height", Const.Default.FOTO_HEIGHT),
					item.getExtraIntValue("file", "quality", Const.Default.QUALITY), group > 0 && getExtraFileGroupCount(group) > 1);
				break;
			case 2:
				getFoto(item.getKey(), item.getExtraIntValue("file", "width", Const.Default.FOTO_WIDTH), item.getExtraIntValue("file", "height", Const.Default.FOTO_HEIGHT),
					item.getExtraIntValue("file", "quality", Const.Default.QUALITY));
				break;
			}
		}
	}

	/**
	 * Defaults to 1536 by 1536 at quality 85 when the "foto" extras are missing.
	 */
	private void doChooseValueFoto(final MetadataItem item) {
		getFoto(item.getKey(), item.getExtraIntValue("foto", "width", Const.Default.FOTO_WIDTH), item.getExtraIntValue("foto", "height", Const.Default.FOTO_HEIGHT),
			item.getExtraIntValue("foto", "quality", Const.Default.QUALITY));
	}

	/**
	 * Defaults to 750 by 300, pen colour 0xFF0000FF, pen width 3 and quality 85; the current blob
	 * is passed along with them.
	 */
	private void doChooseValueSign(final MetadataItem item) {
		getSign(item.getKey(), item.getExtraIntValue("sign", "width", 750), item.getExtraIntValue("sign", "height", 300),
			item.getValue().asBlob(), item.getExtraIntValue("sign", "penColor", 0xFF0000FF), item.getExtraIntValue("sign", "penWidth", 3),
			item.getExtraIntValue("sign", "quality", 85));
	}

	/**
	 * Subclass hook to adjust the starting timestamp before the date-time dialog opens; by default
	 * it returns the value unchanged.
	 */
	public long onPrepareForChooseValueDateTime(MetadataItem item, long value) {
		return value;
	}

	private void doChooseValueDateTime(final MetadataItem item) {
		long v = onPrepareForChooseValueDateTime(item, item.getValue().asLong());
		executeDialog(11, getDialogInputDateTimeArgs("Podaj " + item.getCaption(), v, 8, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				doSetValue(item, Value.getValue((Long) value, 8));
				afterChoose();
			}
		}));
	}

	/**
	 * Subtype 1 uses a progress dialog and subtype 6 opens nothing. All other subtypes are edited
	 * as text, inline when possible and otherwise in a dialog.
	 */
	private void doChooseValueInteger(final MetadataItem item) {
		switch (item.getSubType()) {
		case Const.SubTypes.INT_PROGRESS:
			executeDialog(5, getDialogInputProgressArgs("Podaj " + item.getCaption(), item.getValue().asInteger(), 2, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					doSetValue(item, Value.getValue((Integer) value, 2));
					afterChoose();
				}
			}));
			break;
		case Const.SubTypes.INT_BIT:
			break;
		default:
			String initialValue;
			// A stored zero starts editing from an empty string.
			if (item.getValue().asInteger() == 0) {
				initialValue = "";
			} else {
				initialValue = item.getValue().asString();
			}
			if (startInlineNumber(item, 4098, initialValue, new DBEditTextDialog.OnInlineCommit() {
				@Override
				public void onCommit(String text) {
					// Text that cannot be parsed leaves the current value, because that value is
					// passed as strToIntDef's default.
					doSetValue(item, Value.getValue(Integer.valueOf(Utils.strToIntDef(text, item.getValue().asInteger())), 2));
				}
			}))
				break;
			executeDialog(10, getDialogInputTextArgs("Podaj " + item.getCaption(), initialValue, 4098, 0, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					doSetValue(item, Value.getValue(Integer.valueOf(Utils.strToIntDef((String) value, item.getValue().asInteger())), 2));
				}
			}));
			break;
		}
	}

	protected int onGetInputTypeForChooseValueString(MetadataItem item, int inputType) {
		return inputType;
	}

	/**
	 * The input type starts at 1, is set by subtype (0 and 3, 2, 9) and then passes through the
	 * subclass hook. The same subtypes drive case conversion in normalizeStringValue.
	 */
	private void doChooseValueString(final MetadataItem item) {
		int inputType = 1;
		if ((item.getSubType() == Const.SubTypes.STR_UPPERCASE) || (item.getSubType() == Const.SubTypes.NONE)) {
			inputType = 0x8001 | 0x1000;
		}
		if (item.getSubType() == Const.SubTypes.STR_ANYCASE) {
			inputType = 0x8000 | inputType | 0x4000;
		}
		if (item.getSubType() == Const.SubTypes.STR_NUMBER) {
			inputType = 3;
		}
		inputType = onGetInputTypeForChooseValueString(item, inputType);
		DBControl control = getControl(item.getKey());
		// jeśli wybrano dialog jako edycję klasyczną
		if (getPref().getBoolean("pref_other_classic_edit", false) || !(control instanceof DBEditTextDialog)) {
			// The dialog is used when the classic-edit preference is on or when the control cannot
			// edit inline.
			executeDialog(10, getDialogInputTextArgs("Podaj " + item.getCaption(), item.getValue().asString(), inputType, item.getMaxLen(), new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					doSetValue(item, Value.getValue(normalizeStringValue(item, (String) value), 1));
					afterChoose();
				}
			}));
		} else {
			final String before = item.getValue().asString();
			((DBEditTextDialog) control).startInlineEdit(inputType, item.getMaxLen(), before, new DBEditTextDialog.OnInlineCommit() {
				@Override
				public void onCommit(final String text) {
					// Saves if the text differs from the starting value or from the current value;
					// an entry that matches both triggers neither doSetValue nor afterChoose.
					if (!text.equals(before) || !text.equals(item.getValue().asString())) {
						doSetValue(item, Value.getValue(normalizeStringValue(item, text), 1));
						afterChoose();
					}
				}
			});
		}
	}

	/**
	 * Subtypes 0 and 3 are uppercased and subtype 4 is lowercased, using the app locale. The
	 * result is then cut to getMaxLen.
	 */
	private String normalizeStringValue(MetadataItem item, String val) {
		switch (item.getSubType()) {
		case Const.SubTypes.NONE:
		case Const.SubTypes.STR_UPPERCASE:
			val = val.toUpperCase(Utils.getLocale());
			break;
		case Const.SubTypes.STR_LOWERCASE:
			val = val.toLowerCase(Utils.getLocale());
			break;
		}
		return Utils.left(val, item.getMaxLen());
	}

	// edycja liczby bezpośrednio w kontrolce; zwraca false, gdy trzeba użyć okna dialogowego
	private boolean startInlineNumber(final MetadataItem item, int inputType, final String initialValue, final DBEditTextDialog.OnInlineCommit commit) {
		DBControl control = getControl(item.getKey());
		// jeśli wybrano dialog jako edycję klasyczną
		if (getPref().getBoolean("pref_other_classic_edit", false) || !(control instanceof DBEditTextDialog)) {
			return false;
		}
		((DBEditTextDialog) control).startInlineEdit(inputType, 0, initialValue, new DBEditTextDialog.OnInlineCommit() {
			@Override
			public void onCommit(String text) {
				// Trimmed text equal to the starting value commits nothing. Commas become dots, so
				// "1,5" is read as 1.5. Text that fails the number pattern only shows a toast and
				// is still passed on, leaving the parser's default to apply.
				String t = text.trim();
				if (!t.equals(initialValue)) {
					t = t.replace(',', '.');
					if ((t.length() > 0) && (!t.matches("[-+]?[0-9]*\\.?[0-9]*"))) {
						getApp().toastShort("Nieprawidłowa liczba w polu: \"" + item.getCaption() + "\"");
					}
					commit.onCommit(t);
				}
			}
		});
		return true;
	}

	/**
	 * Counts the '0' or '#' characters directly after the first dot of the format, stopping at any
	 * other character. For example, "0.00" gives 2, so 3.14159 becomes 3.14. A format without a
	 * dot leaves the value unchanged. BigDecimal receives the exact binary value of the double, so
	 * HALF_UP rounds that value.
	 */
	private double roundToFormat(MetadataItem item, double value) {
		String format = item.getFormat();
		if (Utils.isEmpty(format) || (format.indexOf('.') < 0)) {
			return value;
		}
		int decimals = 0;
		for (int i = format.indexOf('.') + 1; i < format.length(); i++) {
			char c = format.charAt(i);
			if ((c == '0') || (c == '#')) {
				decimals++;
			} else {
				break;
			}
		}
		return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Follows the same inline-or-dialog split as integers; the inline result is rounded to the
	 * field format before it is stored.
	 */
	private void doChooseValueDouble(final MetadataItem item) {
		String initialValue;
		if (item.getValue().asDouble() == 0) {
			initialValue = "";
		} else {
			initialValue = item.getValue().asString();
		}
		if (startInlineNumber(item, 12290, initialValue, new DBEditTextDialog.OnInlineCommit() {
			@Override
			public void onCommit(String text) {
				doSetValue(item, Value.getValue(Double.valueOf(roundToFormat(item, Utils.strToFloatDef(text, item.getValue().asDouble()))), 4));
				afterChoose();
			}
		}))
			return;
		executeDialog(10, getDialogInputTextArgs("Podaj " + item.getCaption(), initialValue, 12290, 0, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				doSetValue(item, Value.getValue(Double.valueOf(Utils.strToFloatDef((String) value, item.getValue().asDouble())), 4));
				afterChoose();
			}
		}));
	}

	/**
	 * Stores the integer returned by the colour dialog.
	 */
	private void doChooseValueColor(final MetadataItem item) {
		executeDialog(6, getDialogInputColorArgs("Wybierz " + item.getCaption(), item.getValue().asInteger(), new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				doSetValue(item, Value.getValue((Integer) value, 2));
				afterChoose();
			}
		}));
	}

	/**
	 * Same steps as doChooseValueDouble, but the value is stored with type code 5.
	 */
	private void doChooseValueCurrency(final MetadataItem item) {
		String initialValue;
		if (item.getValue().asDouble() == 0) {
			initialValue = "";
		} else {
			initialValue = item.getValue().asString();
		}
		if (startInlineNumber(item, 12290, initialValue, new DBEditTextDialog.OnInlineCommit() {
			@Override
			public void onCommit(String text) {
				doSetValue(item, Value.getValue(Double.valueOf(roundToFormat(item, Utils.strToFloatDef(text, item.getValue().asDouble()))), 5));
				afterChoose();
			}
		}))
			return;
		executeDialog(10, getDialogInputTextArgs("Podaj " + item.getCaption(), initialValue, 12290, 0, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				String s = ((String) value);
				double d = Utils.strToFloatDef(s, item.getValue().asDouble());
				Value v = Value.getValue(Double.valueOf(d), 5);
				doSetValue(item, v);
				afterChoose();
			}
		}));
	}

	/**
	 * No response callback is attached here; the request carries the field key and task id 25.
	 */
	private void doChooseValueLookup(final MetadataItem item) {
		executeRequest(new RequestGetLookup(item.getDictionary(), item.getKey()).setCancellable(true).setTaskId(Const.Tasks.LOOKUP_CHOOSE));
	}


	/*
	 * Edits one record whose fields are metadata items held by itemController, and routes each user
	 * action on a field to a handler picked by the item's type and subtype. Values come back through
	 * callbacks: from choose and add/edit screens, from detail editors via onActivityResult, and from
	 * server lookups. Every write goes through doSetValue, which runs onBeforeSetValue, then
	 * itemController.setValue, then onAfterSetValue. After a successful choose, afterChoose calls
	 * doPick. Subclasses veto steps through the onBefore hooks, which return true by default.
	 * showLookupChooser builds a filterable single-choice dialog whose list rows map back to the
	 * original LookupItem objects.
	 */

//region interfaces

	/**
	 * Callback that receives the LookupItem picked from a lookup.
	 * The task-25 lookup branch passes one of these to showLookupChooser and receives the chosen
	 * LookupItem through it.
	 */
	protected interface OnLookupPick {
		/**
		 * Receives the same LookupItem object that was in the list given to showLookupChooser,
		 * found through the filtered index.
		 */
		void onPick(LookupItem lookupItem);
	}

//endregion

//region callbacks

	@Override
	protected void onItemChoose(String key, String dictionary, ChooseItem chooseItem, int sourceRecordId, int sourceTableId) {
		super.onItemChoose(key, dictionary, chooseItem, sourceRecordId, sourceTableId);
		MetadataItem metadataItem = itemController.getMetadataItems().getItemByName(key, true);
		if (metadataItem != null) {
			// The chosen id and name are cached before the value is written, so the name for that
			// id is already in the cache when doSetValue runs.
			itemController.putCachedValue(dictionary, chooseItem.getId(), chooseItem.getName());
			// Always stored as a type 2 value holding the chosen id, whatever type the matched
			// item has.
			doSetValue(metadataItem, Value.getValue(chooseItem.getId(), 2));
			afterChoose();
		}
	}

	protected boolean onBeforeOptions(MetadataItem metadataItem, boolean readOnly) {
		// Returning false makes doOptions stop without any feedback.
		return true;
	}

	protected boolean onBeforeChooseValue(MetadataItem metadataItem) {
		// Returning false skips the chooser, but doChooseValue still calls afterChoose.
		return true;
	}

	protected boolean onBeforeSetValue(MetadataItem metadataItem, Value value) {
		// Returning false drops the value, so neither itemController.setValue nor onAfterSetValue
		// runs.
		return true;
	}

	protected void onAfterSetValue(MetadataItem metadataItem) {
		// Direct writes and detail row changes both reach this hook, so either kind of change to
		// this field sets the flag in activityVars.
		if (metadataItem.is("idkontrahenta")) {
			activityVars().putBoolean("AFTERSETVALUE_IDKONTRAHENTA", true);
		}
	}

	//endregion

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Both request codes carry a detail editor result; 14 adds a row and 16 updates one, which
		// decides the add flag below.
		switch (requestCode) {
			case Const.RequestCodes.DETAIL_ADD:
			case Const.RequestCodes.DETAIL_EDIT:
				// A cancelled result is ignored, and result is only read when RESULT_OK.
				if (resultCode == RESULT_OK) {
					ValueMap values = result.getParcelableExtra("pl.solnelix.gonetdroid.VALUES");
					int recordId = result.getIntExtra("pl.solnelix.gonetdroid.RECORDID", 0);
					String key = result.getStringExtra("pl.solnelix.gonetdroid.FIELD");
					onGetDetailData(key, recordId, requestCode == Const.RequestCodes.DETAIL_ADD, values);
				}
				break;
		}
	}

	private void onGetDetailData(String key, int recordId, boolean add, ValueMap valueMap) {
		// If the key has no metadata item or no detail item, the returned row is dropped silently.
		MetadataItem metadataItem = getItem(key);
		DetailItem detailItem = getDetailItem(key);
		if (metadataItem != null && detailItem != null) {
			DataSet dataSet = detailItem.getDataSet();
			// The row is built before the hook runs, so onBeforeSetDetailValue sees the final
			// Values and can still reject it.
			Values values = dataSet.prepareRow(recordId, add, valueMap);
			if (onBeforeSetDetailValue(key, recordId, add, values)) {
				if (add) {
					dataSet.add(values);
				} else {
					dataSet.update(recordId, values);
				}
				// The row and the field are marked modified only after the dataset has actually
				// changed, and never when the hook vetoes.
				detailItem.setModified(recordId);
				setModifiedDetail(key);
				onAfterSetValue(metadataItem);
			}
		}
	}

	protected boolean onBeforeSetDetailValue(String key, int recordId, boolean add, Values values) {
		return true;
	}

	@Override
	protected void onChoose(final String key, final int recordId,
			final ArrayList<Integer> multipleRecordId, final int tableId, final int menuId) {

		// Callers pass a single id in recordId (greater than 0) or, when recordId is 0 or less, a
		// list in multipleRecordId.
		super.onChoose(key, recordId, multipleRecordId, tableId, menuId);

		final MetadataItem item = itemController.getMetadataItems().getItemByName(key);
		if (item == null) return;

		JSONArray values;
		// For example, recordId 5 asks for the one pair (dictionary, 5), while recordId 0 with the
		// list [3, 7] asks for both ids from the same dictionary.
		if (recordId > 0) {
			values = RequestGetLookupItems.prepareValues(new String[]{item.getDictionary()}, new int[]{recordId});
		} else {
			values = RequestGetLookupItems.prepareValues(item.getDictionary(), multipleRecordId);
		}

		executeRequest(new RequestGetLookupItems(values).setOnResponseCallback(new OnResponseCallback() {

			@Override
			public void onResponse(Response response) {
				if (response.isOK()) {
					ResponseGetLookupItems r = (ResponseGetLookupItems)response;
					boolean found = itemController.putCachedValues(r.getDataSet());
					// The field is written only when putCachedValues returns true, so a response
					// it does not accept leaves the field unchanged.
					if (found) {

						// A type 2 item always receives recordId, even when the call carried a
						// list and recordId is 0 or less.
						if (item.getType() == Const.ValueTypes.INTEGER) {
							doSetValue(item, Value.getValue(recordId, 2));
							afterChoose();
						}

						if (item.getType() == Const.ValueTypes.INTEGERARRAY) {

							// Merge keeps the existing order and skips duplicates: current [3, 7]
							// plus chosen [7, 9] gives [3, 7, 9].
							ArrayList<Integer> currentValue = item.getValue().asIntegerArray();
							ArrayList<Integer> newValue = new ArrayList<>();

							newValue.addAll(currentValue);
							if (recordId > 0) {
								if (!newValue.contains(recordId)) {
									newValue.add(recordId);
								}
							} else {
								for (Integer rid : multipleRecordId) {
									if (!newValue.contains(rid)) {
										newValue.add(rid);
									}
								}
							}
							doSetValue(item, Value.getValue(newValue, 12));
							afterChoose();
						}
					}
				} else {
					processResponseError(response);
				}
			}
		}));
	}

	@Override
	protected void onAfterAddEditItem(final boolean add, final String key, final int recordId, int tableId) {
		super.onAfterAddEditItem(add, key, recordId, tableId);

		// Returns early when the caller gives no key or the key is not a field of this form.
		if (Utils.isEmpty(key) || !fieldExists(key)) return;

		final MetadataItem item = itemController.getMetadataItems().getItemByName(key);
		if (item == null) return;

		// values stays null when recordId is 0 or less, and the request is still sent with that
		// null.
		JSONArray values = null;
		if (recordId > 0) {
			values = RequestGetLookupItems.prepareValues(new String[]{item.getDictionary()}, new int[]{recordId});
		}

		executeRequest(new RequestGetLookupItems(values).setOnResponseCallback(new OnResponseCallback() {

			@Override
			public void onResponse(Response response) {
				if (response.isOK()) {
					ResponseGetLookupItems r = (ResponseGetLookupItems)response;
					boolean found = itemController.putCachedValues(r.getDataSet());
					if (found) {

						if (item.getType() == Const.ValueTypes.INTEGER) {
							doSetValue(item, Value.getValue(recordId, 2));
							afterChoose();
						}

						if (item.getType() == Const.ValueTypes.INTEGERARRAY) {

							ArrayList<Integer> currentValue = item.getValue().asIntegerArray();
							ArrayList<Integer> newValue = new ArrayList<>();

							newValue.addAll(currentValue);
							// Only the single recordId is appended here; there is no list path as
							// in onChoose.
							if (recordId > 0 && !newValue.contains(recordId)) {
								newValue.add(recordId);
							}
							doSetValue(item, Value.getValue(newValue, 12));
							afterChoose();
						}
					}
				} else {
					processResponseError(response);
				}
			}
		}));
	}

//region helpers

	protected boolean showControl(String key) {
		MetadataItem item = getItem(key);
		if (item == null) return false;

		// The pager and the action bar move to the item's category before the visibility check, so
		// even a hidden item switches the page.
		int visibleIndex =  itemController.getMetadataItems().getCategories().categoryIndexToVisibleIndex(item.getCategoryIndex());
		pager.setCurrentItem(visibleIndex, true);
		getActionBar().setSelectedNavigationItem(visibleIndex);

		if (!item.getVisible()) return false;

		DBControl control = itemController.getDbControls().get(item.getKey());
		if (control == null) return false;

		View page = pages[visibleIndex];
		View view = control.getView();
		View container = ((View)view.getParent());

		// Walks up from the control's parent until it reaches the view whose grandparent is the
		// page. For page > LinearLayout > row > control, this stops at row. If the parent of the
		// control's parent is already the page, nothing scrolls and the method returns true.
		if (container.getParent() != page) {
		  for ( ;
					container != null &&
				  container.getParent() != null &&
				  container.getParent().getParent() != page;
			  container = (View)container.getParent());

			// The walk can end at null or at the root when the page is not an ancestor, so the
			// scroll below checks for null.
			final View controlView = container;
			if (page == null) return false;

			if (controlView != null && page instanceof ScrollView) {
				final ScrollView sv = (ScrollView)page;
				// Posting defers the scroll until pending layout has run, so getTop is read after
				// the page has been laid out; the target sits one small text size plus one padding
				// above the control.
				sv.post(new Runnable() {
					@Override
					public void run() {
						sv.scrollTo(0, controlView.getTop() -
										   getResources().getDimensionPixelSize(R.dimen.text_size_small) -
										   getResources().getDimensionPixelSize(R.dimen.activity_item_element_padding) * 1);
					}
				});
			}
		}
		return true;
	}

	protected static String[] onGetRequiredFields() {
		// checkRequiredFields calls this method directly, and since it returns null, that check
		// returns true.
		return null;
	}

	public static boolean checkRequiredFields(MetadataItems metadataItems) {
		String[] fields = onGetRequiredFields();
		if (fields == null || fields.length == 0) return true;

		// Stops at the first field that is not present, shows its name in a long toast and returns
		// false.
		for (String field : fields) {
			if (metadataItems.getItemByName(field) == null) {
				Utils.getApp().toastLong("Brak wymaganego pola: \"" + field + "\"");
				return false;
			}
		}
		return true;
	}

	@Override
	public MetadataItem getItem(String key) {
		return itemController.getMetadataItems().getItemByName(key);
	}

	/**
	 * Single path for every field write, so the hook pair always runs around
	 * itemController.setValue.
	 */
	protected void doSetValue(MetadataItem item, Value value) {
		if (onBeforeSetValue(item, value)) {
			itemController.setValue(item.getKey(), value);
			onAfterSetValue(item);
		}
	}

	@Override
	public void doSetValue(DBControl control, Value value) {
		MetadataItem item = itemController.getItem(control.getKey());
		doSetValue(item, value);
	}

	@Override
	public Context getContext() {
		// The activity itself is the context for controls and dialogs.
		return this;
	}

//endregion

//region chooses

//region choose
	@Override
	public void doChooseValue(DBControl control) {
		if (control == null) return;

		String key = control.getKey();

		final MetadataItem item = itemController.getMetadataItems().getItemByName(key);
		if (item == null) return;

		boolean doChoose = onBeforeChooseValue(item);
		if (!doChoose) {
			afterChoose();
			return;
		}

		// The scanner check comes before the type dispatch, so a scan field never reaches the
		// editors below.
		if (ScannerFields.isScanField(item) && (autoPicking || ScannerFields.isAutoScan(item))) {
			scanField(item);
			return;
		}

		// Types 1 and 11 split on subtype 21. Type 2 without a dictionary opens the color or
		// integer editor; with a table it starts the choose activity; otherwise it opens the bit
		// or lookup editor.
		switch (item.getType()) {
			case Const.ValueTypes.STRING:
			case Const.ValueTypes.WIDESTRING: {
				switch (item.getSubType()) {
					case Const.SubTypes.STR_FILENAME: {
						doChooseValueFileName(item);
						return ;
					}
					default: {
						doChooseValueString(item);
						return;
					}
				}
			}
			case Const.ValueTypes.INTEGER: {
				if (Utils.isEmpty(item.getDictionary())) {
					switch (item.getSubType()) {
						case Const.SubTypes.INT_COLOR_PICKER: {
							doChooseValueColor(item);
						} return;
						default: {
							doChooseValueInteger(item);
						} return;
					}
				}

				if (item.getTableId() > 0) {

					if (item.getSubType() == Const.SubTypes.INT_COLOR) {
						// Subtype 7 calls getColors before the choose activity starts.
						getColors();
					}

					// Defaults to the item's own table, but is replaced by the table of the
					// controller's current action when there is one.
					int currentActionTableId = item.getTableId();
					if (itemController.getAction() != null) {
						currentActionTableId = itemController.getAction().getTableId();
					}

					// Passes the current integer value and the field key, which onChoose uses to
					// find the item again when the result returns.
					startChooseActivity(
						item.getTableId(),
						item.getValue().asInteger(),
						key,
						currentActionTableId, getRecordId(), false, -1);
					return;
				} else {
					switch (item.getSubType()) {
						case Const.SubTypes.INT_BIT: {
							doChooseValueBit(item);
						} return;
						default: {
							doChooseValueLookup(item);
						} return;
					}
				}
			}

			case Const.ValueTypes.INTEGERARRAY: {
				doChooseValueIntegerArray(item);
			} return;

			case Const.ValueTypes.BOOLEAN: {
				doChooseValueBoolean(item);
			} return;

			case Const.ValueTypes.DOUBLE: {
				doChooseValueDouble(item);
			} return;

			case Const.ValueTypes.CURRENCY: {
				doChooseValueCurrency(item);
			} return;

			case Const.ValueTypes.DATE: {
				doChooseValueDate(item);
			} return;

			case Const.ValueTypes.TIME:
			case Const.ValueTypes.DATETIME: {
				doChooseValueDateTime(item);
			} return;

			case Const.ValueTypes.BLOB: {

				// The two subtypes are checked separately; a type 9 item with neither subtype does
				// nothing.
				if (item.isSubType(Const.SubTypes.BLOB_FOTO)) {
					doChooseValueFoto(item);
				}

				if (item.isSubType(Const.SubTypes.BLOB_SIGNATURE)) {
					doChooseValueSign(item);
				}
			} break;
		}
	}
//endregion

	protected void afterChoose() {
		// The common end step after a value is set through a choose; subclasses can override it.
		doPick();
	}

//region chooseValues

	protected void showLookupChooser(String title, List<LookupItem> lookups, int currentId, OnLookupPick onPick) {
		// Shorthand with no title icon and no refresh button.
		showLookupChooser(title, 0, lookups, currentId, onPick, null);
	}

	/**
	 * Dialog wyboru lookupu z polem filtra na liście (EditText nad ListView).
	 * Filtrowanie: case-insensitive, contains, po każdej zmianie tekstu.
	 * onPick.onPick(LookupItem) wywołane na oryginalnym obiekcie (mapowanie przez index).
	 * Gdy przekazano onRefresh – w dialogu widoczny jest przycisk „Odśwież” (wywołuje onRefresh).
	 */
	protected void showLookupChooser(String title, int titleIconRes, List<LookupItem> lookups, int currentId,
			OnLookupPick onPick, Runnable onRefresh) {
		// No dialog is built while the activity is finishing.
		if (isFinishing()) return;
		// shown and names are parallel lists: adapter row i displays names.get(i) for
		// shown.get(i), and filtering rebuilds both together so the two stay aligned.
		final List<LookupItem> shown = new ArrayList<>(lookups);
		final ArrayList<String> names = new ArrayList<>();
		for (LookupItem i : lookups) names.add(i.getValue());

		final float d = getResources().getDisplayMetrics().density;
		final int padPx = getResources().getDimensionPixelSize(R.dimen.list_item_padding);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padPx * 2, padPx, padPx * 2, 0);

		final EditText filterEt = new EditText(this);
		filterEt.setHint("Szukaj");
		filterEt.setSingleLine(true);
		// lupa (vector) po lewej
		int lupaVec = IcoHelper.getVectorResId(168);
		if (lupaVec != 0) {
			android.graphics.drawable.Drawable icon = getDrawable(lupaVec).mutate();
			icon.setTint(getColor(R.color.gp_text3));
			// Icon size in pixels comes from 20dp; at density 2 that is 40 px.
			int sz = Math.round(20f * d);
			icon.setBounds(0, 0, sz, sz);
			filterEt.setCompoundDrawables(icon, null, null, null);
			filterEt.setCompoundDrawablePadding(Math.round(8f * d));
		}
		// filtr widoczny tylko gdy lista jest długa (>8 wierszy);
		// fokus na filtrze tylko gdy lista wyraźnie nie mieści się na ekranie
		final boolean needFilter;
		// The filter field is added only for more than 8 items; whether it gets focus is decided
		// separately below.
		if (lookups.size() > 8) {
			layout.addView(filterEt);
			// szacuj wysokość listy: ile pozycji mieści się w przyzwoitym ekranie
			android.util.TypedValue tv = new android.util.TypedValue();
			int rowH = 0;
			if (getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, tv, true)) {
				rowH = Math.round(tv.getDimension(getResources().getDisplayMetrics()));
			} else {
				rowH = Math.round(48f * d);
			}
			// For example, heightPixels 1920 at density 3 gives 1920 - 780 = 1140. With 144 px
			// rows, 20 items give 2880 > 1710, so needFilter is true, while 10 items give 1440 and
			// the filter stays visible but unfocused.
			int dialogMaxH = getResources().getDisplayMetrics().heightPixels - Math.round(260f * d);
			int approxListH = lookups.size() * rowH;
			// Math.max with rowH keeps the threshold positive on short screens, where dialogMaxH
			// can go below zero.
			needFilter = approxListH > 1.5f * Math.max(dialogMaxH, rowH);
		} else {
			needFilter = false;
		}

		final android.widget.ListView listView = new android.widget.ListView(this);
		listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		final android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
			this, android.R.layout.simple_list_item_single_choice, names);
		listView.setAdapter(adapter);
		layout.addView(listView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		final int currentIdFinal = currentId;
		AlertDialog.Builder b = new AlertDialog.Builder(this)
			.setView(layout)
			.setNegativeButton(R.string.action_cancel, null);
		b.setCustomTitle(createDialogTitle(b.getContext(), title, titleIconRes));

		if (onRefresh != null) {
			// Runs onRefresh when the button is pressed; the AlertDialog button also closes this
			// dialog, so any refreshed list has to be shown in a new dialog.
			b.setNeutralButton("Odśwież", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onRefresh.run();
				}
			});
		}
		final AlertDialog dialog = b.create();

		// Checks the first row whose id equals currentId and scrolls so it sits about two rows
		// below the top. If the current id is filtered out or absent, no row stays checked.
		Runnable markCurrent = new Runnable() {
			@Override
			public void run() {
				listView.clearChoices();
				for (int i = 0; i < shown.size(); i++) {
					if (shown.get(i).getId() == currentIdFinal) {
						listView.setItemChecked(i, true);
						listView.setSelection(Math.max(0, i - 2));
						break;
					}
				}
			}
		};

		markCurrent.run();

		filterEt.addTextChangedListener(new android.text.TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(android.text.Editable s) {
				// Matching is case-insensitive in the app locale with surrounding spaces trimmed;
				// an empty query restores every item.
				String q = s.toString().trim().toLowerCase(Utils.getLocale());
				shown.clear();
				names.clear();
				for (LookupItem i : lookups) {
					// Null values are matched and shown as empty text while filtering.
					String v = i.getValue() == null ? "" : i.getValue();
					if (q.length() == 0 || v.toLowerCase(Utils.getLocale()).contains(q)) {
						shown.add(i);
						names.add(v);
					}
				}
				adapter.notifyDataSetChanged();
				// restore checked state for current id w wyfiltrowanej liście
				markCurrent.run();
			}
		});

		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> p, android.view.View v, int position, long id) {
				// The bounds check guards against clicks arriving for rows that a filter change
				// has just removed.
				if (position >= 0 && position < shown.size()) {
					// The dialog closes before the callback, so onPick can open another dialog
					// without this one still on screen.
					dialog.dismiss();
					onPick.onPick(shown.get(position));
				}
			}
		});

		if (needFilter) {
			// focus do filtra + soft input
			filterEt.requestFocus();
			// The keyboard is shown at once, and the window resizes so the list stays above it.
			dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
					| android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		dialog.show();
	}

//endregion

//region options

	@Override
	public void doOptions(DBControl control, boolean readOnly, final int index) {

		String key = control.getKey();
		final MetadataItem item = itemController.getItem(key);
		if (item == null) return;

		boolean doChoose = onBeforeOptions(item, readOnly);
		if (!doChoose) return;

		// Type 9 splits on subtypes 13 and 14. Types 1, 10, 11 and 13 split into the detail action
		// list (subtype 15), file name (21) or string options; types 6, 7 and 8 share the
		// date-time options.
		switch (item.getType()) {
			case Const.ValueTypes.BLOB: {
				switch (item.getSubType()) {
					case Const.SubTypes.BLOB_SIGNATURE: {
						doOptionsSign(item, readOnly);
					}
					return;
					case Const.SubTypes.BLOB_FOTO: {
						doOptionsFoto(item, readOnly);
					}
					return;
				}
			} break;

			case Const.ValueTypes.STRING:
			case Const.ValueTypes.MEMO:
			case Const.ValueTypes.WIDESTRING:
			case Const.ValueTypes.WIDEMEMO: {
				switch (item.getSubType()) {
					case Const.SubTypes.DETAIL:
						doOptionsDetail(item, getDetailItem(item.getKey()), index);
						return;
					case Const.SubTypes.STR_FILENAME:
						doOptionsFileName(item, readOnly);
						return;
					default:
						doOptionsString(item, readOnly);
						return;
				}
			}

			case Const.ValueTypes.INTEGER: {
				if (!Utils.isEmpty(item.getDictionary())) {
					if (item.getTableId() > 0) {

						int[] actionTypes = null;

						// Read-only items get the read-only action set, or no request when empty;
						// editable items get the choose set, or the empty-choose set when the item
						// has no value.
						if (readOnly) {
							actionTypes = Const.ActionTypes.TYPES_FOR_CHOOSE_READ_ONLY;
							if (item.isEmpty()) actionTypes = null;
						} else {
							actionTypes = Const.ActionTypes.TYPES_FOR_CHOOSE;
							if (item.isEmpty()) actionTypes = Const.ActionTypes.TYPES_FOR_EMPTY_CHOOSE;
						}

						if (actionTypes != null) {
							executeRequest(new RequestGetActions(item.getTableId(), -1, actionTypes)
									.setOnResponseCallback(new OnResponseCallback() {
								@Override
								public void onResponse(Response response) {
									if (response.isOK()) {
										ResponseGetActions r = (ResponseGetActions)response;
										final Actions actions = new Actions(r.getDataSet());
										// The Actions object is built from the response only after
										// the request succeeds; errors go to processResponseError,
										// and no options are shown.
										doOptionsTable(item, actions, readOnly);
									} else {
										processResponseError(response);
									}
								}
							}));
						}
					} else {
						switch (item.getSubType()) {
							// Bit and lookup items without a table offer options only when they
							// are editable.
							case Const.SubTypes.INT_BIT: if (!readOnly) doOptionsBit(item); break;
							default: if (!readOnly) doOptionsLookup(item); break;
						}
					}
				}
			} break;

			case Const.ValueTypes.INTEGERARRAY: {
				if (!readOnly) doOptionsIntegerArray(item);
			} break;

			case Const.ValueTypes.DATE:
			case Const.ValueTypes.TIME:
			case Const.ValueTypes.DATETIME: {
				doOptionsDateTime(item, readOnly);
			} break;
		}
	}

	private void doOptionsDetail(final MetadataItem item, DetailItem detailItem, final int index) {

		// Only actions with ids 1, 2 and 3 for this field are offered; with no captions, no dialog
		// opens.
		final DetailActions actions = getDetailActions(item.getKey())
			.getActions(item.getKey(), 1, 2, 3);

		String[] captions = actions.getCaptions();

		if (captions == null || captions.length == 0) return;

		executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", captions, -1,
			new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					// which indexes captions, and getActionByIndex maps it back to the same
					// action; the row index from doOptions is passed on unchanged.
					DetailAction action = actions.getActionByIndex(which);
					onExtrasDetailClick(item.getKey(), action.getId(), index);
				}
			}
		));
	}

//endregion

	/*
	 * Shows and edits one record whose fields are metadata items held by an ActivityItemController.
	 * Every value getter here delegates to that controller and its metadata item list. Photo,
	 * signature and date fields get action menus through executeDialog with ParcelableOnClickListener
	 * callbacks. The results come back through the onGetFoto, onGetSign and onSelectFileDir overrides,
	 * which write bytes or captions into fields and then call afterChoose. A static getClass maps a
	 * numeric table id to the activity subclass that shows it. When the window first gains focus, the
	 * activity may show the soft keyboard on the first editable text field, and it adds the record to
	 * the recent list once.
	 */

    /**
     * Read-only photo fields get three actions, or none when empty, in which case no dialog opens
     * at all. Editable fields get nine. The read-only list is a prefix of the full list, so the
     * same option indices work for both.
     */
    private void doOptionsFoto(final MetadataItem item,boolean readOnly) {
        String[] items = null;
        if (readOnly){
            if (item.isEmpty() == false){
                items = new String[]{"Powiększ","Zapisz","Szczegóły"};
            }
        }
        else {
            items = new String[]{"Powiększ","Zapisz","Szczegóły","Z galerii","Wczytaj z pliku","Z aparatu","Wczyść","Obróć w prawo", "Obróć w lewo"};
        }
        if (items!=null) {
            executeDialog(12,getDialogInputChooseArgs("Wybierz akcję", items, -1, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog,Object value,int option) {
                    // Option 0 is handled on its own, and the rest are shifted down by one for the
                    // switch, so option 3 reaches case 2.
                    if(option==0){
                        if (item.isEmpty()){
                            getApp().toastShort("Brak zdjęcia");
                        }
                        else {
                            ActivityFotoView.show(ActivityItem.this, item.getValue().asBlob(), item.getCaption());
                        }
                    }
                    else {
                        switch (option-1){
                            case 0:
                                if (item.isEmpty()){
                                    getApp().toastShort("Brak danych do zapisania");
                                }
                                else {
                                    // Asks for a file name, defaulting to foto.jpg. The blob is
                                    // written only when the name is non-empty and external storage
                                    // is mounted. A toast then shows the path and the size read
                                    // back from the written file.
                                    executeDialog(10,getDialogInputTextArgs("Podaj nazwę", "foto.jpg", 1, 0, new ParcelableOnClickListener() {
                                        @Override
                                        public void onSetValue(DialogInterface dialog, Object value, int button) {
                                            if (Utils.isEmpty((String)value)==false){
                                                String fileName = getExternalFilesDir()+(String)value;
                                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                                                    if (Utils.saveToFile(fileName,item.getValue().asBlob(),true)){
                                                        getApp().toastShort("Zapisano do \""+fileName+"\" plik o rozmiarze "+Utils.formatSize(Utils.fileSize(fileName)));
                                                    }
                                                }
                                            }
                                        }
                                    }));
                                }
                                break;
                            case 1:
                                if (item.isEmpty()){
                                    getApp().toastShort("Brak danych");
                                }
                                else {
                                    // Only the bitmap header data from Utils.getInfoFromBitmap is
                                    // used here, for width and height. The byte size comes from
                                    // the Value itself.
                                    BitmapFactory.Options options = Utils.getInfoFromBitmap(item.getValue().asBlob());
                                    String info = "Rozmiar: "+Utils.formatSize(item.getValue().size(item));
                                    info = info+"\nRozdzielczość: "+options.outWidth+"x"+options.outHeight + " px";
                                    executeDialog(1,getDialogAlertArgs(info));
                                }
                                break;
                            // Gallery import reads the field's foto extras for width, height and
                            // quality, falling back to 1536, 1536 and 85.
                            case 2:
                                //pobierz z galerii
                                getFromGallery(
                                        item.getKey(),
                                        item.getExtraIntValue("foto", "width", Const.Default.FOTO_WIDTH),
                                        item.getExtraIntValue("foto", "height", Const.Default.FOTO_HEIGHT),
                                        item.getExtraIntValue("foto", "quality", Const.Default.QUALITY),
                                        false);
                                break;
                            // The picked jpg file comes back through onSelectFileDir with this
                            // field's key.
                            case 3:
                                //wskaż plik
                                selectFile("", "jpg", true, item.getKey());
                                break;
                            case 4:
                                //z aparatu
                                doChooseValueFoto(item);
                                break;
                            // Clearing stores a null Value of the field's own type through
                            // doSetValue, the same pattern the sign and date menus use.
                            case 5:
                                //wyczyść
                                doSetValue(item, Value.getValue(null, item.getType()));
                                break;
                            // Rotation re-encodes the stored blob turned by 90 degrees, or −90 in
                            // the next case, using the field's foto quality extra (default 85).
                            // Empty fields only get a toast.
                            case 6:
                                //obróc w prawo
                                if (item.isEmpty()){
                                    getApp().toastShort("Brak danych do obrotu");
                                }
                                else {
                                    doSetValue(item,Value.getValue(Utils.rotateBitmap(item.getValue().asBlob(), 90, item.getExtraIntValue("foto", "quality", Const.Default.QUALITY)),item.getType()));
                                }
                                break;
                            case 7:
                                //obróc w lewo
                                if (item.isEmpty()){
                                    getApp().toastShort("Brak danych do obrotu");
                                }
                                else {
                                    doSetValue(item,Value.getValue(Utils.rotateBitmap(item.getValue().asBlob(), -90, item.getExtraIntValue("foto", "quality", Const.Default.QUALITY)),item.getType()));
                                }
                                break;
                        }
                    }
                }
            }));
        }
    }

    /**
     * Signature fields offer clear and enter only when editable. Read-only signature fields open
     * no dialog.
     */
    private void doOptionsSign(final MetadataItem item,boolean readOnly) {
        String[] items = null;
        if (readOnly==false){
            items = new String[]{"Wczyść","Wprowadź"};
        }
        if (items!=null) {
            executeDialog(12,getDialogInputChooseArgs("Wybierz akcję", items, -1, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog,Object value,int option) {
                    switch (option){
                        case 0:
                            doSetValue(item, Value.getValue(null, item.getType()));
                            break;
                        // doChooseValueSign starts the input. In this class, signature bytes are
                        // written only in onGetSign.
                        case 1:
                            doChooseValueSign(item);
                            break;
                    }
                }
            }));
        }
    }

    /**
     * Stores the returned signature bytes only when the key names an existing field of subtype 13,
     * then calls afterChoose. Other keys are left to the base class call above.
     */
    @Override
    protected void onGetSign(byte[] value,String key) {
        super.onGetSign(value, key);
        MetadataItem item = getItem(key);
        if (item!=null && item.getSubType()==Const.SubTypes.BLOB_SIGNATURE){
            setValueBytes(key, value);
            afterChoose();
        }
    }


    /**
     * Subtype 14 fields store the photo bytes directly. Subtype 21 fields need a companion
     * key+"_data" field of subtype 22: the field gets a caption of file name and size, and the
     * companion gets the bytes. The two subtype checks are independent of each other.
     */
    @Override
    protected void onGetFoto(byte[] value,String key,String fileName,int source) {
        super.onGetFoto(value, key, fileName, source);
        MetadataItem item = getItem(key);
        MetadataItem item_data = getItem(key+"_data");
        if (item!=null) {
            if (item.getSubType() == Const.SubTypes.BLOB_FOTO){
                setValueBytes(key, value);
            }
            if (item.getSubType() == Const.SubTypes.STR_FILENAME && item_data != null && item_data.getSubType() == Const.SubTypes.BLOB_FILE) {
                // The limit is 35 MiB (36700160 bytes) unless the file/maxSize extra is positive
                // and smaller. For example, an extra of 10485760 gives 10 MiB, while 52428800
                // keeps 35 MiB.
                int maxSize = Const.Max.UPLOAD_FILE_SIZE;
                if (item.getExtraIntValue("file","maxSize",0) > 0 && maxSize > item.getExtraIntValue("file","maxSize",0)) {
                    maxSize = item.getExtraIntValue("file","maxSize",0);
                }
                if (value.length > maxSize) {
                    getApp().toastLong("Zdjęcie jest zbyt duże (" + Utils.formatSize(value.length) + "). Maksymalny rozmiar to " + Utils.formatSize(maxSize));
                } else {
                    // Grouping applies only for a source above 0 and a positive file/group extra.
                    // Otherwise the photo always goes to the requested key.
                    if (source > 0 && item.getExtraIntValue("file","group",0) > 0) {
                        // group fields
                        int group = item.getExtraIntValue("file","group",0);
                        String oldKey = key;
                        // Scans fields in metadata order and picks the first one of subtype 21 in
                        // the same group that has a _data companion and is still empty.
                        for (int i=0; i<itemController.getMetadataItems().getItems().size(); i++) {
                            MetadataItem newItem = itemController.getMetadataItems().getItems().get(i);
                            MetadataItem newItem_data = getItem(newItem.getKey()+"_data");
                            if (newItem.isSubType(Const.SubTypes.STR_FILENAME) && newItem.getExtraIntValue("file","group",0)==group && newItem_data != null && newItem.isEmpty()) {
                                key = newItem.getKey();
                                break;
                            }
                        }
                        // If the scan found nothing, or found the requested field itself, key is
                        // unchanged. The photo is then dropped, with a toast naming the number of
                        // fields in the group.
                        if (oldKey.equalsIgnoreCase(key) == true) {
                            getApp().toastLong("Brak miejsca na kolejne zdjęcia (maksymalna ilość zdjęć: " + getExtraFileGroupCount(group) + ")");
                            return;
                        }
                    }
                    // The caption goes to the chosen field and the bytes to its _data companion.
                    // With grouping, this may be a different field from the one the photo was
                    // requested for.
                    setValueString(key, Utils.extractFileName(fileName) + " (" + Utils.formatSize(value.length) + ")");
                    setValueBytes(key + "_data", value);
                    afterChoose();
                }
            }
        }
    }

    /**
     * Counts every metadata item whose file/group extra equals group, whatever its subtype. Items
     * without the extra count as group 0.
     */
    protected int getExtraFileGroupCount(int group) {
        int i;
        int count = 0;
        for (i=0; i<itemController.getMetadataItems().getItems().size(); i++) {
            if (itemController.getMetadataItems().getItems().get(i).getExtraIntValue("file","group",0)==group) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keys that are not fields are ignored. Subtype 14 files over 5 MiB (5242880 bytes) are
     * refused. Subtype 21 files use the same 35 MiB cap, lowered by a smaller positive
     * file/maxSize extra, and are compared as long so very large sizes still compare correctly.
     */
    @Override
    protected void onSelectFileDir(String path,long size,String fileName,String key) {
        super.onSelectFileDir(path, size, fileName, key);
        if (fieldExists(key)) {
            MetadataItem item = getItem(key);
            MetadataItem item_data = getItem(key+"_data");
            if (item.getSubType()==Const.SubTypes.BLOB_FOTO && size > Const.Max.FOTO_FILE_SIZE){
                getApp().toastLong("Wybrany plik jest zbyt duży (" + Utils.formatSize(size) + "). Maksymalny rozmiar zdjęcia to " + Utils.formatSize(Const.Max.FOTO_FILE_SIZE));
            }
            else {
                if (item.getSubType()==Const.SubTypes.STR_FILENAME) {
                    int maxSize = Const.Max.UPLOAD_FILE_SIZE;
                    if (item.getExtraIntValue("file","maxSize",0) > 0 && maxSize > item.getExtraIntValue("file","maxSize",0)) {
                        maxSize = item.getExtraIntValue("file","maxSize",0);
                    }
                    if (size > (long)maxSize) {
                        getApp().toastLong("Wybrany plik jest zbyt duży (" + Utils.formatSize(size) + "). Maksymalny rozmiar to " + Utils.formatSize(maxSize));
                        return;
                    }
                }
                // Type 9 fields take the whole file content, subtype 21 fields take an upper-cased
                // name plus size caption, and a subtype 22 _data companion also gets the content.
                // These checks are independent, so one selection may fill several fields, and the
                // file is read once for each.
                if (item.getType()==Const.ValueTypes.BLOB){
                    setValueBytes(key,Utils.readFileAsBytes(path));
                }
                if (item.getSubType()==Const.SubTypes.STR_FILENAME) {
                    setValueString(key, fileName.toUpperCase(Utils.getLocale()) + " (" + Utils.formatSize(size) + ")");
                }
                if (item_data!=null && item_data.getSubType()==Const.SubTypes.BLOB_FILE){
                    setValueBytes(key+"_data",Utils.readFileAsBytes(path));
                }
                // Runs after any accepted selection, even when none of the checks above matched.
                afterChoose();
            }
        }
    }

    /**
     * Offers only a clear action, and only for editable, optional fields that currently hold a
     * value. In every other case no dialog opens.
     */
    private void doOptionsDateTime(final MetadataItem item,boolean readOnly){
        String[] items = null;
        if (readOnly==false){
            if (item.getRequired()==false && isEmpty(item.getKey())==false){
                items = new String[]{"Wyczyść"};
            }
        }
        if (items!=null) {
            executeDialog(12,getDialogInputChooseArgs("Wybierz akcję", items, -1, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog,Object value,int option) {
                    switch (option){
                        case 0:
                            doSetValue(item, Value.getValue(null, item.getType()));
                            break;
                    }
                }
            }));
        }
    }

    /**
     * All value access goes through itemController. The typed getters below only convert the Value
     * it returns.
     */
    @Override
    public Value getValue(String fieldName){
        return itemController.getValue(fieldName);
    }
    
    /**
     * Returns -1 for a field that is absent from the metadata. The other typed getters make no
     * such check and pass the name straight to the controller.
     */
    public int getValueInteger(String fieldName){
        return fieldExists(fieldName) ? getValue(fieldName).asInteger() : -1;
    }

    public String getValueString(String fieldName){
        return getValue(fieldName).asString();
    }

    public ArrayList<String> getValueStringArray(String fieldName) {
        return getValue(fieldName).asStringArray();
    }

    public ArrayList<Integer> getValueIntegerArray(String fieldName) {
        return getValue(fieldName).asIntegerArray();
    }

    public byte[] getValueBlob(String fieldName){
        return getValue(fieldName).asBlob();
    }

    public boolean getValueBoolean(String fieldName){
        return getValue(fieldName).asBoolean();
    }

    public long getValueLong(String fieldName){
        return getValue(fieldName).asLong();
    }

    public double getValueDouble(String fieldName){
        return getValue(fieldName).asDouble();
    }

    /**
     * A missing field counts as empty, so callers need no fieldExists check first.
     */
    public boolean isEmpty(String fieldName){
        return fieldExists(fieldName)==false || getItem(fieldName).isEmpty();
    }

    /**
     * A missing field counts as not visible.
     */
    public boolean isVisible(String fieldName){
        return fieldExists(fieldName) && getItem(fieldName).getVisible();
    }

    public boolean fieldExists(String fieldName){
        return itemController.getMetadataItems().fieldExists(fieldName);
    }

    /**
     * Formats the controller's current value for this field using the controller's own display
     * logic.
     */
    public String getDisplayValue(String fieldName){
        return itemController.getDisplayValue(fieldName, itemController.getValue(fieldName));
    }

    public int getRecordId(){
        return itemController.getRecordId();
    }

    public int getTableId(){
        return itemController.getTableId();
    }

    public int[] getLockIds(){
        return itemController.getLockIds();
    }

    /**
     * Maps a table id to the activity subclass that shows its records. Unlisted ids, such as 2,
     * fall back to ActivityItem itself. This static method overloads the inherited no-argument
     * getClass, which still returns the runtime class.
     */
    public static Class getClass(int tableId){
        Class activityClass = ActivityItem.class;
        switch (tableId){
            case Const.TableId.T_DOKUMENTY: activityClass = ActivityDokument.class;
                break;
            case Const.TableId.T_FAKDETAIL: activityClass = ActivityFakturaPozycja.class;
                break;
            case Const.TableId.T_FAKHEAD: activityClass = ActivityFaktura.class;
                break;
            case Const.TableId.T_GRUPYADRESATOW: activityClass = ActivityKontaktProjektu.class;
                break;
            case Const.TableId.T_GRUPYINWESTYCJI: activityClass = ActivityKontrahentProjektu.class;
                break;
            case Const.TableId.T_INWESTYCJA: activityClass = ActivityProjekt.class;
                break;
            case Const.TableId.T_INWESTYCJAETAP: activityClass = ActivityEtap.class;
                break;
            case Const.TableId.T_KONTAKTY: activityClass = ActivityKontakt.class;
                break;
            case Const.TableId.T_KONTRAHENT: activityClass = ActivityKontrahent.class;
                break;
            case Const.TableId.T_KORESPONDENCJADZIENNIK_OK: activityClass = ActivityKorespondencja.class;
                break;
            case Const.TableId.T_NOTATKI: activityClass = ActivityNotatka.class;
                break;
            case Const.TableId.T_POCZTAHEAD: activityClass = ActivityMail.class;
                break;
            case Const.TableId.T_SLOWNIK: activityClass = ActivitySlownik.class;
                break;
            case Const.TableId.T_TOWARY: activityClass = ActivityTowar.class;
                break;
            case Const.TableId.T_WIADOMOSCHEAD_OK: activityClass = ActivityWiadomosc.class;
                break;
            case Const.TableId.T_ZADANIA: activityClass = ActivityZadanie.class;
                break;
            case Const.TableId.T_ZALACZNIKI: activityClass = ActivityZalacznik.class;
                break;
            case Const.TableId.T_ZAMDETAIL: activityClass = ActivityZamowieniePozycja.class;
                break;
            case Const.TableId.T_ZAMHEAD: activityClass = ActivityZamowienie.class;
                break;
            case Const.TableId.T_ZASOBY: activityClass = ActivityZasob.class;
                break;
            case Const.TableId.T_ZASOBYREZERWACJE: activityClass = ActivityRezerwacja.class;
                break;
                case Const.TableId.T_URZADZENIA: activityClass = ActivityUrzadzenie.class;
                break;
                case Const.TableId.T_INSTALACJE: activityClass = ActivityInstalacja.class;
                break;
                case Const.TableId.T_PRZEGLADY: activityClass = ActivityPrzeglad.class;
                break;
                case Const.TableId.T_KONTRAHENCIINSTALACJE: activityClass = ActivityKontrahentInstalacji.class;
                break;
                case Const.TableId.T_MIEJSCAINSTALACJI: activityClass = ActivityMiejsceInstalacji.class;
                break;
                case Const.TableId.T_OPERATORZYPOWIAZANI: activityClass = ActivityOperatorProjektu.class;
                break;
                case Const.TableId.T_POCZTAKONF: activityClass = ActivityPocztaKonf.class;
                break;
                case Const.TableId.T_ZASOBYREZERWACJEDETAIL: activityClass = ActivityRezerwacjaPozycja.class;
                break;
                case Const.TableId.T_WALUTY: activityClass = ActivityWaluta.class;
                break;
                case Const.TableId.T_KURSYWALUT: activityClass = ActivityKursWaluty.class;
                break;
                case Const.TableId.T_ADRESYEMAIL: activityClass = ActivityAdresEmail.class;
                break;
                case Const.TableId.T_INWESTYCJATOWARY: activityClass = ActivityTowarProjektu.class;
                break;
                case Const.TableId.T_TOWARYPOWIAZANE: activityClass = ActivityTowarPowiazany.class;
                break;
                case Const.TableId.T_KONTRAHENTTOWARY: activityClass = ActivityTowarKontrahenta.class;
                break;
                case Const.TableId.T_PLANY: activityClass = ActivityPlan.class;
                break;
                case Const.TableId.T_ZADANIAPRACE: activityClass = ActivityZadaniaPrace.class;
                    break;
                case Const.TableId.T_ZADANIATOWARY: activityClass = ActivityZadaniaTowary.class;
                    break;
                    case Const.TableId.T_KSEF: activityClass = ActivityKSeFDokument.class;
                        break;
        }
        return activityClass;
    }

    /**
     * Empty hook for subclasses; the default does nothing.
     */
    protected void onGetMetadataItems(){

    }

    /**
     * Checks that every named field exists in the metadata, and a null or empty array passes.
     * Missing names are joined with trailing spaces: for {"a","b"} with only a present, the result
     * is "b ". This text is shown in an alert whose button finishes the activity, and false is
     * returned.
     */
    protected boolean checkFields(String[] fields) {
        boolean result;
        String missingFields = "";
        int i;
        if (fields != null && fields.length !=0) {
            result = true;
            for (i=0; i<fields.length; i++) {
                if (itemController.getMetadataItems().getItemByName(fields[i])==null) missingFields = missingFields + fields[i] + " ";
            }
            if (Utils.isEmpty(missingFields)==false) {
                executeDialog(3, getDialogAlertArgs("Brak oczekiwanych pól wymaganych!",missingFields,new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                }));
                result = false;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Default initial page index of 0; subclasses may return another.
     */
    protected int onGetInitialPageIndex() {
        return 0;
    }

    /**
     * Only mode 2 allows opening in a new window.
     */
    @Override
    protected boolean canOpenInNewWindow(){
        return itemController.getMode()==Const.ActivityItemModes.VIEW;
    }

    /**
     * Stores the current time. The next ActivityItem whose window gains focus within 10 seconds,
     * in mode 0, shows the keyboard and clears the request.
     */
    public static void requestKeyboardOnNextForm(){
        keyboardRequestTime=System.currentTimeMillis();
    }

    /**
     * Uses the focused view if it is an EditText, otherwise the first usable one found in the
     * window's view tree. showSoftInput with SHOW_IMPLICIT is posted to run 200 ms after the focus
     * request.
     */
    private void showKeyboardIfRequested(){
        if (keyboardChecked==false) {
            keyboardChecked=true;
            // A request older than 10000 ms, or a form in a mode other than 0, is ignored for this
            // instance through keyboardChecked. Only a matching form resets the static time, so
            // the request stays pending for other forms.
            if (keyboardRequestTime!=0 && (System.currentTimeMillis()-keyboardRequestTime) <= 10000 && itemController.getMode()==Const.ActivityItemModes.ADD) {
                keyboardRequestTime=0;
                View view=getCurrentFocus();
                if (view instanceof EditText == false){
                    view = findFirstEditText(getWindow().getDecorView());
                }
                if (view!=null){
                    final EditText edit = (EditText) view;
                    edit.requestFocus();
                    // Places the cursor at the start of the text.
                    edit.setSelection(0);
                    edit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (keyboard != null){
                                keyboard.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }, 200);
                }

            }
        }

    }

    /**
     * Depth-first pre-order search in which a view qualifies only if it is visible, shown, enabled
     * and focusable. A group that is not visible hides its whole subtree. The first match in child
     * order is returned, or null when there is none.
     */
    private static EditText findFirstEditText(View view){
        EditText e = null;
        if (view!=null && view.getVisibility()==View.VISIBLE && view.isShown()) {
            if (view instanceof EditText && view.isEnabled() && ((EditText)view).isFocusable()) {
                e = (EditText)view;
            }
            else {
                if (view instanceof ViewGroup) {
                    final ViewGroup g = (ViewGroup) view;
                    for (int i = 0; i < g.getChildCount(); i++) {
                        e = findFirstEditText(g.getChildAt(i));
                        if (e != null) {
                            return e;
                        }
                    }
                }
            }
        }
        return e;
    }

    /**
     * Both steps need window focus. The record goes into the recent list once, and only for an id
     * above 0 and a mode other than 0.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        //wyświetlenie klawiatury
        if (hasFocus){
            showKeyboardIfRequested();
        }
        //dodanie do ostatnich
        if (hasFocus && recentAdded == false && getRecordId() > 0 && itemController.getMode()!=Const.ActivityItemModes.ADD) {
            recentAdded = true;
            addRecent(getRecordId());
        }
    }

    /**
     * Default returns false; subclasses may override.
     */
    protected boolean hideEmptyReadOnly(){
        return false;
    }

    /**
     * Default returns false for every item; subclasses may override per item.
     */
    protected boolean hideCaption(MetadataItem item){
        return false;
    }

    /**
     * Default returns false for every item; subclasses may override per item.
     */
    protected boolean boxedInPreview(MetadataItem item){
        return false;
    }

    /**
     * Adds nothing unless the record id is positive and getRecentName returns a non-empty name.
     * The icon comes from IcoHelper for this table, with argument 2.
     */
    private void addRecent(int recordId){
        if (recordId > 0) {
            String name = getRecentName();
            if (Utils.isEmpty(name)==false) {
                addRecentItem(getTableId(), recordId, name, getRecentDetails(), IcoHelper.getIco(getTableId(),2));
            }
        }
    }

	/*
	 * Hosts the screen for a single record. It reads each field's display text and writes typed values
	 * back through itemController, and it handles the menu and detail-list commands. Menu codes arrive
	 * in onExtrasClick, which first closes any active inline edit and then opens a confirmation
	 * dialog, sends a server request whose callback finishes the work, or starts a child activity;
	 * codes it does not know go to the superclass. Field helpers work on the MetadataItem from getItem
	 * and the controls held by itemController, so most of them check fieldExists first. Detail lists
	 * are addressed by key: onExtrasDetailClick changes the DetailItem's selection, layout or summary
	 * state and then asks the matching DBListView to redraw.
	 */
	
	/**
	 * Falls back in order: own subtitle, then the action bar subtitle, then the first visible
	 * field of the listed types whose first line is non-empty; if all fail, the possibly empty
	 * subtitle text is returned.
	 */
	protected String getRecentName(){
		String tmpText = getSubtitle();
		if(Utils.isEmpty(tmpText) && getActionBar()!=null && getActionBar().getSubtitle()!=null) tmpText = getActionBar().getSubtitle().toString();
		if(Utils.isEmpty(tmpText)){
			// first non-empty line of the first visible text field
			for(MetadataItem item : itemController.getMetadataItems().getItems()){
				if(item.getVisible() && item.isType(Const.ValueTypes.STRING, Const.ValueTypes.WIDESTRING, Const.ValueTypes.MEMO, Const.ValueTypes.WIDEMEMO)){
					String text = getDisplayText(item.getKey());
					// Only the first line is kept, e.g. "Acme Ltd\nWarsaw" gives "Acme Ltd"; text
					// without a newline was already trimmed by getDisplayText.
					int trim = text.indexOf('\n');
					if(trim>=0) text = text.substring(0, trim).trim();
					if(!Utils.isEmpty(text)){
						// Long names are capped, so a 100-character line becomes its first 80
						// characters plus "...", 83 in all.
						if(text.length()>80) text = text.substring(0, 80).concat("...");
						return text;
					}
				}
			}
		}
		return tmpText;
	}
	
	protected String getRecentDetails() {
		// Returns "" when the record has no "idkontrahenta" field, because getDisplayText does.
		return getShortDisplayText("idkontrahenta");
	}
	
	/**
	 * Drops a trailing parenthesised suffix, e.g. "Kowalski (12)" gives "Kowalski"; text without
	 * ")" at the end is returned whole, and trim>0 keeps text that begins with " (". The cut is at
	 * the first " (", so "A (x) B (y)" gives "A".
	 */
	protected String getShortDisplayText(String key) {
		String result = getDisplayText(key);
		int trim = result.indexOf(" (");
		if(trim>0)
			if(result.endsWith(")")) result= result.substring(0, trim).trim();
		return result;
	}
	
	/**
	 * Ranks a field by type: types 1 and 11 give 1, type 2 with a dictionary or tableId>=0 gives
	 * 2, types 6, 8 and 7 give 3, type 3 gives 5, and everything else, including type 2 with
	 * neither, gives 4.
	 */
	private static int getStretchPriority(MetadataItem item) {
		if (item.isType(Const.ValueTypes.STRING, Const.ValueTypes.WIDESTRING))
			return 1;
		if (item.isType(Const.ValueTypes.INTEGER) && (!Utils.isEmpty(item.getDictionary()) || item.getTableId()>=0))
			return 2;
		if (item.isType(Const.ValueTypes.DATE, Const.ValueTypes.DATETIME, Const.ValueTypes.TIME))
			return 3;
		if (item.isType(Const.ValueTypes.BOOLEAN))
			return 5;
		return 4;
	}
	
	/**
	 * Never returns null: an unknown key or a null display value both yield "".
	 */
	protected String getDisplayText(String key) {
		String result = "";
		if(fieldExists(key)){
			result =itemController.getDisplayValue(key, getValue(key));
			result = (result==null ?"" : result).trim();
		}
		return result;
	}
	
	@Override
	public boolean onExtrasClick(int item, int index) {
		boolean result=true;
		// While an inline edit is open, item 8 only ends that edit and reports the click as
		// handled.
		if(item==8 && DBEditTextDialog.isInlineEditActive())
			DBEditTextDialog.finishActiveInlineEdit();
		else{
			// Every other command ends any pending inline edit before it runs, so the edited value
			// is not left pending while the command acts.
			DBEditTextDialog.finishActiveInlineEdit();
			switch(item){
				case 102: usun(); break;
				case 103: doArchiwum(); break;
				case 104: zArchiwum(); break;
				case 188: actions(); break;
				case 9118: showActionSheet(); break;
				case 124: printOuts(); break;
				// Only these two and the superclass fallback can report the click as unhandled.
				case 166: result = korespondencjaKontrahenta(); break;
				case 167: result = korespondencjaProjektu(); break;
				case 123: recordInfo(); break;
				case 77011: ScannerLauncher.start(this, ScannerConfig.ask()); break;
				case 172: pobierzLokalizacje(); break;
				// Attachments need a real record id, so the target is resolved through
				// getAttachmentTarget, which may ask the server for a new id first.
				case 264: getAttachmentTarget(new PhotoAttachments.OnTarget() {
					
					@Override
					public void onTarget(int tableId, int recordId) {
						dodajZdjecia(tableId, recordId);
					}
				}); break;
				default: result = super.onExtrasClick(item, index);
			}
		}
		return result;
	}
	
	public void pobierzLokalizacje() {
		// The listener is registered before fillLocation is called, and the toast tells the user
		// the location is still being found.
		registerLocationListener();
		fillLocation();
		getApp().toastLong("Trwa ustalanie lokalizacji ...");
	}
	
	private void printOuts() {
		// Opens the list for table 70 in mode 3 scoped to this record; onGetListFilterValues adds
		// the matching filter for that pair.
		startListActivity(Action.getEmpty(Const.TableId.T_WYDRUKI, 3), 0, true, getTableId(), getRecordId(), -1, null);
	}
	
	
	private void actions() {
		// Asynchronous: the chooser is built in the callback. An empty result shows a toast, and a
		// failed response goes to processResponseError.
		executeRequest(new RequestGetActions(getTableId(), -1, Const.ActionTypes.TYPES_FOR_VIEW).setOnResponseCallback(new OnResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if(response.isOK()){
					ResponseGetActions r = (ResponseGetActions)response;
					if(r.getDataSet().count()>0){
						ArrayList<Action> usr = new ArrayList<Action>(new Actions(r.getDataSet()).getItems());
						// Sorted before the rows are added, so the chooser shows them in that
						// order.
						ActionChooser.sortUser(usr);
						ActionChooser chooser = new ActionChooser(ActivityItem.this, "Wybierz narzędzie", null);
						for(final Action a : usr){
							chooser.addRow(a.getIco(), a.getCaption(), new Runnable() {
								@Override
								public void run() {
									// Each row runs its own captured action against this record
									// only.
									runUserAction(a, new int[]{getRecordId()}, null);
								}
							});
						}
						chooser.show();
					}else getApp().toastLong("Brak dostępnych narzędzi!");
				}else processResponseError(response);
			}
		}));
	}
	
	@Override
	protected void onPrintOutClick(ChooseItem printOut) {
		super.onPrintOutClick(printOut);
		// The print-out is run for the current record id only, after the superclass handling.
		executePrintOut(printOut.getId(), new int[]{getRecordId()}, Const.Tasks.PRINTOUT_OPEN);
	}
	
	private void recordInfo() {
		executeRequest(new RequestGetRecordInfo(getTableId(), getRecordId()).setCancellable(true));
	}
	
	protected boolean isLongConnection() {
		return false;
	}
	
	/**
	 * Nothing changes unless the positive button is pressed; then a one-entry map with "usuniety"
	 * set to true is saved through saveData(1, ...).
	 */
	protected void usun() {
		executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz usunąć ten rekord !?", new ParcelableOnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					HashMap<String, Object> values = new HashMap<String, Object>(1);
					values.put("usuniety", true);
					saveData(Const.ActivityItemModes.EDIT, getData(values));
				}
			}
		}));
	}
	
	/**
	 * Same confirm-then-save flow as usun, setting "arc" to true.
	 */
	protected void doArchiwum() {
		executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz przenieść rekord do archiwum ?", new ParcelableOnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					HashMap<String, Object> values = new HashMap<String, Object>(1);
					values.put("arc", true);
					saveData(Const.ActivityItemModes.EDIT, getData(values));
				}
			}
		}));
	}
	
	/**
	 * Mirror of doArchiwum, setting "arc" back to false.
	 */
	protected void zArchiwum() {
		executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz przywrócić rekord z archiwum ?", new ParcelableOnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					HashMap<String, Object> values = new HashMap<String, Object>(1);
					values.put("arc", false);
					saveData(Const.ActivityItemModes.EDIT, getData(values));
				}
			}
		}));
	}
	

	@Override
	protected boolean hasMoreActions() {
		return contextActions.hasMoreActions(getMode());
	}
	
	@Override
	protected boolean hasExtraActions() {
		return contextActions.hasExtraActions(getMode());
	}
	

	/**
	 * Default hook that returns null.
	 */
	protected JSONObject onGetAddItemValues(Action action, MetadataItem item) throws JSONException {
		return null;
	}
	
	protected int getMode() {
		return itemController.getMode();
	}
	
	/**
	 * Stores a null value typed by the field's own metadata type; unknown keys are ignored.
	 */
	protected void setValueEmpty(String key){
		if(fieldExists(key))
				itemController.setValue(key, Value.getValue(null, getItem(key).getType()));
	}
	
	/**
	 * Guarded by fieldExists; refreshControl uses it to push the current value back so the control
	 * redraws after the lookup cache is filled.
	 */
	private void setValue(String key, Value value){
		if(fieldExists(key)){
			itemController.setValue(key, value);
		}
	}
	
	/**
	 * Unlike setValue and setValueEmpty, the typed setters do not check fieldExists.
	 */
	protected void setValueBoolean(String key, boolean value){
		itemController.setValue(key, Value.getValue(value, 3));
	}
	
	protected void setValueDouble(String key, double value){
		itemController.setValue(key, Value.getValue(value, 4));
		
	}
	
	protected void setValueInteger(String key, int value){
		itemController.setValue(key, Value.getValue(value, 2));
	}
	
	/**
	 * Caching the display text under the field's dictionary first lets refreshControl show it
	 * without a lookup request; an empty displayValue skips the cache, so refreshControl may fetch
	 * it.
	 */
	protected void setValueIntegerAndRefresh(String key, int value, String displayValue){
		if(!Utils.isEmpty(displayValue))
			itemController.putCachedValue(getItem(key).getDictionary(), value, displayValue);
		
		setValueInteger(key, value);
		refreshControl(key);
	}
	
	protected void setValueIntegerAndRefresh(String key, int value){
		setValueIntegerAndRefresh(key, value, null);
	}
	
	protected void setValueBytes(String key, byte[] value) {
		itemController.setValue(key, Value.getValue(value, 9));
	}
	
	protected void setValueString(String key, String value){
		MetadataItem item = getItem(key);
		
		// Fields with subtype 3 are stored upper-cased in the app locale; a null value would throw
		// here.
		if(item.getSubType() == Const.SubTypes.STR_UPPERCASE){
			value=value.toUpperCase(Utils.getLocale());
		}
		itemController.setValue(key, Value.getValue(value, 1));
	}
	
	protected void setValueLong(String key, long value){
		itemController.setValue(key, Value.getValue(value, 8));
	}
	
	protected DBControl getControl(String key){
		return itemController.getDbControls().get(key);
	}
	
	/**
	 * Returns null when there is no control or its view is not a DBListView, which makes the
	 * detail* helpers below do nothing.
	 */
	protected DBListView getDBListView(String key){
		DBControl control = getControl(key);
		if(control!=null){
			View v = control.getView();
			if(v instanceof DBListView) return (DBListView)v;
		}
		return null;
	}
	
	public void detailUpdateFooter(String key){
		DBListView lv = getDBListView(key);
		if(lv!=null) lv.updateFooter();
	}
	
	public void detailNotifyDataSetChanged(String key){
		DBListView lv = getDBListView(key);
		if(lv!=null){
			// Both notifications are sent: changed for row contents and invalidated for a full
			// redraw.
			lv.notifyDataSetChanged();
			lv.notifyDataSetInvalidated();
		}

	}
	
	public void detailNotifyDataSetInvalidated(String key){
		DBListView lv = getDBListView(key);
		if(lv!=null) lv.notifyDataSetInvalidated();
	}
	
	public void detailUpdateToolbarActions(String key){
		DBListView lv = getDBListView(key);
		if(lv!=null)
			lv.updateToolbarActions();
	}
	
	protected void setReadOnly(String key, boolean readOnly){
		if(fieldExists(key))
			getItem(key).setReadOnly(readOnly);
	}
	
	/**
	 * The metadata flag is set even when no control exists; GONE on the parent view also frees the
	 * layout space of the control and its surroundings.
	 */
	protected void setControlShowing(String key, boolean show){
		if(fieldExists(key)){
			getItem(key).setShowing(show);
			
			DBControl control = getControl(key);
			if(control != null){
				View view = control.getView();
				if(view != null){
					View parent = (View)view.getParent();
					if(parent != null){
						if(show) 
							parent.setVisibility(View.VISIBLE);
						else
							parent.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	protected boolean getControlShowing(String key) {
		// Requires both the metadata visibility and the runtime showing flag; there is no
		// fieldExists check.
		return getItem(key).getVisible() && getItem(key).getShowing();
	}
	
	/**
	 * If the field already has display text, or has no dictionary, the value is pushed at once.
	 * Otherwise a non-empty integer value starts a quiet lookup: a dictionary starting with "DB"
	 * fetches just this id, and any other dictionary loads the whole dictionary. Empty or
	 * non-integer values are left alone.
	 */
	protected void refreshControl(final String key){
		MetadataItem item = getItem(key);
		
		String tmpText = getDisplayValue(key);
		if(Utils.isEmpty(tmpText) && !Utils.isEmpty(item.getDictionary())){
			
			if(item.getValue().isInteger() && !item.isEmpty()){
				if(item.getDictionary().startsWith("DB")){
					executeRequest(new RequestGetLookupItems(RequestGetLookupItems.prepareValues(new String[]{item.getDictionary()}, new int[]{getValue(key).asInteger()})).asQuiet().setOnResponseCallback(new OnResponseCallback() {
						
						@Override
						public void onResponse(Response response) {
							if(response.isOK()){
								// The value is re-applied only when putCachedValues reports a
								// change, so the control redraws with the newly cached text.
								if(itemController.putCachedValues(((ResponseGetLookupItems)response).getDataSet())){
									setValue(key, getValue(key));
								}
							}else processResponseError(response);
							
						}
					}));
				}else{
					executeRequest(new RequestGetLookup(item.getDictionary()).asQuiet().setOnResponseCallback(new OnResponseCallback() {
						@Override
						public void onResponse(Response response) {
							if(response.isOK()){
								if(itemController.putCachedValues(((ResponseGetLookup)response).getData())){
									setValue(key, getValue(key));
								}
							}else{
								processResponseError(response);
							}
						}
					}));
				}
			}
		}else
			setValue(key, getValue(key));
		
	}
	
	
	/**
	 * The target runs only once a usable record id exists.
	 */
	protected void getAttachmentTarget(final PhotoAttachments.OnTarget target){
		getNewRecordId(new Runnable() {
			@Override
			public void run() {
				target.onTarget(getTableId(), getRecordId());
			}
		});
	}
	
	protected void getNewRecordId(final Runnable runnable){
		// A positive id means the record can be used as is; zero or negative makes the server
		// issue one, which is stored in itemController before the runnable runs. On an error the
		// runnable never runs.
		if(getRecordId()>0)
			runnable.run();
		else
			executeRequest(new RequestGetNewRecordId(getTableId()).setOnResponseCallback(new OnResponseCallback() {
				
				@Override
				public void onResponse(Response response) {
					if(response.isOK()){
						ResponseInteger rp = ((ResponseInteger)response);
						itemController.setRecordId(rp.getValue());
						runnable.run();
					}else{
						processResponseError(response);
					}
					
				}
			}));
	}
	

	/**
	 * Updates both the metadata caption and, if a label view exists for the key, its text.
	 */
	protected void setCaption(String key, String caption){
		getItem(key).setCaption(caption);
		TextView textview = itemController.getCaptions().get(key);
		if(textview != null){
			textview.setText(caption);
		}
	}
	
	@Override
	protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String key, FilterValues filterValues, Intent intent, int menuId) {
		// For the table 70 mode 3 list, the "arc" filter is removed and an "idtabeli" filter equal
		// to this table's id is added; other lists use the superclass filters.
		if(tableId == Const.TableId.T_WYDRUKI && activityListMode == Const.ActivityListModes.LIST){
			filterValues.clear("arc");
			filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2) , Action.getEmptyCaption(getTableId(), 3), true, true));
		}else
			filterValues = super.onGetListFilterValues(tableId, activityListMode, key, filterValues, intent, menuId);
		
		return  filterValues;
	}
	
	@Override
	public DetailItem getDetailItem(String key) {
		return itemController.getDetailItem(key);
	}
	
	@Override
	public DetailActions getDetailActions(String key) {
		return detailActions.getActions(key);
	}
	
	@Override
	public void onExtrasDetailClick(final String key, int item, final int active) {
		// Nothing happens for a key without a DetailItem; dataSet may still be null for an
		// existing item.
		final DetailItem detailItem = itemController.getDetailItem(key);
		final DataSet dataSet = detailItem != null ? detailItem.getDataSet() : null;
		if(detailItem != null){
			switch(item){
				case 262: 
					// Each option re-enters this method with the matching code; the select options
					// switch multiselect on first so the selection is shown.
					executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", new String[]{
					"włącz/wyłącz multiselect",
					"zaznacz wszystkie",
					"odznacz wszystkie",
					"odwróć wybór"}, -1, new ParcelableOnClickListener() {
						@Override
						public void onSetValue(DialogInterface dialog, Object value, int which) {
							super.onSetValue(dialog, value, which);
							switch (which) {
								case 0: onExtrasDetailClick(key, 253, active); break;
								case 1: detailItem.setMultiSelect(true); detailUpdateToolbarActions(key); onExtrasDetailClick(key, 254, active); break;
								case 2: detailItem.setMultiSelect(true); detailUpdateToolbarActions(key); onExtrasDetailClick(key, 255, active); break;
								case 3: detailItem.setMultiSelect(true); detailUpdateToolbarActions(key); onExtrasDetailClick(key, 263, active); break;
							}
						}
					}));
						break;
						
				case 253: 
					// Turning multiselect off also clears the selection, so no hidden rows stay
					// selected.
					detailItem.setMultiSelect(!detailItem.getMultiSelect()); 
					if(!detailItem.getMultiSelect())detailItem.unselectAll();
					detailUpdateToolbarActions(key);
					detailNotifyDataSetInvalidated(key);
					break;
					
				case 254: 
					detailItem.selectAll(); 
					detailNotifyDataSetInvalidated(key);
					break;
					
				case 255: 
					detailItem.unselectAll(); 
					detailNotifyDataSetInvalidated(key);
					break;
					
				case 263: 
					detailItem.toggleSelect(); 
					detailNotifyDataSetInvalidated(key);
					break;
									
				case 251 : 
					executeDialog(12, getDialogInputChooseArgs("Wybierz układ", detailItem.getMappingsWithData().getCaptions(), detailItem.getCurrentMapping(), new ParcelableOnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							detailItem.setCurrentMapping(which);
							// With auto summary on (default true), the summary follows the layout
							// of the same name and the footer is refreshed.
							if(getPref().getBoolean("pref_lists_auto_summary", true)){
								detailItem.setCurrentSummaryByName(detailItem.getCurrentMappingName());
								detailUpdateFooter(key);
							}
							detailNotifyDataSetInvalidated(key);
						}
					}));
					break;
					
				case 252 :
					int current = detailItem.getCurrentSummary();
					// position 0 of the list means "no summary"
					current = current >= 0 ? ++current : 0;
					
					executeDialog(12, getDialogInputChooseArgs("Wybierz podsumowanie", detailItem.getSummaries().getNames(), current, new ParcelableOnClickListener() {
						@Override
						public void onSetValue(DialogInterface dialog, Object value, int which) {
							if(which == 0)
								detailItem.setCurrentSummary(-1);
							else{
								// Reverses that shift; the layout follows the summary only when
								// auto layout is on (default false).
								int position = which - 1;
								detailItem.setCurrentSummary(position);
								if(getPref().getBoolean("pref_lists_auto_layout", false)){
									detailItem.setCurrentMappingByName(detailItem.getCurrentSummaryName());
									detailNotifyDataSetInvalidated(key);
								}
							}
							detailUpdateFooter(key);
						}
					}));
					break;
					
				case 256:
				case 257:
				case 258:
					if(onBeforeStartDetailActivity(item))
					{
						// An active id of 0 or -1 means a new row, which gets the next id below
						// the data set minimum, e.g. minimum -3 gives -4, and a minimum of -1
						// or above gives -2.
						int recordId = active;
						// new detail records get negative ids below the current minimum
						if(Utils.in(active, new int[]{0, -1}))
						{
							recordId = dataSet.minValue("id");
							if(recordId >= -1)
								recordId = -2;
							else
								recordId--;
						}
								
						// Codes 256, 257 and 258 open the detail record with modes 28, 29 and 30.
						switch (item) {
							case 256: 
								startDetailItemActivity(key, recordId, Const.Tasks.DETAIL_ADD , null); 
								break;
								
							case 257: 
								startDetailItemActivity(key, recordId, Const.Tasks.DETAIL_EDIT , null); 
								break;
								
							case 258: 
								startDetailItemActivity(key, recordId, Const.Tasks.DETAIL_VIEW , null); 
								break;
						}
					}
					break;
					
					
				case 259 :
					final String deletedFieldName = getDetailDeletedFieldName(key);
					
					// Delete and restore work only when the data set has the field named by
					// getDetailDeletedFieldName; otherwise nothing happens.
					if(dataSet.hasField(deletedFieldName)){							
						// For -1 the command applies to all selected rows: rows with negative ids
						// are removed outright, while saved rows have their deleted flag flipped
						// and are marked modified.
						if(active == -1){
							for(int i = 0; i < detailItem.selectedCount(); i++){
								int recordId = detailItem.getSelected().get(i);
								if(recordId < 0){
									dataSet.delete("id", recordId);
								}else{
									if(dataSet.locate("id", recordId)){
										Value val = dataSet.getValue(deletedFieldName);
										try {
											if(val.asBoolean())
												val.setValue(false, 3);
											else
												val.setValue(true, 3);
										} catch (JSONException e) {}
										detailItem.setModified(recordId);
									}
								}
							}
							setModifiedDetail(key);
						}else if(active < 0){
							dataSet.delete("id", active);
							detailUpdateFooter(key);
							detailNotifyDataSetChanged(key);
						}
						else
							if(dataSet.locate("id", active)){
								Value val = dataSet.getValue(deletedFieldName);
								try {
									if(val.asBoolean())
										val.setValue(false, 3);
									else
										val.setValue(true, 3);
								} catch (JSONException e) {}
								
								detailItem.setModified(active);
								setModifiedDetail(key);
							}
						
						// Called after every branch above, even when no row was found.
						onAfterDetailDeleteRestore(key);
					}
					break;
					
				default: break;
			}
		}
	}

	/*
	 * Serves as the base screen for editing or viewing a single record, with the record's fields and
	 * state held by itemController. Detail rows are opened in another activity through a
	 * RequestGetItemView that carries the prepared Intent, and master field values are copied into
	 * that Intent. pobierzDaneDoMonitu and dodajPolaDoMonitu request a contractor's limit and overdue
	 * fields, and monitPoWyborzeKontrahenta turns such a DataSet into one alert dialog. autocomplete
	 * fills a "calllog" field from the device call log and "lat"/"lng" from the best fix kept by
	 * onLocationChanged and isBetterLocation. Clicked links in text views are sent to a phone, browser
	 * or command handler.
	 */

	/**
	 * @return name of the field thats has meaning of record visibility ("usuniety" by default)
	 */
	protected String getDetailDeletedFieldName(String detail) { return "usuniety"; }
	/**
	 * Does nothing here; a subclass that needs extra work after a detail row is deleted or
	 * restored must override it.
	 */
	protected void onAfterDetailDeleteRestore(String detail) { }

	// ******************************** ACTIVITY LAUNCH DETAIL
	/**
	 * Opens the record of a detail item in the activity linked to the item's table,
	 * in detail mode. Values of the detail item and of the master fields are passed to it.
	 * @param detailName DetailItem view name
	 * @param recordId DetailItem record id
	 * @param idinne task id of the request
	 * @param values values from DetailItem record passed to the new activity
	 */
	protected void startDetailItemActivity(String detailName, int recordId, int idinne, Values values) {
		// getItem must return an item for detailName; its table id picks the target activity class
		// and its view id goes into the request.
		MetadataItem item = itemController.getItem(detailName);
		Intent intent = new Intent(this, getClass(item.getTableId()));
		intent.putExtra("pl.solnelix.gonetdroid.DETAILMODE", true);
		intent.putExtra("pl.solnelix.gonetdroid.RECORDID", recordId);
		intent.putExtra("pl.solnelix.gonetdroid.TABLEID", item.getTableId());
		intent.putExtra("pl.solnelix.gonetdroid.FIELD", detailName);
		intent.putExtra("pl.solnelix.gonetdroid.SOURCETABLEID", itemController.getTableId());
		intent.putExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1);
		intent.putExtra("pl.solnelix.gonetdroid.VALUES", values);
		// Null when the subclass declares no master fields, so the receiving activity must accept
		// a missing MASTERVALUES extra.
		intent.putExtra("pl.solnelix.gonetdroid.MASTERVALUES", getMasterValues(detailName));
		// The Intent is not started here; it is attached to the request with setIntent and handed
		// to executeRequest with it, and the task id idinne travels along so the response can be
		// told apart.
		RequestGetItemView rq = new RequestGetItemView(-1, item.getTableId(), item.getViewId(), detailName, recordId); 
		rq.setTaskId(idinne);
		rq.setCancellable(true);
		rq.setIntent(intent);
		executeRequest(rq);
	}

	/**
	 * @return true if the detail activity may be started
	 */
	protected boolean onBeforeStartDetailActivity(int idinne) { return true; }

	/**
	 * Default of null makes getMasterValues return null. Each element is either a String, copied
	 * under the same name, or a String[] of {source, target}, e.g. {"a","b"} copies form field a
	 * into master value b.
	 */
	protected Object[] getMasterFields(String detail) {
		return null;
	}

	/**
	 * Returning a non-null Value overrides the form's own value for that target field; null lets
	 * getMasterValues fall back to the form item.
	 */
	protected Value onGetMasterValue(String detailName, String sourceField, String targetField) {
		return null;
	}

	/**
	 * Get values from master fields.
	 */
	private ValueMap getMasterValues(String detailName) {
		ValueMap values = null;
		Object[] fieldDef = getMasterFields(detailName);
		// An empty definition yields null, not an empty map, matching the null-tolerant
		// MASTERVALUES extra.
		if (fieldDef==null || fieldDef.length==0) return null;
		values = new ValueMap(fieldDef.length);
		for (int i=0; i<fieldDef.length; i++) {
			String sourceField = "";
			String targetField = "";
			if (fieldDef[i] instanceof String) {
				sourceField = (String)fieldDef[i];
				targetField = (String)fieldDef[i];
			}
			if (fieldDef[i] instanceof String[]) {
				sourceField = ((String[])fieldDef[i])[0];
				targetField = ((String[])fieldDef[i])[1];
			}
			// The subclass hook takes priority; only when it returns null is the current form
			// value used.
			Value value = onGetMasterValue(detailName, sourceField, targetField);
			if (value!=null) values.add(targetField, value);
			else {
				MetadataItem mi = getItem(sourceField);
				// A source field missing from the form is skipped, so the map may hold fewer
				// entries than fieldDef.
				if (mi!=null) values.add(targetField, mi.getValue());
			}
		}
		return values;
	}


	// ******************************** MONITORING
	protected void monitPoWyborzeKontrahenta(int linkType, DataSet ds) {
		// Warnings from both checks are appended to msg, and the dialog is shown only if at least
		// one added text.
		String msg = "";
		// The information text is used only when both keys are present; an informacjaopcje value
		// of -1 falls back to the C_KNF_MONIT_INFO_KONTRAHENT parameter, and the bit for linkType
		// decides whether this kind of record shows it.
		if (ds.exists("key", "informacja","informacjaopcje")) {
			String informacja = ds.getValueString("key", "informacja","value", "");
			if (!Utils.isEmpty(informacja)) {
				int mask = ds.getValueInteger("key", "informacjaopcje","value", -1);
				if (mask==-1) mask = ParamsCache.getValue("C_KNF_MONIT_INFO_KONTRAHENT").asInteger();
				if (Utils.getBit(mask, Const.TableId.getBit(linkType))) {
					msg += informacja+"\n\n";
				}
			}
		}
		if (hasRight(Const.Rights.UPR_KONTRAHENCI_MONIT_FAKTURY_ZALEGLOSCI)) {
			// All six keys must exist in ds, which is why dodajPolaDoMonitu requests exactly these
			// fields.
			if (ds.exists("key", "limitopcje","limitplatnosci","limitzwloka","limitwartosc","spz_przeterminowane_brutto","spz_przeterminowane_dni")) {
				double odsetki = ds.getValueDouble("key", "spz_przeterminowane_brutto", "value",0);
				if (odsetki>0) {
					int opcje = ds.getValueInteger("key", "limitopcje", "value", -1);
					// Same -1 fallback scheme as the information mask, here for the
					// overdue-payment options.
					if (opcje==-1) opcje = ParamsCache.getValue("C_KNF_MONIT_PRZETERMINOWANE_PLATNOSCI").asInteger();
					if (Utils.getBit(opcje, Const.TableId.getBit(linkType))) {
						double limitbrutto = ds.getValueDouble("key", "limitwartosc", "value", 0);
						double limit = ds.getValueDouble("key", "limitplatnosci", "value", 0);
						int dni = ds.getValueInteger("key", "spz_przeterminowane_dni", "value",0);
						// A stored -1 in limitplatnosci or limitzwloka means the global default
						// parameter is used instead.
						if (limit==-1) limit = ParamsCache.getValue("C_KNF_MONIT_DOMYSLNA_KWOTA_ZWLOKI").asDouble();
						int dnizwloki = ds.getValueInteger("key", "limitzwloka","value",0);
						if (dnizwloki==-1) dnizwloki = ParamsCache.getValue("C_KNF_MONIT_DOMYSLNA_ZWLOKA").asInteger();
						// With the credit-limit option on, the limit is subtracted first: overdue
						// 1500 and credit limit 1000 leave 500, which warns if above limit or if
						// dni exceeds dnizwloki, and the total line adds the 1000 back to print
						// 1500.
						if (ParamsCache.getValue("C_KNF_MONIT_UWZGLEDNIJ_LIMITKREDYTU_W_ZWLOCE").asBoolean() && limitbrutto>0) {
							// pomniejsz kwote zaleglosci o wysokosc limitu kredytu
							odsetki = odsetki-limitbrutto;
							if (odsetki>0 && (odsetki>limit || dni>dnizwloki)) {
								msg += "Wybrany kontrahent posiada zaległości w płatnościach za faktury !\n";
								msg += "Całkowita kwota zaległości: "+Utils.formatCurrency(odsetki+limitbrutto,"#,###,##0.00 zł")+"\n";
								msg += "Limit kredytu: "+Utils.formatCurrency(limitbrutto,"#,###,##0.00 zł")+"\n";
								msg += "Kwota zaległości: "+Utils.formatCurrency(odsetki,"#,###,##0.00 zł");
								msg += " (max "+Utils.inflect(dni,"dzień", "dni", "dni")+" po terminie)";
							}
						} else {
							// Without a usable credit limit the raw overdue amount is compared, so
							// either a high amount or a long delay alone triggers the warning.
							if (odsetki>limit || dni>dnizwloki) {
								msg += "Wybrany kontrahent posiada zaległości w płatnościach za faktury !\n";
								msg += "Kwota zaległości: "+Utils.formatCurrency(odsetki,"#,###,##0.00 zł");
								msg += " (max "+Utils.inflect(dni,"dzień", "dni", "dni")+" po terminie)";
							}
						}
					}
				}
			}
		}
		if (!Utils.isEmpty(msg)) {
			// Trimmed so the blank lines appended after the information text do not end the
			// dialog.
			executeDialog(2, getDialogAlertArgs(msg.trim()));
		}
	}

	// ******************************** ON RESUME
	@Override
	protected void onPause() {
		// finish active inline edit
		DBEditTextDialog.finishActiveInlineEdit();
		// The active inline edit is finished before super.onPause runs, so an edit in progress is
		// closed while the activity is still active.
		super.onPause();
	}

	/**
	 * Actions when item form is visible on device screen
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Only in mode 0; the AFTERSETVALUE_IDKONTRAHENTA flag in activityVars is set when there
		// is no contractor field or it is empty, and while it stays unset a filled idkontrahenta
		// makes onAfterSetValue run again on resume.
		if (getMode()==Const.ActivityItemModes.ADD) {
			if (fieldExists("idkontrahenta")) {
				MetadataItem item = getItem("idkontrahenta");
				if (item!=null && !item.isEmpty()) {
					if (!activityVars().getBoolean("AFTERSETVALUE_IDKONTRAHENTA")) {
						// dodatkowe zmiany na formatce
						onAfterSetValue(item);
					}
				} else {
					activityVars().putBoolean("AFTERSETVALUE_IDKONTRAHENTA", true);
				}
			} else {
				activityVars().putBoolean("AFTERSETVALUE_IDKONTRAHENTA", true);
			}
		}
	}

	protected void pobierzDaneDoMonitu(int idkontrahenta) {
		if (idkontrahenta>0) {
			// Non-positive ids send nothing; task id 40 lets the response be told apart from other
			// requests.
			RequestGetFields rq = new RequestGetFields(Const.TableId.T_KONTRAHENT, idkontrahenta);
			rq.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA_DO_MONITU);
			rq.setCancellable(true);
			dodajPolaDoMonitu(rq);
			executeRequest(rq);
		}
	}

	/**
	 * Lists exactly the keys monitPoWyborzeKontrahenta checks with ds.exists; dropping one makes
	 * its whole section skipped. Subclasses can override it to ask for more fields.
	 */
	protected void dodajPolaDoMonitu(RequestGetFields rq) {
		rq.add("limitwartosc");
		rq.add("limitplatnosci");
		rq.add("limitzwloka");
		rq.add("limitopcje");
		rq.add("spz_przeterminowane_brutto");
		rq.add("spz_przeterminowane_dni");
		rq.add("informacja");
		rq.add("informacjaopcje");
	}


	protected void setModifiedDetail(String detailName) {
		// Only a detail that is also a form field is marked modified and declined; the list
		// refresh below runs for any detail that has a DataSet.
		if (fieldExists(detailName)) {
			itemController.getMetadataItems().setModified(detailName);
			itemController.declineField(detailName);
		}
		DetailItem detailItem = getDetailItem(detailName);
		if (detailItem!=null && detailItem.getDataSet()!=null) {
			// Groups are recalculated before the list and footer refresh so both show the new
			// totals.
			detailItem.getDataSet().calculateGroups();
			detailNotifyDataSetChanged(detailName);
			detailUpdateFooter(detailName);
		}
	}

	/**
	 * Works only when the activity implements KorespondencjaProjektu. It is two-step and
	 * asynchronous: it fetches the stage's idinwestycja, then calls korespondencjaProjektu(int). A
	 * true result means the request was sent, not that the follow-up ran.
	 */
	private boolean korespondencjaProjektu() {
		boolean hasEtap = false;
		if (this instanceof KorespondencjaProjektu) {
			final KorespondencjaProjektu k = (KorespondencjaProjektu)this;
			final int idetapu = k.getIdEtapu();
			if (idetapu>0) {
				RequestGetFields rq = new RequestGetFields(Const.TableId.T_INWESTYCJAETAP, idetapu);
				rq.add("idinwestycja");
				rq.setCancellable(true);
				rq.setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							ResponseGetFields rp = (ResponseGetFields)response;
							// setCurrent selects the stage's record in the response before its
							// value is read.
							rp.setCurrent(Const.TableId.T_INWESTYCJAETAP, idetapu);
							int idprojektu = rp.getValueInteger("idinwestycja",-1);
							// A missing or non-positive project id is ignored without a message.
							if (idprojektu>0) {
								korespondencjaProjektu(idprojektu);
							}
						} else processResponseError(response);
					}
				});
				executeRequest(rq);
				hasEtap = true;
			} else getApp().toastShort("Nie wybrano etapu projektu");
		}
		return hasEtap;
	}

	/**
	 * Synchronous counterpart: with a positive contractor id it calls
	 * korespondencjaKontrahenta(int) at once and returns true; otherwise it shows a toast and
	 * returns false.
	 */
	private boolean korespondencjaKontrahenta() {
		boolean hasContractor = false;
		if (this instanceof KorespondencjaKontrahenta) {
			KorespondencjaKontrahenta k = (KorespondencjaKontrahenta)this;
			int idkontrahenta = k.getIdKontrahenta();
			if (idkontrahenta>0) {
				korespondencjaKontrahenta(idkontrahenta);
				hasContractor = true;
			} else getApp().toastShort("Nie wybrano kontrahenta");
		}
		return hasContractor;
	}

	protected void autocomplete() {

		// Call-log filling only happens in mode 0, while location filling depends only on
		// isLocationActivity.
		if (getMode()==Const.ActivityItemModes.ADD) {
			if (fieldExists("calllog")) fillCallLog();
		}
		if (isLocationActivity()) {
			if (fieldExists("lat") && fieldExists("lng")) fillLocation();
		}
	}

	private void fillLocation() {
		// Without any fix yet, neither coordinate is written.
		if (itemController.getCurrentBestLocation()==null) return;
		MetadataItem item = getItem("lat");
		// Only an item of type 4 receives the coordinate; a field of another type keeps its value.
		if (item!=null && item.getType()==Const.ValueTypes.DOUBLE) {
			setValueDouble("lat", itemController.getCurrentBestLocation().getLatitude());
			refreshControl("lat");
		}
		item = getItem("lng");
		if (item!=null && item.getType()==Const.ValueTypes.DOUBLE)
			setValueDouble("lng", itemController.getCurrentBestLocation().getLongitude());
	}

	@SuppressLint("InlinedApi")
	private void fillCallLog() {
		// The body runs only when checkPermission returns true; the Runnable that calls
		// fillCallLog again is handed to checkPermission for a later retry.
		if (checkPermission(Manifest.permission.READ_CALL_LOG, "Historia połączeń jest potrzebna do wypełnienia formatki.", new Runnable() {
			@Override
			public void run() {
				fillCallLog();
			}
		})) {
			// date range
			long calllog_from = Utils.currentDate();
			if (fieldExists("calllog_from") && !this.isEmpty("calllog_from")) 
				calllog_from = getValueLong("calllog_from");
			calllog_from = Utils.getDate(calllog_from);
			// One day (86,400,000 ms) is added to the upper bound because the selection uses a
			// strict less-than.
			long calllog_to = Utils.currentDate() + 86400000L;
			if (fieldExists("calllog_to") && !this.isEmpty("calllog_to")) 
				calllog_to = getValueLong("calllog_to") + 86400000L;
			calllog_to = Utils.getDate(calllog_to);

			// The two placeholders are bound in order to calllog_from and calllog_to.
			String selection = android.provider.CallLog.Calls.DATE + " > ? AND " + android.provider.CallLog.Calls.DATE + " < ? ";
			// call types: incoming, outgoing, missed
			boolean calllog_type_incoming = true;
			if (fieldExists("calllog_incoming")) calllog_type_incoming = getValueBoolean("calllog_incoming");
			boolean calllog_type_outgoing = true;
			if (fieldExists("calllog_outgoing")) calllog_type_outgoing = getValueBoolean("calllog_outgoing");
			boolean calllog_type_missing = true;
			if (fieldExists("calllog_missing")) calllog_type_missing = getValueBoolean("calllog_missing");
			// With all three options off no type filter is added, so every call type matches; with
			// incoming and missed only, the clause is IN (1,3,100).
			if (calllog_type_incoming || calllog_type_missing || calllog_type_outgoing) {
				selection += " AND " + CallLog.Calls.TYPE + " IN (" +
						(calllog_type_incoming ? "1," : "") +
						(calllog_type_outgoing ? "2," : "") +
						(calllog_type_missing ? "3," : "") +
						"100"+ // closes the list after the trailing comma
						") ";
			}
			ArrayList<String> columnsList = new ArrayList<String>();
			columnsList.add(CallLog.Calls.DATE);
			columnsList.add(CallLog.Calls.DURATION);
			columnsList.add(CallLog.Calls.TYPE);
			columnsList.add(CallLog.Calls.NUMBER);
			columnsList.add(CallLog.Calls.CACHED_NAME);
			columnsList.add(CallLog. Calls._ID);
			columnsList.add(CallLog. Calls.COUNTRY_ISO);
			columnsList.add(CallLog.Calls.CACHED_NORMALIZED_NUMBER);
			columnsList.add(CallLog. Calls.PHONE_ACCOUNT_ID);
			String[] columnsArray = columnsList.toArray(new String[columnsList.size()]);
			// Rows come newest first, so the text written to calllog starts with the latest call.
			Cursor c  = getContentResolver().query(
					android.provider.CallLog.Calls.CONTENT_URI, columnsArray, selection , 
					new String[]{String.valueOf(calllog_from), String.valueOf(calllog_to)}, android.provider.CallLog.Calls.DATE+ " desc");
			StringBuilder sb = new StringBuilder();
			int     number = c.getColumnIndex( android.provider.CallLog.Calls.NUMBER );
			int     type = c.getColumnIndex( android.provider.CallLog.Calls.TYPE );
			int     date = c.getColumnIndex( android.provider.CallLog.Calls.DATE);
			int     duration = c.getColumnIndex( android.provider.CallLog.Calls.DURATION);
			int     caller_info = c.getColumnIndex( android.provider.CallLog.Calls.CACHED_NAME );
			int     countryISO= c.getColumnIndex( android.provider.CallLog.Calls.COUNTRY_ISO );
			int     normalized_number= c.getColumnIndex( android.provider.CallLog.Calls.CACHED_NORMALIZED_NUMBER );
			int     phone_account_id = c.getColumnIndex( CallLog.Calls.PHONE_ACCOUNT_ID);
			while (c.moveToNext()) {
				String phNumber = c.getString(number);
				String callerInfo = c.getString(caller_info);
				// Type, date and duration are read as strings and parsed.
				int typeVal =  Integer.parseInt(c.getString(type));
				String typeName = null;
				Date callDayTime = new Date(Long.valueOf(c.getString(date)));
				int durationVal = Integer.valueOf(c.getString(duration));
				switch (typeVal) {
				case CallLog.Calls.INCOMING_TYPE:
					typeName = "I";
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					typeName = "O";
					break;
				case CallLog.Calls.MISSED_TYPE:
					typeName = "M";
					break;
				}
				String countryISOval = "";
				String normalized_numberval = "";
				String phone_account_idval = "";
				// getColumnIndex gives -1 for a column the provider lacks, and these three
				// optional fields then stay empty.
				if (countryISO>=0) countryISOval = c.getString(countryISO);
				if (normalized_number>=0) normalized_numberval = c.getString(normalized_number);
				if (phone_account_id>=0) phone_account_idval = c.getString(phone_account_id);
				// One line per call with eight semicolon-separated fields; semicolons in the
				// cached name become commas so the field count stays fixed.
				sb	.append(phNumber).append(";")
				.append(typeName).append(";")
				.append(Utils.formatDateTime(callDayTime,"yyyy.MM.dd HH:mm")).append(";")
				.append(durationVal).append(";")
				.append(Utils.ifNull(callerInfo, "").replace(";", ",")).append(";")
				.append(countryISOval).append(";")
				.append(normalized_numberval).append(";")
				.append(phone_account_idval).append("\n");
			}
			c.close();
			// The whole field is replaced; with no matching calls it becomes an empty string.
			setValueString("calllog", sb.toString());
		}
	}

	/**
	 * Example: a fix 3 minutes newer always wins; one 3 minutes older always loses; a fix 1 minute
	 * newer with accuracy 50 m against 30 m (delta 20) wins only if isSameProvider is true, and
	 * with delta above 200 it loses.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null)  return true; // brak poprzedniej lokalizacji
		// sprawdzamy czas pomiaru
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 120000L;
		boolean isSignificantlyOlder = timeDelta < -120000L;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) return true; // jezeli poprzednia lokalizacja jest starsza o ponad 2 minuty to nowa jest lepsza
		else if (isSignificantlyOlder) return false;  // jezeli nowa lokalizacja jest starsza o ponad 2 minuty to poprzednia jest lepsza
		// sprawdzamy dokladnosc
		int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		// sprawdzamy czy dostawca taki sam
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		// dokladniejsza to nowa
		if (isMoreAccurate) return true;
		// nowsza i nie mniej dokladna to nowa
		else if (isNewer && !isLessAccurate) return true;
		// jezeli gorsza ale rozsadna to nadal nowa
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
		// w innym wypadku to stara jest lepsza od nowej
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The stored fix is replaced only when isBetterLocation prefers the new one.
		if (isBetterLocation(location, itemController.getCurrentBestLocation())) {
			itemController.setCurrentBestLocation(location);
		}
	}

	@Override
	public void onLinkClicked(String value, TextViewClickMovement.LinkType linkType) {
		// Email and map links both go to Utils.execute; a phone number is passed as the fourth
		// argument of zadzwon with the other three empty.
		switch (linkType) {
		case PHONE:
			zadzwon("", "", "", value);
			break;
		case WEBSITE:
			Utils.openBrowser(this, value);
			break;
		case EMAIL:
			Utils.execute(this, value);
			break;
		case GONET_URL:
		case COMMAND:
			GoNetURL.Parse(this, value);
			break;
		case GOOGLE_MAP:
			Utils.execute(this, value);
			break;
		}
	}


	/*
	 * ActivityItem shows an item's fields in a ViewPager, with one page per visible category, using
	 * itemController for the mode, the categories, the field metadata and the registered controls.
	 * PageAdapter builds each page the first time it is requested and caches it in pages, so later
	 * requests reuse the same view tree. Consecutive items that share a nonzero group index go into
	 * one FlowLayout, and all other items go straight into the page column. Each field becomes a
	 * vertical container holding a caption or icon row and the control produced by onGetDBControl.
	 * After layout, hideEmptyFields may hide empty preview-style fields and add a toggle button. pages
	 * must exist before the adapter is asked for its count.
	 */

    /**
     * Builds one page of item fields per visible category.
     * Pager adapter with a fixed page count given at construction; pages are matched by identity,
     * so the object kept for a page must be its View.
     */
    private class PageAdapter extends PagerAdapter {
        /**
         * Used as the Context for every view the adapter creates.
         */
        private Context context;
        private int count;
        public PageAdapter(Context context, int count) {
            this.context = context;
            this.count = count;
        }

        @Override
        public int getCount() {
            // The cache array fixes the page count, so it must be sized to the number of visible
            // categories.
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // Each page view also serves as the key object that instantiateItem returns.
            return v == o;
        }

        @Override
        @SuppressLint("RtlHardcoded")
        public Object instantiateItem(View container, int position) {
            View page;
            // Builds the page only on its first request; every later request returns the cached
            // view.
            if (pages[position] == null) {
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // In the modern look, mode 2 keeps the form_side_padding dimension with no top
                // padding; other modes use 16dp sides and a 12dp top. At density 2.0 that gives
                // 32px sides and a 24px top.
                if (!IcoHelper.isClassic()) {
                    int side = getResources().getDimensionPixelSize(R.dimen.form_side_padding);
                    int top = 0;
                    if (itemController.getMode() != Const.ActivityItemModes.VIEW) {
                        float density = getResources().getDisplayMetrics().density;
                        side = Math.round(16 * density);
                        top = Math.round(12 * density);
                    }
                    ll.setPadding(side, top, side, 0);
                }

                // Positions count only visible categories, so the position is mapped to the real
                // category index that items are compared against below.
                int realPosition = itemController.getCategories().visibleIndexToCategoryIndex(position);
                // A category with a memo element gets the bare column as its page, with no
                // ScrollView; page stays null to signal that at the end.
                if (itemController.getMetadataItems().hasMemoElement(realPosition)) {
                    page = null;
                } else {
                    ScrollView scroll = new ScrollView(context);
                    page = scroll;
                    // The bottom padding is the FAB size plus two FAB margins.
                    scroll.addView(ll);
                    // room below the last field for the floating action button
                    ll.setPadding(
                            ll.getPaddingLeft(),
                            ll.getPaddingTop(),
                            ll.getPaddingRight(),
                            getResources().getDimensionPixelSize(R.dimen.fab_size) + getResources().getDimensionPixelSize(R.dimen.fab_margin) * 2);
                }

                // fl is the flow group currently open. Group index 0 means no group, so the first
                // item with group 0 goes straight into ll.
                FlowLayout fl = null;
                int currentGroupIndex = 0;

                int activity_item_element_padding = getResources().getDimensionPixelSize(R.dimen.activity_item_element_padding);
                final boolean modern = !IcoHelper.isClassic();
                final boolean viewMode = itemController.getMode() == Const.ActivityItemModes.VIEW;
                // Preview-like text fields; the empty ones get hidden after layout.
                final ArrayList<View> emptyFields = new ArrayList<>();
                // Parallel to emptyFields: the entry at index i is the control of the field at
                // index i.
                final ArrayList<DBEditText> emptyControls = new ArrayList<>();

                // Every metadata item is scanned for each page, and only those of this category
                // that are visible are placed.
                for (final MetadataItem item : itemController.getMetadataItems().getItems()) {
                    if (item.getCategoryIndex() != realPosition || !item.getVisible()) continue;

                    // A change of group index closes the open FlowLayout into ll. Example: indexes
                    // 0,1,1,2,0 put the first item in ll, the next two in one flow, the fourth in
                    // a second flow and the last in ll again.
                    if (currentGroupIndex != item.getGroupIndex()) {
                        if (fl != null) {
                            ll.addView(fl);
                            fl = null;
                        }
                        if (item.getGroupIndex() != 0) {
                            fl = new FlowLayout(context);
                            fl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            if (modern && viewMode) {
                                fl.setBackgroundResource(R.drawable.formatka_pole_tlo);
                            }
                        }
                    }
                    // Updated for every placed item, so the next item's comparison is made against
                    // the group it follows.
                    currentGroupIndex = item.getGroupIndex();

                    // Preview-like fields are laid out for reading: in mode 2, or for read-only
                    // items when hideEmptyReadOnly() is true.
                    final boolean previewLike = viewMode || (hideEmptyReadOnly() && item.getReadOnly());
                    // A boxed field needs the modern look and must not be preview-like unless
                    // boxedInPreview allows it. It must also not be type 0 or subtype 15, and must
                    // keep its caption unless boxedInPreview.
                    boolean boxed = modern && (!previewLike || boxedInPreview(item))
                            && !item.isType(Const.ValueTypes.UNKNOWN) && item.getSubType() != Const.SubTypes.DETAIL
                            && (!hideCaption(item) || boxedInPreview(item));
                    // 8dp converted to pixels; at density 3.0 this is 24px, which is used for box
                    // padding and margins.
                    int dp8 = Math.round(8 * getResources().getDisplayMetrics().density);
                    LinearLayout vl = new LinearLayout(context);
                    vl.setOrientation(LinearLayout.VERTICAL);
                    if (fl != null) {
                        FlowLayout.LayoutParams params;
                        // Inside a flow, boxed fields get dp8 by dp8 params and other fields wrap
                        // content; both carry the stretch priority from getStretchPriority.
                        if (boxed) {
                            params = new FlowLayout.LayoutParams(dp8, dp8);
                        } else {
                            params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        params.stretchPriority = getStretchPriority(item);
                        vl.setLayoutParams(params);
                    } else {
                        // Types 10 and 13 and subtypes 14, 13 and 15 get zero height with weight
                        // 1, so in the vertical column they share the height left over by the
                        // other fields.
                        if (item.isType(Const.ValueTypes.MEMO, Const.ValueTypes.WIDEMEMO) || item.isSubType(Const.SubTypes.BLOB_FOTO, Const.SubTypes.BLOB_SIGNATURE, Const.SubTypes.DETAIL)) {
                            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                            vlp.bottomMargin = boxed ? dp8 : 0;
                            vl.setLayoutParams(vlp);
                        } else {
                            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            vlp.bottomMargin = boxed ? dp8 : 0;
                            vl.setLayoutParams(vlp);
                        }
                    }
                    // When the caption is hidden and the field is not boxed, the page column's
                    // side and top padding are cleared too, keeping only the bottom padding. This
                    // affects the whole page, not just this field.
                    if (boxed) {
                        vl.setPadding(dp8, dp8, dp8, dp8);
                    } else if (hideCaption(item)) {
                        vl.setPadding(0, 0, 0, 0);
                        ll.setPadding(0, 0, 0, ll.getPaddingBottom());
                    } else {
                        vl.setPadding(activity_item_element_padding, activity_item_element_padding, activity_item_element_padding, activity_item_element_padding);
                    }
                    // In view mode, fields outside a flow get the field background themselves,
                    // because flows in view mode already got it when they were created.
                    if (modern && viewMode && fl == null && !item.isType(Const.ValueTypes.UNKNOWN)
                            && !item.isType(Const.ValueTypes.MEMO, Const.ValueTypes.WIDEMEMO) && item.getSubType() != Const.SubTypes.DETAIL) {
                        vl.setBackgroundResource(R.drawable.formatka_pole_tlo);
                    }
                    if (boxed && hideCaption(item)) {
                        // Without a caption row the frame is drawn by the field background itself.
                        vl.setBackground(PoleFormatki.createBackground(
                                getColor(R.color.gp_card), getColor(R.color.pole_linia),
                                Math.max(1, dp8 / 8), dp8, 0));
                    }

                    // Modern layout: icon, caption and optional hint in one row above the control.
                    TextView fieldCaption = null;
                    ImageView fieldIcon = null;
                    ImageView fieldHint = null;
                    // The modern caption row holds the field icon, the caption and an optional
                    // hint icon. It is not built for subtype 15, type 0 or fields whose caption is
                    // hidden.
                    final boolean fieldRow = modern && item.getSubType() != Const.SubTypes.DETAIL && !item.isType(Const.ValueTypes.UNKNOWN) && !hideCaption(item);
                    if (fieldRow) {
                        PoleFormatki.WierszOpisu row = new PoleFormatki.WierszOpisu(context);
                        // The icon comes from getFieldIco with the onGetIco result. If that icon
                        // has no vector resource, the vector of icon 130 is used.
                        int icoRes = IcoHelper.getVectorResId(IcoHelper.getFieldIco(item, onGetIco(item, IcoHelper.getIco(item))));
                        if (icoRes == 0) icoRes = IcoHelper.getVectorResId(130);
                        fieldIcon = PoleFormatki.createIcon(context, icoRes, false);
                        row.addView(fieldIcon);
                        View cv = onGetCaption(item, context);
                        cv.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        clp.gravity = Gravity.CENTER_VERTICAL;
                        cv.setLayoutParams(clp);
                        if (cv instanceof TextView) {
                            fieldCaption = (TextView) cv;
                            fieldCaption.setSingleLine(false); // caption wraps instead of being ellipsized
                            fieldCaption.setEllipsize(null);
                        }
                        row.addView(cv);
                        // Tapping the hint icon shows the hint as a long toast. enlargeTouch is
                        // given the row and the icon.
                        if (!Utils.isEmpty(item.getHint())) {
                            final String hint = item.getHint();
                            int hintRes = IcoHelper.getVectorResId(71);
                            fieldHint = PoleFormatki.createIcon(context, hintRes != 0 ? hintRes : IcoHelper.getIcoResId(71), true);
                            fieldHint.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getApp().toastLong(hint);
                                }
                            });
                            row.addView(fieldHint);
                            PoleFormatki.enlargeTouch(row, fieldHint);
                        }
                        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        row.setMinimumHeight(Math.round(20 * getResources().getDisplayMetrics().density));
                        vl.addView(row);
                    } else if (item.getSubType() != Const.SubTypes.DETAIL && !hideCaption(item)) {
                        int ico = !modern && !item.isType(Const.ValueTypes.BOOLEAN) ? onGetIco(item, IcoHelper.getIco(item)) : -1;
                        // The plain caption is used when there is no icon, no hint in the modern
                        // look, and the item is editable or in mode 2. In the classic look a hint
                        // alone does not force the row, while a read-only item outside mode 2
                        // does.
                        if (ico < 0 && (!modern || Utils.isEmpty(item.getHint()))
                                && (!item.getReadOnly() || itemController.getMode() == Const.ActivityItemModes.VIEW)) {
                            vl.addView(onGetCaption(item, context));
                        } else {
                            LinearLayout hl = new LinearLayout(context);
                            hl.setOrientation(LinearLayout.HORIZONTAL);
                            hl.setGravity(Gravity.CENTER_VERTICAL);
                            if (ico >= 0) {
                                ImageView iv = new ImageView(context);
                                iv.setImageResource(IcoHelper.getIcoResId(ico));
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.icon_small), context.getResources().getDimensionPixelSize(R.dimen.icon_small));
                                lp.setMargins(0, 0, 4, 0);
                                iv.setLayoutParams(lp);
                                hl.addView(iv);
                            }
                            View v = onGetCaption(item, context);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // LayoutParams for text label
                            lp.gravity = Gravity.CENTER_VERTICAL;
                            v.setLayoutParams(lp);
                            // In the modern look, the caption's top padding moves to the row so
                            // the caption and its icons stay aligned inside it.
                            if (modern) {
                                hl.setPadding(0, v.getPaddingTop(), 0, 0);
                                v.setPadding(0, 0, 0, 0);
                            }
                            hl.addView(v);
                            if (!Utils.isEmpty(item.getHint())) {
                                final String hint = item.getHint();
                                ImageView ivH = new ImageView(context);
                                ivH.setImageResource(IcoHelper.getIcoResId(71));
                                LinearLayout.LayoutParams lpH = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.icon_small), context.getResources().getDimensionPixelSize(R.dimen.icon_small));
                                lpH.setMargins(4, 0, 0, 0);
                                ivH.setLayoutParams(lpH);
                                ivH.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        getApp().toastLong(hint);
                                    }
                                });
                                hl.addView(ivH);
                            }
                            // The classic lock icon appears only for read-only items outside mode
                            // 2, and only when getShowLockIco allows it for the key.
                            if (!modern && item.getReadOnly() && itemController.getMode() != Const.ActivityItemModes.VIEW && getShowLockIco(item.getKey())) {
                                ImageView iv = new ImageView(context);
                                iv.setImageResource(IcoHelper.getIcoResId(382));
                                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.icon_small), context.getResources().getDimensionPixelSize(R.dimen.icon_small));
                                lp1.setMargins(4, 0, 0, 0);
                                iv.setLayoutParams(lp1);
                                hl.addView(iv);
                            }
                            // Type 0 rows span the full width with a 20px top margin, given in raw
                            // pixels rather than dp.
                            if (item.isType(Const.ValueTypes.UNKNOWN)) {
                                LinearLayout.LayoutParams lpType = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpType.setMargins(0, 20, 0, 0);
                                hl.setLayoutParams(lpType);
                            }

                            vl.addView(hl);
                        }
                    }

                    // Editable type 2 items of subtype 20 or 19 get plus and minus buttons, except
                    // in mode 2.
                    if (!item.getReadOnly() && item.isType(Const.ValueTypes.INTEGER) && item.isSubType(Const.SubTypes.INT_SPINR, Const.SubTypes.INT_SPINL) && itemController.getMode() != Const.ActivityItemModes.VIEW) {
                        // numeric field with +/- buttons
                        LinearLayout sll = new LinearLayout(context);
                        sll.setOrientation(LinearLayout.HORIZONTAL);
                        if (item.getGroupIndex() != 0) {
                            sll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        } else {
                            sll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        View v = onGetDBControl(item, ActivityItem.this);
                        ImageButton bp = new ImageButton(context);
                        bp.setImageResource(IcoHelper.getCurrentResId(R.drawable.ico812));
                        // Each button carries the control in its tag. The click handler casts the
                        // tag to DBEditText, so onGetDBControl must return one for these items.
                        bp.setTag(v);
                        bp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                DBEditText e = (DBEditText) arg0.getTag();
                                // The current value is read from the control's DBParent by key,
                                // changed by one, and written back through doSetValue.
                                Value v = e.getDBParent().getValue(e.getKey());
                                try {
                                    v.setValue(v.asInteger() + 1, 2);
                                } catch (JSONException ex) {
                                }
                                e.getDBParent().doSetValue(e, v);
                            }
                        });
                        ImageButton bm = new ImageButton(context);
                        bm.setImageResource(IcoHelper.getCurrentResId(R.drawable.ico021));
                        bm.setTag(v);
                        bm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                DBEditText e = (DBEditText) arg0.getTag();
                                Value v = e.getDBParent().getValue(e.getKey());
                                try {
                                    v.setValue(v.asInteger() - 1, 2);
                                } catch (JSONException ex) {
                                }
                                e.getDBParent().doSetValue(e, v);
                            }
                        });
                        // Subtype 19 puts plus, minus, then the control. Subtype 20 puts the
                        // control first, stretched with weight 1 when ungrouped, followed by minus
                        // and plus.
                        if (item.isSubType(Const.SubTypes.INT_SPINL)) {
                            sll.addView(bp);
                            sll.addView(bm);
                            sll.addView(v);
                        } else {
                            if (item.getGroupIndex() != 0) {
                                sll.addView(v);
                            } else {
                                sll.addView(v, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                            }
                            sll.addView(bm);
                            sll.addView(bp);
                        }
                        vl.addView(sll);
                    } else {
                        final View v = onGetDBControl(item, ActivityItem.this);
                        vl.addView(v);
                        // Preview-like text controls drop their background and keep only vertical
                        // padding, with subtypes 7 and 8 excluded. In view mode they align
                        // top-left unless the stretch priority is 4.
                        if (modern && previewLike && v instanceof DBEditText && !item.isSubType(Const.SubTypes.INT_COLOR, Const.SubTypes.INT_COLOR_PICKER)) {
                            int pad = activity_item_element_padding;
                            v.setBackgroundDrawable(null);
                            v.setPadding(0, pad, 0, pad);
                            if (viewMode && getStretchPriority(item) != 4) {
                                ((DBEditText) v).setGravity(Gravity.TOP | Gravity.LEFT);
                            }
                        } else if (boxed && v instanceof DBEditText && !item.isSubType(Const.SubTypes.INT_COLOR, Const.SubTypes.INT_COLOR_PICKER)) {
                            // Frame and focus state are drawn by PoleFormatki, so the control drops its own background.
                            DBEditText e = (DBEditText) v;
                            // A boxed text control gets 2dp top padding, a 24dp minimum height and
                            // 16sp text.
                            float density = getResources().getDisplayMetrics().density;
                            e.setBackgroundDrawable(null);
                            e.setPadding(0, Math.round(2 * density), 0, 0);
                            e.setMinHeight(Math.round(24 * density));
                            e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            // Only fields outside a flow are stretched to full width; inside a
                            // flow the width stays as set.
                            if (fl == null && e.getLayoutParams() != null) {
                                e.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                            // Read-only boxed controls use the secondary text colour and, when
                            // allowed, a lock icon. The drawable is mutated before tinting so the
                            // tint does not change other users of the same resource.
                            if (item.getReadOnly()) {
                                e.setTextColor(getColor(R.color.gp_text2));
                                int lockRes = IcoHelper.getVectorResId(382);
                                if (getShowLockIco(item.getKey()) && lockRes != 0) {
                                    Drawable lock = getDrawable(lockRes).mutate();
                                    lock.setTint(getColor(R.color.gp_text3));
                                    e.setLockIcon(lock);
                                }
                            }
                        }

                        // Uses the same test as previewLike, limited to text controls that are not
                        // type 0, 10 or 13. Stepper fields never reach this branch, so they are
                        // never hidden.
                        if ((viewMode || (hideEmptyReadOnly() && item.getReadOnly())) && v instanceof DBEditText && !item.isType(Const.ValueTypes.UNKNOWN) && !item.isType(Const.ValueTypes.MEMO, Const.ValueTypes.WIDEMEMO)) {
                            emptyFields.add(vl);
                            emptyControls.add((DBEditText) v);
                        }
                    }
                    if (fieldRow) {
                        // Required marking is shown only outside preview-like layouts. The
                        // read-only flag applies only to boxed fields that are editable-style or
                        // not boxed in preview.
                        PoleFormatki pole = new PoleFormatki(vl, fieldCaption, fieldIcon, fieldHint, item.getRequired() && !previewLike, boxed && item.getReadOnly() && (!previewLike || !boxedInPreview(item)), boxed);
                        // The PoleFormatki is attached to the control registered under the item
                        // key. For editable boxed fields, focus changes are forwarded to
                        // pole.setFocused.
                        DBControl dbc = itemController.getDbControls().get(item.getKey());
                        if (dbc instanceof DBEditText) {
                            ((DBEditText) dbc).setPole(pole);
                            if (boxed && !item.getReadOnly()) {
                                dbc.getView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        pole.setFocused(hasFocus);
                                    }
                                });
                            }
                        }
                    }
                    // The field goes into the open flow group if there is one, otherwise directly
                    // into the page column.
                    if (fl != null) {
                        fl.addView(vl);
                    } else {
                        ll.addView(vl);
                    }

                    // Items that start out not showing are hidden through setControlShowing once
                    // their field is already in the page.
                    if (!item.getShowing()) {
                        setControlShowing(item.getKey(), item.getShowing());
                    }
                }

                // Closes the last open flow group, which the loop only adds when a later item
                // changes the group.
                if (fl != null) {
                    ll.addView(fl);
                }

                // Hiding empty fields is on unless the pref_look_hide_empty preference is false.
                if (!emptyFields.isEmpty() && getApp().getPref().getBoolean("pref_look_hide_empty", true)) {
                    hideEmptyFields(ll, emptyFields, emptyControls);
                }

                // Non-memo pages are the ScrollView; memo pages are the column itself. Either way
                // the page is added to the pager and cached.
                if (page != null) {
                    ((ViewPager) container).addView(page);
                    pages[position] = page;
                    return page;
                } else {
                    ((ViewPager) container).addView(ll);
                    pages[position] = ll;
                    return ll;
                }
            } else {
                // A cached page is returned without being added again, because destroyItem never
                // removes pages from the pager, and adding a view that already has a parent would
                // throw.
                page = pages[position];
            }
            return page;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        /** Whether the group has at least one child that is not GONE. */
        private boolean hasVisibleChild(ViewGroup group) {
            // Only GONE counts as hidden, so an INVISIBLE child still makes the group count as
            // visible.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() != View.GONE) return true;
            }
            return false;
        }

        /**
         * After layout hides the fields whose controls are empty, together with flow groups left
         * without visible children, and adds a button toggling them. A field shows again once its
         * control gets text.
         * @param fields field views that may be hidden
         * @param controls controls of those fields, in the same order
         */
        private void hideEmptyFields(final LinearLayout page, final ArrayList<View> fields, final ArrayList<DBEditText> controls) {
            // The work is posted to the page's message queue, so control text is read when the
            // runnable runs rather than while the page is being built.
            page.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<View> hidden = new ArrayList<>();
                    int hiddenCount = 0;
                    for (int i = 0; i < fields.size(); i++) {
                        View field = fields.get(i);
                        DBEditText control = controls.get(i);
                        // Fields that are already not VISIBLE, for example hidden by
                        // setControlShowing, and fields with text are left untouched.
                        if (field.getVisibility() != View.VISIBLE || control.getText().length() != 0) continue;
                        field.setVisibility(View.GONE);
                        hidden.add(field);
                        hiddenCount++;
                        View group = (View) field.getParent();
                        // When the hidden field was the last visible child of its flow group, the
                        // group is hidden as well and recorded, so the toggle can restore it.
                        if (group instanceof FlowLayout && group.getVisibility() == View.VISIBLE && !hasVisibleChild((FlowLayout) group)) {
                            group.setVisibility(View.GONE);
                            hidden.add(group);
                        }
                        final View f = field;
                        // Once the control gets text, the field and its parent are shown again.
                        // This listener stays attached and never hides the field again.
                        control.addTextChangedListener(new TextWatcher() {
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                            public void afterTextChanged(Editable s) {
                                if (s.length() > 0) {
                                    f.setVisibility(View.VISIBLE);
                                    ((View) f.getParent()).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    // Without any hidden field no toggle button is added.
                    if (hidden.isEmpty()) return;
                    TextView more = new TextView(page.getContext());
                    // The count covers hidden fields only, not groups. Three empty fields, two of
                    // which emptied a flow, give four entries in hidden but a label count of 3.
                    final String showText = "Pokaż puste pola (" + hiddenCount + ")";
                    more.setText(showText);
                    more.setTextColor(getColor(R.color.gp_accent));
                    more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    int pad = getResources().getDimensionPixelSize(R.dimen.list_item_padding);
                    more.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
                    more.setOnClickListener(new View.OnClickListener() {
                        // Each toggle button keeps its own state, starting as hidden.
                        private boolean shown = false;
                        @Override
                        public void onClick(View v) {
                            // Showing makes every recorded view visible. Hiding again re-hides
                            // empty flows, and re-hides fields whose child at index 1 is a
                            // TextView with no text, so fields filled in the meantime stay
                            // visible.
                            shown = !shown;
                            for (View field : hidden) {
                                if (shown) {
                                    field.setVisibility(View.VISIBLE);
                                } else if (field instanceof FlowLayout) {
                                    if (!hasVisibleChild((FlowLayout) field)) field.setVisibility(View.GONE);
                                } else if (field instanceof ViewGroup && ((ViewGroup) field).getChildCount() > 1
                                        && ((ViewGroup) field).getChildAt(1) instanceof TextView
                                        && ((TextView) ((ViewGroup) field).getChildAt(1)).getText().length() == 0) {
                                    // only fields that are still empty get hidden again
                                    field.setVisibility(View.GONE);
                                }
                            }
                            // Hiding needs a second pass for flows visited before the rest of
                            // their fields were hidden again in the first pass.
                            if (!shown) {
                                // second pass: groups whose children were all hidden above
                                for (View field : hidden) {
                                    if (field instanceof FlowLayout && !hasVisibleChild((FlowLayout) field)) {
                                        field.setVisibility(View.GONE);
                                    }
                                }
                            }
                            // The label switches between the hide text and the show text with the
                            // original count.
                            more.setText(shown ? "Ukryj puste pola" : showText);
                        }
                    });
                    // The button is appended at the end of the page column, below all fields and
                    // flow groups.
                    page.addView(more);
                }
            });
        }
    }

}
