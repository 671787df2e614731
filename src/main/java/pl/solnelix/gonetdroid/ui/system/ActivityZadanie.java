/*
 * Shows and edits one task record, with a context menu of task actions. getRequiredFields names
 * the fields to load, and onGetIco, onGetMetadataItems and onGetContextDetailActions set icons,
 * read-only flags, visibility and menu entries from the loaded values and the user's rights.
 * onExtrasClick routes menu ids to handlers. Many handlers first fetch linked counterparty,
 * contact, installation or project-stage records with RequestGetFields and carry on inside the
 * response callback, so their work finishes asynchronously. onBeforeSetValue and onAfterSetValue
 * keep dependent fields consistent as the user edits. Finishing a task is spread over
 * zakonczZadanie, onValidateLocal and onValidateLocalComplete, joined by the ZAKONCZZADANIE flag
 * that onOkClick clears.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Adres;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaKontrahenta;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaProjektu;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.widgets.WidgetPendingAction;
import pl.solnelix.gonetdroid.widgets.WidgetPrefs;

/**
 * Also serves as the correspondence context for counterparty and project: getIdKontrahenta and
 * getIdEtapu read IDKONTRAHENTA and IDETAPU from the loaded record.
 */
public class ActivityZadanie extends ActivityItem implements KorespondencjaKontrahenta, KorespondencjaProjektu {

	/**
	 * Field keys used with getItem, getValue* and setValue*. The public ones are also referenced
	 * from outside this class.
	 */
	public static final String CEDUJMULTI = "cedujmulti";
	public static final String PRZELOZMULTI = "przelozmulti";
	public static final String ZAKONCZZADANIEMULTI = "zakonczzadaniemulti";
	public static final String ROZPOCZNIJZADANIE = "rozpocznijzadanie";
	private static final String ZAKONCZZADANIE = "zakonczzadanie";
	private static final String ARC = "arc";
	private static final String UKONCZONO = "ukonczono";
	private static final String DOPISEK = "dopisek";
	private static final String FAKTTIMER = "fakttimer";
	public static final String UWAGI = "uwagi";
	private static final String DATANOWEZADCYKL = "datanowezadcykl";
	private static final String NUMERSTR = "numerstr";
	private static final String IDZLECENIOBIORCY = "idzleceniobiorcy";
	private static final String IDZLECENIODAWCY = "idzleceniodawcy";
	private static final String OPERATORZY = "operatorzy";
	private static final String CYKLICZNE = "cykliczne";
	private static final String TYPCYKLZADANIA = "typcyklzadania";
	private static final String COILEDNI = "coiledni";
	private static final String WARTOSC = "wartosc";
	public static final String INFO = "info";

	public static final String IDKONTRAHENTA = "idkontrahenta";
	public static final String IDETAPU = "idetapu";
	public static final String IDADRESATA = "idadresata";

	private static final String CZYRAPORTZAKONCZENIE = "czyraportzakonczenie";
	private static final String STATUS = "status";
	private static final String PRYWATNE = "prywatne";
	private static final String GRUPY = "grupy";
	private static final String DLAGRUPY = "dlagrupy";
	private static final String TERMINROZPOCZECIA = "terminrozpoczecia";
	private static final String TERMINZAKONCZENIA = "terminzakonczenia";
	public static final String IDINSTALACJI = "idinstalacji";
	public static final String IDURZADZENIA = "idurzadzenia";
	private static final String ROZLTIMER = "rozltimer";
	private static final String DATAPOWIADOMIENIA = "datapowiadomienia";
	public static final String IDKORESPONDENCJADZIENNIKROOT = "idkorespondencjadziennikroot";
	public static final String KONTRAHENTLUBODBIORCA = "kontrahentlubodbiorca";


	/**
	 * Ids of the task-specific context actions. Other entries use literal ids 102–132, so a new id
	 * must not reuse any of these, or onExtrasClick would route it to the wrong case.
	 */
	private static final int MENU_ROZPOCZNIJ = 302;
	private static final int MENU_ZAKONCZ = 303;
	private static final int MENU_ODLOZ_WZNOW = 304;
	private static final int MENU_PRZELOZ = 305;
	private static final int MENU_CEDUJ = 306;
	private static final int MENU_DODAJ_ZADANIATOWARY = 307;
	private static final int MENU_ZADANIATOWARY = 308;
	private static final int MENU_DODAJ_ZADANIAPRACE = 309;
	private static final int MENU_ZADANIAPRACE = 310;

	/**
	 * Makes the pending widget check run only once per activity instance.
	 */
	private boolean widgetActionChecked = false;

	/**
	 * A task action queued by the widget for this task runs the same handler as its menu item,
	 * where the form offers that item (else the task just opens); progress opens the editor of
	 * UKONCZONO as a tap on the field does.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !widgetActionChecked) {
			widgetActionChecked = true;
			// Looks up an action queued for this task, keyed by the task table and the record id
			// as a string.
			String action = WidgetPendingAction.take(Const.TableId.T_ZADANIA, String.valueOf(getRecordId()));
			// Maps the widget's action to a menu id, with -1 meaning no menu action; a progress
			// request also yields -1 and is handled by the second branch.
			int menu = WidgetPrefs.A_START.equals(action) ? MENU_ROZPOCZNIJ
					: WidgetPrefs.A_FINISH.equals(action) ? MENU_ZAKONCZ
					: WidgetPrefs.A_CEDE.equals(action) ? MENU_CEDUJ : -1;
			// findContextAction limits widget actions to what the menu built for the current state
			// offers. For example, a task whose UKONCZONO is already 40 gets no MENU_ROZPOCZNIJ,
			// so a queued start just leaves the task open.
			if (menu != -1 && findContextAction(menu) != null)
				onExtrasClick(menu, -1);
			else if (WidgetPrefs.A_PROGRESS.equals(action) && showControl(UKONCZONO))
				getControl(UKONCZONO).getView().performClick();
		}
	}


	@Override
	protected String[] getRequiredFields() {
		// Fields loaded with the record. A key used by getValue* or getItem elsewhere in this
		// class is read from the data loaded here.
		return new String[] {
				ROZPOCZNIJZADANIE,
				ZAKONCZZADANIE,
				ARC,
				UKONCZONO,
				STATUS,
				DOPISEK,
				FAKTTIMER,
				UWAGI,
				DATANOWEZADCYKL,
				NUMERSTR,
				IDZLECENIOBIORCY,
				IDZLECENIODAWCY,
				OPERATORZY,
				GRUPY,
				CYKLICZNE,
				TYPCYKLZADANIA,
				COILEDNI,
				WARTOSC,
				INFO,
				IDKONTRAHENTA,
				IDADRESATA,
				CZYRAPORTZAKONCZENIE,
				PRYWATNE,
				DLAGRUPY,
				TERMINROZPOCZECIA,
				TERMINZAKONCZENIA,
				DATAPOWIADOMIENIA,
				IDKORESPONDENCJADZIENNIKROOT,
				IDINSTALACJI,
				IDURZADZENIA
		};
	}

	@Override
	protected int onGetIco(MetadataItem i, int ico) {
		// Each line replaces ico only when its keys match. The keys don't overlap, so at most one
		// override applies, and any other field keeps the icon passed in.
		ico = i.getKey().equals(FAKTTIMER) || i.getKey().equals(ROZLTIMER) ? 840 : ico;
		ico = i.getKey().equals(STATUS) ? 54 : ico;
		ico = i.getKey().equals(IDZLECENIOBIORCY) || i.getKey().equals(IDZLECENIODAWCY) ? 666 : ico;
		ico = i.getKey().equals(OPERATORZY) || i.getKey().equals(GRUPY) ? 674 : ico;
		ico = i.getKey().equals(WARTOSC) ? 860 : ico;
		ico = i.getKey().equals(COILEDNI) || i.getKey().equals(TYPCYKLZADANIA) ? 627 : ico;
		return ico;
	}

	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();

		// Each entry's first argument is the id that onExtrasClick switches on. The meaning of the
		// trailing flags and the right constant comes from addContextAction.
		addContextAction(105, "Zadzwoń ...", "", 968, ContextAction.EXTRA, true, true, true);
		addContextAction(106, "Wyślij sms ...", "", 574, ContextAction.EXTRA, true, true, true);
		addContextAction(110, "Na mapie ...", "", 969, ContextAction.EXTRA, true, true, true);
		addContextAction(111, "Dojazd ...", "", 970, ContextAction.EXTRA, true, true, true);
		// E-mail is offered only when the session holds a user e-mail address.
		if (!Utils.isEmpty(getSession().getUserEmail()))
			addContextAction(107, "Wyślij e-mail ...", "", 977, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE);

		// Start is added here only while progress is 0. rozpocznijZadanie then marks the task as
		// started when it is saved.
		if (getValueInteger(UKONCZONO) == 0)
			addContextAction(MENU_ROZPOCZNIJ, "Rozpocznij zadanie ...", "", 54, ContextAction.EXTRA, false, false, true);

		// Finish is offered while STATUS is below 2, meaning not finished. The user needs either
		// of the two finishing rights.
		if (getValueInteger(STATUS) < 2 && (hasRight(Const.Rights.UPR_ZADANIA_ZAKANCZANIE) || hasRight(Const.Rights.UPR_ZADANIA_ZAKANCZANIE_WSZYSTKICH_ZADAN)))
			addContextAction(MENU_ZAKONCZ, "Zakończ zadanie ...", "", 12, ContextAction.EXTRA, false, true, false);
		// A finished task (STATUS 2) gets neither rescheduling nor handover. Handover to another
		// assignee also needs the task to have no operators and no groups, because ceduj changes
		// only IDZLECENIOBIORCY.
		if (getValueInteger(STATUS) != 2) {
			addContextAction(MENU_PRZELOZ, "Przełóż zadanie ...", "", 627, ContextAction.EXTRA, false, false, true);
			if (isEmpty(OPERATORZY) && isEmpty(GRUPY))
				addContextAction(MENU_CEDUJ, "Zmiana zleceniobiorcy ...", "", 674, ContextAction.EXTRA, false, false, true, Const.Rights.UPR_ZADANIA_CEDOWANIE_ZADANIA);
		}
		// Postpone or reactivate needs a started task. STATUS 0 (not started) and 2 (finished) are
		// excluded, which matches the refusals in odlozReaktywujZadanie.
		if (getValueInteger(STATUS) != 2 && getValueInteger(STATUS) != 0)
			addContextAction(MENU_ODLOZ_WZNOW, "Odłóż / reaktywuj", "Zmienia status zadania na odłożone / aktywne", 971, ContextAction.MORE, false, true, false);

		if (hasRight(Const.Rights.UPR_ZADANIA_USUWANIE_ZADAN) || hasRight(Const.Rights.UPR_ZADANIA_USUWANIE_WSZYSTKICH_ZADAN))
			addContextAction(102, "Usuń", "Usuń zadanie", 109, ContextAction.MORE, false, false, true);
		// ARC decides which one of the two archive entries appears; a task never shows both.
		if (!getValueBoolean(ARC))
			addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
		if (getValueBoolean(ARC))
			addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);

		addContextAction(112, "Korespondencja ...", "Wyświetl korespondencję związaną z tym zadaniem ...", 361, ContextAction.EXTRA, false, true, true);

		addContextAction(131, "Dodaj zamówienie ...", "", 425, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZAMOWIENIA_DODAWANIE, 14);
		addContextAction(132, "Zamówienia / oferty ...", "Wyświetl zamówienia / oferty związane z tą osobą ...", 424, ContextAction.MORE, false, true, true, Const.Rights.UPR_ZAMOWIENIA_REJESTR, 14);

		addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tym zadaniem ...", 543, ContextAction.EXTRA, false, true, true);
		addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tym zadaniem ...", 965, ContextAction.ADD, true, true, false);

		addContextAction(115, "Wiadomości i przypomnienia ...", "Wyświetl wiadomości i przypomnienia związane z tym zadaniem ...", 961, ContextAction.EXTRA, false, true, true);
		addContextAction(116, "Dodaj wiadomość ...", "Dodaj wiadomość związaną z tym zadaniem ...", 950, ContextAction.ADD, false, true, true);

		addContextAction(MENU_ZADANIATOWARY, "Towary ...", "", 66, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZADANIATOWARY_REJESTR);
		addContextAction(MENU_ZADANIAPRACE, "Prace ...", "", 151, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZADANIAPRACE_REJESTR_PRAC);
	}

	@Override
	protected void onGetMetadataItems() {
		// Outside view mode, value and timer fields are locked by cached configuration. For
		// example, C_KNF_ZADANIA_FAKTTIMER above 0 makes FAKTTIMER read-only. WARTOSC is also
		// locked when the user lacks the right to change it.
		if (getMode() != Const.ActivityItemModes.VIEW) {
			getItem(WARTOSC).setReadOnly(!hasRight(Const.Rights.UPR_ZADANIA_ZMIANA_WARTOSCI) || ParamsCache.getValue("C_KNF_ZADANIA_WARTOSC").asInteger() > 0);
			getItem(FAKTTIMER).setReadOnly(ParamsCache.getValue("C_KNF_ZADANIA_FAKTTIMER").asInteger() > 0);
			getItem(ROZLTIMER).setReadOnly(ParamsCache.getValue("C_KNF_ZADANIA_ROZLTIMER").asInteger() > 0);
		}

		if (getMode() == Const.ActivityItemModes.EDIT) {

			// When DOPISEK is shown, UWAGI can no longer be edited in place.
			if (getItem(DOPISEK).getVisible())
				getItem(UWAGI).setReadOnly(true);

			if (!hasRight(Const.Rights.UPR_SERWIS_ZMIANA_W_ZADANIU)) {
				getItem(IDINSTALACJI).setReadOnly(true);
				getItem(IDURZADZENIA).setReadOnly(true);
			}

			// Without the handover right, every way of assigning the task is locked: the single
			// assignee, operators and groups.
			if (!hasRight(Const.Rights.UPR_ZADANIA_CEDOWANIE_ZADANIA)) {
				getItem(IDZLECENIOBIORCY).setReadOnly(true);
				getItem(OPERATORZY).setReadOnly(true);
				getItem(GRUPY).setReadOnly(true);
			}

			getItem(PRYWATNE).setReadOnly(true);

			// For a finished task, disableControls gets the three keys IDKONTRAHENTA, IDADRESATA
			// and WARTOSC only when the user may correct finished tasks; otherwise it gets no
			// keys.
			if (getValueInteger(STATUS) == 2) {
				if (hasRight(Const.Rights.UPR_ZADANIA_POPRAWA_ZAKONCZONYCH))
					itemController.disableControls(false, IDKONTRAHENTA, IDADRESATA, WARTOSC);
				else
					itemController.disableControls(false);
			}

			// DLAGRUPY is never typed in edit mode; onAfterSetValue derives it from OPERATORZY and
			// GRUPY.
			getItem(DLAGRUPY).setReadOnly(true);
		}

		// Hides the cycle fields on load. onBeforeSetValue shows or hides them again whenever
		// CYKLICZNE changes.
		if (!getValueBoolean(CYKLICZNE)) {
			setControlShowing(TYPCYKLZADANIA, false);
			setControlShowing(COILEDNI, false);
		}

		// Private tasks hide every link to counterparty, contact, assignment and project, the same
		// set that onBeforeSetValue clears when PRYWATNE is switched on.
		if (getValueBoolean(PRYWATNE)) {
			setControlShowing(IDKONTRAHENTA, false);
			setControlShowing(IDADRESATA, false);
			setControlShowing(OPERATORZY, false);
			setControlShowing(GRUPY, false);
			setControlShowing(DLAGRUPY, false);
			setControlShowing(IDETAPU, false);
		}


	}

	@Override
	public boolean onExtrasClick(int menuId, int IdParentList) {
		// The base class gets the id first. An id it handles never reaches the switch below, so
		// ids shared with the base class must not be reused here.
		if (super.onExtrasClick(menuId, IdParentList))
			return true;

		switch (menuId) {
			case 131:
				// The new order is prefilled from the task's counterparty, contact, project stage,
				// installation and task number.
				dodajZamowienieZZadania(getValueInteger(IDKONTRAHENTA), getValueInteger(IDADRESATA), getValueInteger(IDETAPU), 
						getValueInteger(IDINSTALACJI), getValueString(NUMERSTR), 1);
				return true;
			case 132:
				// Lists linked to the task pass menuId along, and onGetListFilterValues receives
				// the target table so it can narrow the list to this task.
				startListActivity(Action.getEmpty(Const.TableId.T_ZAMHEAD, 3), 0, true, menuId);
				return true;
			case 105:
				zadzwon();
				return true;
			case 106:
				wyslijSms();
				return true;
			case 107:
				wyslijEmail();
				return true;
			case 108:
				dodajKorespondencje();
				return true;
			case 109:
				dodajZadanie(getValueString(INFO), getValueString(UWAGI), getValueInteger(IDKONTRAHENTA), getValueInteger(IDADRESATA), 0);
				return true;
			case 110:
			case 111:
				wybierzAdres(menuId);
				return true;
			case 112:		//korespondencja
				startListActivity(Action.getEmpty(Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 3), 0, true, menuId);
				return true;
			case 114:
				startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, menuId, Const.TableId.T_ZADANIA);
				return true;
			case 115:		// przypomnienia
				startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menuId);
				return true;
			case 116:
				// The message is addressed to the user in IDZLECENIODAWCY and linked to this task
				// by table and record id.
				dodajWiadomosc(getValueString(INFO), "", new Integer[] {getValueInteger(IDZLECENIODAWCY)},getTableId(), getRecordId(), 0);
				return true;
			case 117:
				// getNewRecordId receives a Runnable, and the attachment is added from inside it,
				// reading getRecordId() only when the Runnable runs.
				getNewRecordId(new Runnable() {
					@Override
					public void run() {
						dodajZalacznik(getTableId(), getRecordId(), 0);
					}
				});
				return true;
			case MENU_ODLOZ_WZNOW:
				odlozReaktywujZadanie();
				return true;
			case MENU_ROZPOCZNIJ:
				rozpocznijZadanie();
				return true;
			case MENU_ZAKONCZ:
				zakonczZadanie();
				return true;
			case MENU_PRZELOZ:
				przeloz();
				return true;
			case MENU_CEDUJ:
				ceduj();
				return true;
			
			case MENU_ZADANIATOWARY:
				startListActivity(Action.getEmpty(Const.TableId.T_ZADANIATOWARY, 3), 0, true, menuId);
				return true;
			case MENU_DODAJ_ZADANIATOWARY:
				dodajZadaniaTowary(getRecordId(), 0);
				return true;
			case MENU_ZADANIAPRACE:
				startListActivity(Action.getEmpty(Const.TableId.T_ZADANIAPRACE, 3), 0, true, menuId);
				return true;
			case MENU_DODAJ_ZADANIAPRACE:
				dodajZadaniaPrace(getRecordId(), 0);
				return true;
		}

		// Unknown ids return false so the caller can treat the click as not handled.
		return false;
	}

	/**
	 * dodajemy korespondencję z zadania, jeśli jest wybrany adresat to pobieramy jego adres e-mail;
	 * jeśli nie ma wybranego adresata lub nie ma on adresu e-mail, korespondencja jest dodawana bez adresu
	 */
	private void dodajKorespondencje() {
		if (getValueInteger(IDADRESATA) > 0) {
			// Only the contact's idadresuemail field is fetched.
			RequestGetFields r = new RequestGetFields(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
			r.setCancellable(true);
			r.add("idadresuemail");
			r.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseGetFields rp = (ResponseGetFields) response;
						// setCurrent selects which fetched record the following getValue* calls
						// read. It must name the same table and id as the request.
						rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
						// A missing value falls back to -1. Any value that is not positive leads
						// to the branch without an address.
						int idAdresuEmail = rp.getValueInteger("idadresuemail", -1);

						if (idAdresuEmail > 0) {
							dodajKorespondencje(-1, 0, "", getTrescKorespondencji(), getValueInteger(IDKONTRAHENTA), getValueInteger(IDADRESATA), idAdresuEmail,
									getRecordId(), -1, 0, -1, -1, -1, 0);
						} else
							dodajKorespondencje(-1, 0, "", getTrescKorespondencji(), getValueInteger(IDKONTRAHENTA), getValueInteger(IDADRESATA), -1,
									getRecordId(), -1, 0, -1, -1, -1, 0);
					} else
						processResponseError(response);
				}
			});
			executeRequest(r);
		} else
			dodajKorespondencje(-1, 0, "", getTrescKorespondencji(), getValueInteger(IDKONTRAHENTA), getValueInteger(IDADRESATA), -1, getRecordId(), -1, 0, -1, -1, -1, 0);
	}

	/**
	 * Gives the body text used for both new correspondence and new e-mail; at present that text is
	 * an empty string.
	 */
	private String getTrescKorespondencji() {
		return "";
	}

	// pobieramy adres e-mail powiązany z adresatem i wywołujemy formatkę maila
	// jeśli nie ma wybranego adresata lub adres e-mail nie jest wypełniony to wywołujemy formatkę maila bez odbiorcy
	private void wyslijEmail() {
		if (getValueInteger(IDADRESATA) > 0) {
			RequestGetFields r = new RequestGetFields(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
			r.setCancellable(true);
			r.add("idadresuemail");
			r.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseGetFields rp = (ResponseGetFields) response;
						rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
						int idAdresuEmail = rp.getValueInteger("idadresuemail", -1);
						if (idAdresuEmail > 0) {
							// The address id goes in as a one-element array; the other branches
							// pass null as the recipient list.
							wyslijEmail("", getTrescKorespondencji(), new int[] {idAdresuEmail}, null,
									-1, 0, -1, -1,getRecordId() , -1, null, 0);
						} else
							wyslijEmail("", getTrescKorespondencji(), null, null,
									-1, 0, -1, -1,getRecordId() , -1, null, 0);
					} else
						processResponseError(response);
				}
			});
			executeRequest(r);
		} else
			wyslijEmail("", getTrescKorespondencji(), null, null,
					-1, 0, -1, -1, getRecordId(), -1, null, 0);
	}

	@Override
	protected FilterValues onGetListFilterValues(int id_table, int mode, String key, FilterValues filterValues, Intent intent, int DetailsMenuId) {

		// Each branch matches a target table and list mode, drops the ARC filter, and adds a
		// locked filter that ties the list to this task or its links. Any other table or mode goes
		// to the base class.
		if (id_table == Const.TableId.T_KORESPONDENCJADZIENNIK_OK && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("zadaniaspecial", 1, Value.getValue(getRecordId(), 2), getValueString(NUMERSTR), true, true));
		} else if (id_table == Const.TableId.T_ZALACZNIKI && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idzadania", 1, Value.getValue(getRecordId(), 2), getValueString(NUMERSTR), true, true));
		} else if (id_table == Const.TableId.T_WIADOMOSCHEAD_OK && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2), getValueString(NUMERSTR), true, true));
			// Messages are linked by object id plus table id, so both filters are needed to match
			// this task and not a record of another table with the same id.
			filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2), "Zadanie", true, true));
		} else if (id_table == Const.TableId.T_KONTAKTY && mode == Const.ActivityListModes.CHOOSE) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
			// The REFRESH extra is set only for the choose lists, whose contents depend on the
			// counterparty currently on the form.
			intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
		} else if (id_table == Const.TableId.T_INSTALACJE && mode == Const.ActivityListModes.CHOOSE) {
			filterValues.clear(ARC);
			// The parameter picks the filter key. When it is true, installations are matched
			// through KONTRAHENTLUBODBIORCA; otherwise through IDKONTRAHENTA.
			if (ParamsCache.getValue("C_KNF_SERWIS_ZADANIA_INSTALACJE_ODBIORCY").asBoolean())
				filterValues.getItems().add(new FilterValue(KONTRAHENTLUBODBIORCA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
			else
				filterValues.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
			intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
		} else if (id_table == Const.TableId.T_URZADZENIA && mode == Const.ActivityListModes.CHOOSE) {
			filterValues.clear(ARC);
			// A chosen installation takes precedence over the counterparty. If the installation is
			// set, only IDINSTALACJI is filtered; if only the counterparty is set, the
			// counterparty filter is used; with neither, only ARC is dropped.
			if (isEmpty(IDINSTALACJI) && !isEmpty(IDKONTRAHENTA)) {
				if (ParamsCache.getValue("C_KNF_SERWIS_ZADANIA_INSTALACJE_ODBIORCY").asBoolean())
					filterValues.getItems().add(new FilterValue(KONTRAHENTLUBODBIORCA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
				else
					filterValues.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
			}
			if (!isEmpty(IDINSTALACJI))
				filterValues.getItems().add(new FilterValue(IDINSTALACJI, 1, Value.getValue(getValueInteger(IDINSTALACJI), 2), getDisplayValue(IDINSTALACJI), true, true));

			intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
		} else if (id_table == Const.TableId.T_ZAMHEAD && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idodbiorcy", 1, Value.getValue(getValueInteger(IDADRESATA), 2), getDisplayValue(IDADRESATA), true, true));
		} else if (id_table == Const.TableId.T_ZADANIAPRACE && mode == Const.ActivityListModes.LIST) {
			// Here clear() without a key drops every incoming filter, not just ARC, so works and
			// goods lists show only this task's rows.
			filterValues.clear();
			filterValues.getItems().add(new FilterValue("idzadania", 1, Value.getValue(getRecordId(), 2), getValueString(NUMERSTR), true, true));
		} else if (id_table == Const.TableId.T_ZADANIATOWARY && mode == Const.ActivityListModes.LIST) {
			filterValues.clear();
			filterValues.getItems().add(new FilterValue("idzadania", 1, Value.getValue(getRecordId(), 2), getValueString(NUMERSTR), true, true));
		} else
			filterValues = super.onGetListFilterValues(id_table, mode, key, filterValues, intent, DetailsMenuId);

		return filterValues;
	}

	@Override
	protected JSONObject onGetAddItemValues(Action action, MetadataItem i) throws JSONException {
		// Action type 0 prefills a new contact, device or installation from the links already on
		// the task. A new installation gets the counterparty both as owner and as idodbiorcy.
		if (action.getTableId() == Const.TableId.T_KONTAKTY && action.getActionType() == 0 && !isEmpty(IDKONTRAHENTA))
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA));

		if (action.getTableId() == Const.TableId.T_URZADZENIA && action.getActionType() == 0 && !isEmpty(IDINSTALACJI))
			return new JSONObject().put(IDINSTALACJI, getValueInteger(IDINSTALACJI)).put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA));

		if (action.getTableId() == Const.TableId.T_INSTALACJE && action.getActionType() == 0 && !isEmpty(IDKONTRAHENTA))
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idodbiorcy", getValueInteger(IDKONTRAHENTA));

		return super.onGetAddItemValues(action, i);
	}

	@Override
	protected String onGetListAddItemValues(int id_table) throws JSONException {
		// Supplies JSON defaults for records added from a list opened from this task.
		// Correspondence is tied back through idzadanieroot.
		if (id_table == Const.TableId.T_KORESPONDENCJADZIENNIK_OK)
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put(IDADRESATA, getValueInteger(IDADRESATA)).put("idzadanieroot", getRecordId()).toString();

		// Attachment defaults are given only outside view mode; in view mode the base class
		// decides.
		if (id_table == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW)
			return new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();

		if (id_table == Const.TableId.T_WIADOMOSCHEAD_OK)
			return new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId()).toString();

		if (id_table == Const.TableId.T_ZAMHEAD)
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idodbiorcy", getValueInteger(IDADRESATA)).toString();

		return super.onGetListAddItemValues(id_table);
	}

	private void rozpocznijZadanie() {
		// After the user confirms, ROZPOCZNIJZADANIE is set and the record saved in edit mode. On
		// success, lists of this table are refreshed and the task is reopened through
		// startEditActivity.
		executeDialog(4,
				getDialogQuestionArgs("Czy chcesz rozpocząć realizację zadania ?", new ParcelableOnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							setValueBoolean(ROZPOCZNIJZADANIE, true);
							saveData(Const.ActivityItemModes.EDIT, getData(3), new OnResponseCallback() {
								@Override
								public void onResponse(Response response) {
									if (response.isOK()){
										ActivityList.refresh(getTableId());
										startEditActivity(getTableId(), getRecordId(), 2);
									}else
										processResponseError(response);
								}
							});
						}
					}
				}));
	}

	private void odlozReaktywujZadanie() {
		// Acts only in edit mode; in any other mode the menu entry does nothing. STATUS 0 and 2
		// get a refusal, STATUS 3 is offered reactivation, and any other status is offered
		// postponement.
		if (getMode() == Const.ActivityItemModes.EDIT) {
			if (getValueInteger(STATUS) == 0)
				executeDialog(3, getDialogAlertArgs("Aby odłozyć zadanie musi ono zostać najpierw rozpoczęte!"));
			else if (getValueInteger(STATUS) == 2)
				executeDialog(3, getDialogAlertArgs("Zadanie zostało już zakończone. Nie można go odłożyć!"));
			else if (getValueInteger(STATUS) == 3)
				executeDialog(4, getDialogQuestionArgs("Czy chcesz reaktywować to zadanie ?", new ParcelableOnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							setValueIntegerAndRefresh(STATUS, 1);
							// Re-enables progress editing to match onBeforeSetValue, which rejects
							// UKONCZONO changes while STATUS is 3. The change is only local until
							// the user confirms the edit.
							getControl(UKONCZONO).setEnabled(true);
							getApp().toastLong("Zadanie zostało reaktywowane - zatwierdź edycję aby zapisać zmiany");
						}
					}
				}));
			else
				executeDialog(4, getDialogQuestionArgs("Czy chcesz odłożyć to zadanie ?", new ParcelableOnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							setValueIntegerAndRefresh(STATUS, 3);
							getControl(UKONCZONO).setEnabled(false);
							getApp().toastLong("Zadanie zostało odłożone - zatwierdź edycję aby zapisać zmiany");
						}
					}
				}));
		}

	}

	private void zakonczZadanie() {
		// The flag sends the coming validateLocal pass through the finishing dialogs in
		// onValidateLocalComplete.
		setValueBoolean(ZAKONCZZADANIE, true);
		// Clearing DATANOWEZADCYKL too means a cancelled earlier attempt cannot leave an old next
		// date behind.
		setValueEmpty(CZYRAPORTZAKONCZENIE);	// usuwamy stare ustawienia, czy raport ma być wydrukowany
		setValueEmpty(DATANOWEZADCYKL);

		// Time spent so far is added before validation, so the finish save carries the current
		// FAKTTIMER.
		aktualizujFaktTimer();
		validateLocal();
	}
	
	@Override
	public void onOkClick() {
		// Resets the flag so a plain OK saves without the finishing dialogs, even after an earlier
		// finish attempt was abandoned.
		setValueBoolean(ZAKONCZZADANIE, false);
		aktualizujFaktTimer();
		super.onOkClick();
	}

	private void aktualizujFaktTimer(){
		// Runs only in edit mode, for a task in progress (STATUS 1), when C_KNF_ZADANIA_FAKTTIMER
		// is 2. It adds the whole minutes since the form's show time. For example, 1 540 000 ms
		// since showing adds 25 minutes. The show time is then reset to now, so a later call does
		// not count the same span twice, and the leftover 40 seconds are dropped.
		if (getMode() == Const.ActivityItemModes.EDIT && getValueInteger(STATUS) == 1 && ParamsCache.getValue("C_KNF_ZADANIA_FAKTTIMER").asInteger() == 2) {
			setValueInteger(FAKTTIMER, getValueInteger(FAKTTIMER) + (int)((Utils.currentTimestamp() - itemController.getShowTime()) / 60000L));
			itemController.setShowTime(Utils.currentTimestamp());
		}
	}

	@Override
	protected void onValidateLocalComplete() {
		// Without the finish flag the base class finishes validation. With it, validateRemote runs
		// only after the user confirms. A cyclic task also gets a second question and, if the user
		// accepts, a date prompt.
		if (getValueBoolean(ZAKONCZZADANIE)) {
			executeDialog(4,
					getDialogQuestionArgs("Czy zakończyć to zadanie ?", new ParcelableOnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								if (getValueBoolean(CYKLICZNE)) {
									// The first question reuses dialog id 4, so it is removed
									// before the second question is shown under the same id.
									removeDialog(4);
									executeDialog(4,
											getDialogQuestionArgs("Zakańczasz zadanie cykliczne.\nCzy wprowadzić nowe zadanie do bazy?", new ParcelableOnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (which == DialogInterface.BUTTON_POSITIVE) {
														// The next start is suggested by
														// wyliczDateNastepnegoZadania and stored in
														// DATANOWEZADCYKL, where the save picks it up. If
														// the date dialog ends without the positive button,
														// validateRemote is not called.
														long newDate = wyliczDateNastepnegoZadania();
														executeDialog(11, getDialogInputDateTimeArgs("Podaj datę rozpoczęcia następnego zadania", newDate, 6, new ParcelableOnClickListener() {
															@Override
															public void onSetValue(DialogInterface dialog, Object value, int which) {
																if (which == DialogInterface.BUTTON_POSITIVE) {
																	setValueLong(DATANOWEZADCYKL, (long) value);
																	validateRemote();
																}
															}
														}));
													}
													// Declining the new cyclic task still finishes the
													// current one, just without DATANOWEZADCYKL.
													if (which == DialogInterface.BUTTON_NEGATIVE)
														validateRemote();
												}
											}));
								}else{
									validateRemote();
								}
							}
						}
					}));

		} else
			super.onValidateLocalComplete();
	}

	@Override
	protected void onAfterSetValue(MetadataItem i) {
		super.onAfterSetValue(i);

		if (getMode() == Const.ActivityItemModes.EDIT && (i.getKey().equals(OPERATORZY) || i.getKey().equals(GRUPY))) {
			// DLAGRUPY becomes true as soon as either operators or groups are filled, and false
			// when both are empty.
			setValueBoolean(DLAGRUPY, !isEmpty(OPERATORZY) || !isEmpty(GRUPY));
		}

		if (getMode() != Const.ActivityItemModes.VIEW) {
			// Keeps the start at or before the end by pushing the other term 30 minutes (1 800 000
			// ms) away, unless that term is read-only. For example, moving the start to 14:00 when
			// the end is 13:00 sets the end to 14:30.
			if (i.is(TERMINROZPOCZECIA) && getValueLong(TERMINROZPOCZECIA) > getValueLong(TERMINZAKONCZENIA) && !getItem(TERMINZAKONCZENIA).getReadOnly())
				setValueLong(TERMINZAKONCZENIA, getValueLong(TERMINROZPOCZECIA) + 1800000L);
			if (i.is(TERMINZAKONCZENIA) && getValueLong(TERMINROZPOCZECIA) > getValueLong(TERMINZAKONCZENIA) && !getItem(TERMINROZPOCZECIA).getReadOnly())
				setValueLong(TERMINROZPOCZECIA, getValueLong(TERMINZAKONCZENIA) - 1800000L);
		}

		// A new counterparty triggers pobierzDaneDoMonitu with its id.
		if (getMode() != Const.ActivityItemModes.VIEW && i.is(IDKONTRAHENTA))
			pobierzDaneDoMonitu(getValueInteger(IDKONTRAHENTA));

		// Choosing a device while no installation is set looks up the device's installation and
		// fills IDINSTALACJI from it, or -1 if the field is missing.
		if (getMode() != Const.ActivityItemModes.VIEW && i.is(IDURZADZENIA) && isEmpty(IDINSTALACJI) && !i.isEmpty()) {
			RequestGetFields r = new RequestGetFields(Const.TableId.T_URZADZENIA, i.getValue().asInteger());
			r.add("idinstalacji");
			r.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseGetFields rp = (ResponseGetFields) response;
						rp.setCurrent(Const.TableId.T_URZADZENIA, getValueInteger(IDURZADZENIA));
						setValueIntegerAndRefresh(IDINSTALACJI, rp.getValueInteger("idinstalacji", -1));
					} else
						processResponseError(response);
				}
			});
			executeRequest(r);
		}
	}

	@Override
	protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
        // Runs before the new value is stored; returning false rejects the change. Comparing with
        // asInteger means that re-picking the same counterparty or installation keeps the fields
        // below it.
        if (item.is(IDKONTRAHENTA) && item.getValue().asInteger() != newValue.asInteger()) {
			// A new counterparty invalidates the contact, installation and device picked for the
			// old one.
			setValueEmpty(IDADRESATA);
			setValueEmpty(IDINSTALACJI);
			setValueEmpty(IDURZADZENIA);
        }

		if (item.is(IDINSTALACJI) && item.getValue().asInteger() != newValue.asInteger()) {
			setValueEmpty(IDURZADZENIA);
		}


		// Turning private on clears every external link first. Turning it off only shows the
		// controls again, so cleared values are not restored. The project-stage control also
		// depends on a session licence check.
		if (item.is(PRYWATNE)) {
			if (newValue.asBoolean()) {
				setValueEmpty(IDKONTRAHENTA);
				setValueEmpty(IDADRESATA);
				setValueEmpty(OPERATORZY);
				setValueEmpty(GRUPY);
				setValueEmpty(DLAGRUPY);
				setValueEmpty(IDETAPU);
				setValueEmpty(IDINSTALACJI);
				setValueEmpty(IDURZADZENIA);
			}
			setControlShowing(IDKONTRAHENTA, !newValue.asBoolean());
			setControlShowing(IDADRESATA, !newValue.asBoolean());
			setControlShowing(OPERATORZY, !newValue.asBoolean());
			setControlShowing(GRUPY, !newValue.asBoolean());
			setControlShowing(DLAGRUPY, !newValue.asBoolean());
			setControlShowing(IDETAPU, !newValue.asBoolean() && getSession().hasLicence(12));
		}

		if (item.getKey().equals(CYKLICZNE)) {
			if (!newValue.asBoolean()) {
				setValueEmpty(TYPCYKLZADANIA);
				setValueEmpty(COILEDNI);
			}
			setControlShowing(TYPCYKLZADANIA, newValue.asBoolean());
			setControlShowing(COILEDNI, newValue.asBoolean());
		}

		if (item.getKey().equals(UKONCZONO)) {
			// Progress cannot jump from below 100 to 100 here, because finishing must go through
			// the finish action. For example, 90 to 100 is rejected with a toast, while 100 to 100
			// passes.
			if (item.getValue().asInteger() < 100 && newValue.asInteger() == 100){
				getApp().toastShort("Aby zakończyć zadanie użyj akcji \"Zakończ zadanie\"");
				return false;
			}

			// A postponed task (STATUS 3) refuses any progress change until it is reactivated.
			if (getValueInteger(STATUS) == 3) {
				getApp().toastShort("Aby zmienić postep zadania należy go najpierw reaktywować");
				return false;
			}

			// Progress decides STATUS: 0 gives 0, 1–99 gives 1, 100 gives 2. For example, 40 sets
			// STATUS 1. A value outside 0–100, such as 120, leaves STATUS alone and is rejected
			// later in onValidateLocal.
			if (newValue.asInteger() == 0)
				setValueInteger(STATUS, 0);
			if (newValue.asInteger() > 0 && newValue.asInteger() < 100)
				setValueInteger(STATUS, 1);
			if (newValue.asInteger() == 100)
				setValueInteger(STATUS, 2);

			// STATUS was set without a refresh, so its control is redrawn explicitly.
			refreshControl(STATUS);
		}

		return true;
	}

	@Override
	public long onPrepareForChooseValueDateTime(MetadataItem item, long dateTime) {
		// An empty notification date opens the picker at the task's start term instead of the
		// default time.
		if (item.is(DATAPOWIADOMIENIA) && item.isEmpty()) {
			return getValueLong(TERMINROZPOCZECIA);
		}
		else
			return super.onPrepareForChooseValueDateTime(item, dateTime);
	}

	@Override
	protected boolean onBeforeChooseValue(MetadataItem item) {
		// Checks run in order, and the first match refuses the choice with a toast. Private-task
		// refusals for installation and device come before the missing-counterparty ones. A device
		// needs at least a counterparty or an installation.
		if (item.is(IDADRESATA) && isEmpty(IDKONTRAHENTA)) {
			getApp().toastShort("Najpierw wybierz kontrahenta");
			return false;
		} else if (item.is(IDKONTRAHENTA) && getValueBoolean(PRYWATNE)){
			getApp().toastShort("Zadanie prywatne nie może być związane z kontrahentem");
			return false;
        } else if (item.is(IDINSTALACJI) && getValueBoolean(PRYWATNE)){
            getApp().toastShort("Zadanie prywatne nie może być związane z instalacją");
            return false;
        } else if (item.is(IDURZADZENIA) && getValueBoolean(PRYWATNE)){
            getApp().toastShort("Zadanie prywatne nie może być związane z urządzeniem");
            return false;
        }
        else if (item.is(IDINSTALACJI) && isEmpty(IDKONTRAHENTA)) {
			getApp().toastShort("Najpierw wybierz kontrahenta");
			return false;
        } else if (item.is(IDURZADZENIA) && isEmpty(IDKONTRAHENTA) && isEmpty(IDINSTALACJI)) {
			getApp().toastShort("Najpierw wybierz kontrahenta lub instalację");
			return false;
		} else if (item.is(IDETAPU) && getValueBoolean(PRYWATNE)){
			getApp().toastShort("Zadanie prywatne nie może być związane z projektem");
			return false;
		} else
			return true;
	}

	@Override
	protected boolean onBeforeOptions(MetadataItem i, boolean isFind) {
		// Options are stricter than choosing: a device needs an installation, and a counterparty
		// alone is not enough.
		if ((i.is(IDADRESATA) || i.is(IDINSTALACJI)) && isEmpty(IDKONTRAHENTA)){
			getApp().toastShort("Najpierw wybierz kontrahenta");
			return false;
		} else if (i.is(IDURZADZENIA) && isEmpty(IDINSTALACJI)){
			getApp().toastShort("Najpierw wybierz instalację");
			return false;
		} else
			return super.onBeforeOptions(i, isFind);
	}

	@Override
	protected boolean onValidateLocal() {
		// A finished task needs only the right to correct finished tasks, and all other checks are
		// skipped. Otherwise the first failing check shows an error on its field and stops.
		if (getValueInteger(STATUS) == 2) {
			if (!hasRightMsg(Const.Rights.UPR_ZADANIA_POPRAWA_ZAKONCZONYCH))
				return false;
		} else if (!getValueBoolean(PRYWATNE) && isEmpty(IDKONTRAHENTA) && isEmpty(IDETAPU)) {
			if (getSession().hasLicence(12))
                showError(IDKONTRAHENTA, "Wybierz kontrahenta (lub etap projektu)", "brak danych w polu wymaganym (wybierz kontrahenta lub etap projektu");
			else
				showError(IDKONTRAHENTA, "Pole wymagane", "brak danych w polu wymaganym");

			return false;
		} else {
			if (getValueBoolean(CYKLICZNE)) {
				if (isEmpty(COILEDNI)) {
					showError(COILEDNI, "Pole wymagane", "brak danych w polu wymaganym");
					return false;
				}
				if (isEmpty(TYPCYKLZADANIA)) {
					showError(TYPCYKLZADANIA, "Pole wymagane", "brak danych w polu wymaganym");
					return false;
				}
			}
			// At least one way of assigning the task is required: operators, groups or a single
			// assignee.
			if (isEmpty(OPERATORZY) && isEmpty(GRUPY) && isEmpty(IDZLECENIOBIORCY)){
				showError(IDZLECENIOBIORCY, "Pole wymagane", "brak danych w polu wymaganym");
				return false;
			}

			// Progress must stay within 0–100 inclusive; onBeforeSetValue does not enforce this
			// range.
			if (getValueInteger(UKONCZONO) < 0 || getValueInteger(UKONCZONO) > 100) {
				showError(UKONCZONO, "Nieprawidłowa wartość", "nieprawidłowa wartość");
				return false;
			}
		}

		return true;
	}

	private long wyliczDateNastepnegoZadania() {
		long startDate;
		// Returns the suggested start of the next cyclic task as a millisecond value.
		int typCyklZadania = getValueInteger(TYPCYKLZADANIA);
		int coIleDni = getValueInteger(COILEDNI);

		// When COILEDNI is 7, the suggestion is today.
		if (coIleDni == 7)
			startDate = Utils.currentDate();
		else {
			startDate = Utils.currentDate();
			// When TYPCYKLZADANIA is 1, the interval counts from the date of the current start
			// term instead of today.
			if (typCyklZadania == 1)
				startDate = Utils.getDate(getValueLong(TERMINROZPOCZECIA));
			// COILEDNI picks the step: 6 adds one day (86 400 000 ms), 0 adds 7 days, 1 adds 14
			// days (1 209 600 000 ms), and 2–5 add 1, 3, 6 or 12 months with Utils.addMonth. Any
			// other value leaves the base date unchanged.
			switch (coIleDni) {
				case 6:
					startDate += 86400000L;
					break;
				case 0:
					startDate += 604800000L;
					break;
				case 1:
					startDate += 1209600000L;
					break;
				case 2:
					startDate = Utils.addMonth(startDate, 1);
					break;
				case 3:
					startDate = Utils.addMonth(startDate, 3);
					break;
				case 4:
					startDate = Utils.addMonth(startDate, 6);
					break;
				case 5:
					startDate = Utils.addMonth(startDate, 12);
					break;
			}
		}
		return startDate;
	}

	@Override
	public int getIdEtapu() {
		return getValueInteger(IDETAPU);
	}

	@Override
	public int getIdKontrahenta() {
		return getValueInteger(IDKONTRAHENTA);
	}

	private void zadzwon(){
		// Refuses without a counterparty. Otherwise a single request gathers fields from the
		// counterparty and, if they are set, the contact and installation; each setCurrent
		// switches the record that following add calls apply to.
		if (isEmpty(IDKONTRAHENTA))
			getApp().toastShort("Nie wybrano kontrahenta!");
		else{
			RequestGetFields r = new RequestGetFields(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
			r.setCancellable(true);
			r.add("kierunek");
			r.add("telefon1");
			r.add("telefon2");
			r.add("telefonkomorkowy");
			r.add("skrotnazwy");
			if (!isEmpty(IDADRESATA)) {
				r.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
				r.add("kierunek");
				r.add("telefon1");
				r.add("telefon2");
				r.add("telefonkomorkowy");
				r.add("kontakt");
			}
			if (!isEmpty(IDINSTALACJI)) {
				r.setCurrent(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
				r.add("kierunekins");
				// Installation phone fields use the suffixed names kierunekins, telefon1ins and so
				// on.
				r.add("telefon1ins");
				r.add("telefon2ins");
				r.add("telefonkomorkowyins");
				r.add("nazwamiejsca");
			}
			
			r.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()){
						PhoneNumbers phoneNumbers = new PhoneNumbers();
						ResponseGetFields rp = (ResponseGetFields) response;
						// Numbers are added in the order counterparty, contact, installation, each
						// labelled with that record's name. The last argument is true only for the
						// mobile numbers.
						rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
						phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefon1"), rp.getValueString("skrotnazwy"), false);
						phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefon2"), rp.getValueString("skrotnazwy"), false);
						phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), rp.getValueString("skrotnazwy"), true);
						if (!isEmpty(IDADRESATA)) {
							rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
							phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefon1"), rp.getValueString("kontakt"), false);
							phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefon2"), rp.getValueString("kontakt"), false);
							phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), rp.getValueString("kontakt"), true);
						}
						if (!isEmpty(IDINSTALACJI)) {
							rp.setCurrent(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
							phoneNumbers.add(rp.getValueString("kierunekins"), rp.getValueString("telefon1ins"), rp.getValueString("nazwamiejsca"), false);
							phoneNumbers.add(rp.getValueString("kierunekins"), rp.getValueString("telefon2ins"), rp.getValueString("nazwamiejsca"), false);
							phoneNumbers.add(rp.getValueString("kierunekins"), rp.getValueString("telefonkomorkowyins"), rp.getValueString("nazwamiejsca"), true);
						}
						
						// Hands the collected numbers to the zadzwon(PhoneNumbers) overload, which
						// does the dialling.
						ActivityZadanie.this.zadzwon(phoneNumbers);
					}else
						processResponseError(response);
				}
			});
			executeRequest(r);

		}
	}
	
	private void wyslijSms() {
		// Same record lookup as zadzwon, but only mobile numbers are fetched and offered for SMS.
		if (isEmpty(IDKONTRAHENTA))
			getApp().toastShort("Nie wybrano kontrahenta!");
		else{
			RequestGetFields r = new RequestGetFields(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
			r.setCancellable(true);
			r.add("kierunek");
			r.add("telefonkomorkowy");
			r.add("skrotnazwy");
			if (!isEmpty(IDADRESATA)) {
				r.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
				r.add("kierunek");
				r.add("telefonkomorkowy");
				r.add("kontakt");
			}
			if (!isEmpty(IDINSTALACJI)) {
				r.setCurrent(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
				r.add("kierunekins");
				r.add("telefonkomorkowyins");
				r.add("nazwamiejsca");
			}
			
			r.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()){
						PhoneNumbers phoneNumbers = new PhoneNumbers();
						ResponseGetFields rp = (ResponseGetFields) response;
						rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
						phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), rp.getValueString("skrotnazwy"), true);
						if (!isEmpty(IDADRESATA)) {
							rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
							phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), rp.getValueString("kontakt"), true);
						}
						if (!isEmpty(IDINSTALACJI)) {
							rp.setCurrent(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
							phoneNumbers.add(rp.getValueString("kierunekins"), rp.getValueString("telefonkomorkowyins"), rp.getValueString("nazwamiejsca"), true);
						}

						// The SMS starts with empty text.
						ActivityZadanie.this.wyslijSms(phoneNumbers, "");
					}else
						processResponseError(response);
				}
			});
			executeRequest(r);
		}
	}

	protected void przeloz(){
		// Refuses finished tasks. Otherwise a date dialog opens on the current start term.
		if (getValueInteger(STATUS) == 2)
			getApp().toastShort("To zadanie jest już zakończone!");
		else
			executeDialog(11, getDialogInputDateTimeArgs("Wybierz dzień", getValueLong(TERMINROZPOCZECIA), 8, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					super.onSetValue(dialog, value, which);
					long terminRozpoczeciaNew = (long) value;
					// Both terms move by the same delta, so the duration is kept. For example,
					// 10:00–12:00 moved to 08:00 the next day ends at 10:00 that day. The record
					// is saved right away.
					long delta = terminRozpoczeciaNew - getValueLong(TERMINROZPOCZECIA);
					long terminZakonczeniaNew = getValueLong(TERMINZAKONCZENIA) + delta;
					setValueLong(TERMINROZPOCZECIA, terminRozpoczeciaNew);
					setValueLong(TERMINZAKONCZENIA, terminZakonczeniaNew);
					saveData(Const.ActivityItemModes.EDIT, getData(3));
				}
			}));
	}

	protected void ceduj() {
		// Refuses finished tasks. Otherwise the assignee field's dictionary is fetched and offered
		// as a choice list, with the current assignee preselected by id.
		if (getValueInteger(STATUS) == 2)
			getApp().toastShort("To zadanie jest już zakończone!");
		else {
			final MetadataItem item = getItem(IDZLECENIOBIORCY);
			executeRequest(new RequestGetLookup(item.getDictionary()).setCancellable(true).setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							final ResponseGetLookup r = (ResponseGetLookup)response;
							executeDialog(12, getDialogInputChooseArgs("Wybierz " + item.getCaption(), Utils.ListToStringArray(r.getData()),
									Utils.GetPositionById(r.getData(), item.getValue().asInteger()), new ParcelableOnClickListener() {
										@Override
										public void onSetValue(DialogInterface dialog, Object value, int which) {
											LookupItem i = r.getData().get(which);
											// Caches the chosen id and text for the dictionary so
											// the field can display the new assignee before the
											// record is reloaded, then saves right away.
											itemController.putCachedValue(item.getDictionary(), i.getId(), i.getValue());
											setValueInteger(IDZLECENIOBIORCY, i.getId());
											saveData(Const.ActivityItemModes.EDIT, getData(3));
										}
									}));
						} else
							processResponseError(response);
					}
			}));
		}
	}

	@Override
	protected String getSubtitle() {
		// The task number is shown as the subtitle.
		return getValueString(NUMERSTR);
	}

	// adres może pochodzić z kontrahenta, adresata, instalacji lub etapu projektu;
	// przy kilku różnych adresach użytkownik wybiera jeden z listy
	private void wybierzAdres(final int menuId) {
		// Refuses without a counterparty. Otherwise main and correspondence addresses are
		// requested for the counterparty and the contact, and single addresses for the
		// installation and project stage, all in one request.
		if (isEmpty(IDKONTRAHENTA))
			getApp().toastShort("Nie wybrano kontrahenta!");
		else{
			RequestGetFields r = new RequestGetFields(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
			r.setCancellable(true);
			r.add("adres");
			r.add("adresdom");
			r.add("adresmieszkanie");
			r.add("kodpocztowy");
			r.add("miasto");
			r.add("adreskor");
			r.add("adresdomkor");
			r.add("adresmieszkaniekor");
			r.add("kodpocztowykor");
			r.add("miastokor");
			if (!isEmpty(IDADRESATA)) {
				r.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
				r.add("adres");
				r.add("adresdom");
				r.add("adresmieszkanie");
				r.add("kodpocztowy");
				r.add("miasto");
				r.add("adreskor");
				r.add("adresdomkor");
				r.add("adresmieszkaniekor");
				r.add("kodpocztowykor");
				r.add("miastokor");
			}
			if (!isEmpty(IDINSTALACJI)) {
				r.setCurrent(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
				r.add("adresins");
				r.add("kodpocztowyins");
				r.add("miastoins");
			}
			if (!isEmpty(IDETAPU)) {
				r.setCurrent(Const.TableId.T_INWESTYCJAETAP, getValueInteger(IDETAPU));
				r.add("adres");
				r.add("kodpocztowy");
				r.add("miasto");
			}

			r.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()){
						ResponseGetFields rp = (ResponseGetFields) response;
						rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
						List<Adres> adresy = new ArrayList<Adres>();

						// Every candidate gets a label naming its source. Empty addresses are
						// skipped, and contains drops any address already in the list, so equal
						// addresses from two sources appear once under the first source's label.
						Adres adres = new Adres(rp.getValueString("adres"), rp.getValueString("adresdom"), rp.getValueString("adresmieszkanie"),
								rp.getValueString("kodpocztowy"), rp.getValueString("miasto"), "", "", "- kontr. adr. główny");
						if (!adres.isEmpty())
							adresy.add(adres);

						Adres adres1 = new Adres(rp.getValueString("adreskor"), rp.getValueString("adresdomkor"), rp.getValueString("adresmieszkaniekor"),
								rp.getValueString("kodpocztowykor"), rp.getValueString("miastokor"), "", "", "- kontr. adr. koresp.");
						if (!adres1.isEmpty() && !adresy.contains(adres1))
							adresy.add(adres1);

						if (!isEmpty(IDADRESATA)) {
							rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
							Adres adres2 = new Adres(rp.getValueString("adres"), rp.getValueString("adresdom"), rp.getValueString("adresmieszkanie"),
									rp.getValueString("kodpocztowy"), rp.getValueString("miasto"), "", "", "- kontakt adr. główny");
							if (!adres2.isEmpty() && !adresy.contains(adres2))
								adresy.add(adres2);

							Adres adres3 = new Adres(rp.getValueString("adreskor"), rp.getValueString("adresdomkor"), rp.getValueString("adresmieszkaniekor"),
									rp.getValueString("kodpocztowykor"), rp.getValueString("miastokor"), "", "", "- kontakt adr. koresp.");
							if (!adres3.isEmpty() && !adresy.contains(adres3))
								adresy.add(adres3);
						}
						if (!isEmpty(IDINSTALACJI)) {
							rp.setCurrent(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
							// Installation and project addresses have no house or flat fields, so
							// empty strings fill those positions.
							Adres adres2 = new Adres(rp.getValueString("adresins"), "", "", rp.getValueString("kodpocztowyins"),
									rp.getValueString("miastoins"), "", "", "- miejsce instalacji");
							if (!adres2.isEmpty() && !adresy.contains(adres2))
								adresy.add(adres2);
						}
						if (!isEmpty(IDETAPU)) {
							rp.setCurrent(Const.TableId.T_INWESTYCJAETAP, getValueInteger(IDETAPU));
							Adres adres2 = new Adres(rp.getValueString("adres"), "", "", rp.getValueString("kodpocztowy"),
									rp.getValueString("miasto"), "", "", "- projekt");
							if (!adres2.isEmpty() && !adresy.contains(adres2))
								adresy.add(adres2);
						}
						
						wybierzAdres(menuId, adresy);
					}else
						processResponseError(response);
				}
			});
			executeRequest(r);
		}
	}

	private void wybierzAdres(final int menuId, final List<Adres> adresy) {
		// No usable address means nothing happens. A single address is used without asking, and
		// several are offered in a choice dialog whose index selects from adresy.
		if (adresy.size() == 0)
			return;

		if (adresy.size() == 1)
			wybierzAdres(menuId, adresy.get(0));
		else {
			executeDialog(12,
					getDialogInputChooseArgs("Wybierz adres", Adres.toStringArray(adresy), -1, new ParcelableOnClickListener() {
								@Override
								public void onSetValue(DialogInterface dialog, Object value, int which) {
									super.onSetValue(dialog, value, which);
									wybierzAdres(menuId, adresy.get(which));
								}
							}));
		}
	}

	private void wybierzAdres(int menuId, Adres adres) {
		// Menu 110 opens the address on the map and 111 shows directions; other ids do nothing.
		switch (menuId) {
			case 110:
				naMapie(adres);
				break;
			case 111:
				pokazDojazd(adres);
				break;
		}
	}
}
