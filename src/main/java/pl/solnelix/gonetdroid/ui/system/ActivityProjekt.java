/*
 * Drives the detail screen for one project record, where project stands for the table the
 * attachment list is tied to with Const.TableId.T_INWESTYCJA. It declares the record's field keys,
 * icons and context menu. Menu clicks either open child lists, which onGetListFilterValues limits
 * to the current record and onGetListAddItemValues seeds with its id, or first open a stage
 * chooser whose result onChoose sends on by menu id. Picking a client or phase starts
 * RequestGetFields calls, and onResponse copies their results into the form. An "idwynikempty"
 * flag set in onGetMetadataItems is read back in onAfterSetValue.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityProjekt extends ActivityItem {

	/**
	 * Keys of the record's fields, used to find items, to ask for values and to match them; the
	 * public ones can also be reached from other classes.
	 */
	public static final String IDKONTRAHENTA = "idkontrahenta";
	public static final String IDADRESATA = "idadresata";
	private static final String NAZWA = "nazwa";
	private static final String IDMANAGERA = "idmanagera";
	private static final String IDTYPINWESTYCJI = "idtypinwestycji";
	private static final String PRIORYTET = "priorytet";
	private static final String STATUS = "status";
	public static final String DATASTART = "datastart";
	public static final String DATAKONIEC = "datakoniec";
	private static final String TERMINUKONCZENIA = "terminukonczenia";
	private static final String IDFAZA = "idfaza";
	private static final String WARTOSC = "wartosc";
	private static final String UWAGI = "uwagi";
	private static final String NUMERSTR = "numerstr";
	private static final String IDPRODUKT = "idprodukt";
	private static final String PRODUKT = "produkt";
	private static final String IDWYNIK = "idwynik";
	private static final String WYNIKOPIS = "wynikopis";
	private static final String PRAWDOPODOBIENSTWO = "prawdopodobienstwo";
	private static final String IDWALUTY = "idwaluty";
	private static final String KODPOCZTOWY = "kodpocztowy";
	private static final String IDMIASTO = "idmiasto";
	private static final String IDWOJEWODZTWO = "idwojewodztwo";
	private static final String IDKRAJ = "idkraj";
	private static final String LOGO = "logo";
	private static final String ADRES = "adres";
	private static final String POSTEP = "postep";
	private static final String ZAKONCZWSZYSTKIEETAPY = "finishallstage";

	/**
	 * Lists all 28 key constants declared above, in their order; the extra client address keys
	 * asked for in przepiszAdres are not among them.
	 */
	@Override
	protected String[] getRequiredFields() {
		return new String[] {IDKONTRAHENTA, IDADRESATA, NAZWA, IDMANAGERA, IDTYPINWESTYCJI, PRIORYTET, STATUS, DATASTART, DATAKONIEC, TERMINUKONCZENIA, IDFAZA, WARTOSC, UWAGI, NUMERSTR, IDPRODUKT, PRODUKT, IDWYNIK, WYNIKOPIS, PRAWDOPODOBIENSTWO, IDWALUTY, KODPOCZTOWY, IDMIASTO, IDWOJEWODZTWO, IDKRAJ, LOGO, ADRES, POSTEP, ZAKONCZWSZYSTKIEETAPY };
	}

	/**
	 * Each check is separate, but an item matches only one key, so at most one override applies;
	 * any other item keeps the icon it was given.
	 */
	@Override
	protected int onGetIco(MetadataItem item, int ico) {
		if (item.is(IDMANAGERA)) {
			ico = 666;
		}
		if (item.is(STATUS)) {
			ico = 54;
		}
		if (item.is(PRAWDOPODOBIENSTWO)) {
			ico = 520;
		}
		if (item.is(WARTOSC)) {
			ico = 860;
		}
		if (item.is(LOGO)) {
			ico = 862;
		}
		return ico;
	}

	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();
		// The first number of each action is the menu id that onExtrasClick switches on; ids 107,
		// 108, 109, 126 and 131 first open a stage chooser, and onChoose finishes them by the same
		// id.
		addContextAction(107, "Wyślij e-mail ...", "", 977, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
		addContextAction(126, "Dodaj rezerwację ...", "", 956, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZASOBY_DODAWANIE_REZERWACJI, 13);
		addContextAction(131, "Dodaj zamówienie ...", "", 425, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZAMOWIENIA_DODAWANIE, 14);
		addContextAction(136, "Dodaj etap ...", "", 114, ContextAction.ADD, false, true, true, Const.Rights.UPR_PROJEKTY_DODAWANIE_ETAPOW, 12);
		addContextAction(137, "Etapy projektu ...", "Wyświetl etapy w ramach tego projektu ...", 111, ContextAction.EXTRA, false, true, true, null, 12);
		addContextAction(132, "Zamówienia / oferty ...", "Wyświetl zamówienia / oferty dla tego projektu ...", 424, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZAMOWIENIA_REJESTR, 14);
		addContextAction(133, "Pozycje zamówień ...", "Wyświetl pozycje zamówień / ofert dla tego projektu ...", 417, ContextAction.MORE, false, true, true, Const.Rights.UPR_ZAMOWIENIA_SZCZEGOLY_REJESTR, 14);
		addContextAction(130, "Pozycje faktur ...", "Wyświetl pozycje faktur dla tego projektu ...", 545, ContextAction.MORE, false, true, true, null, 15);
		addContextAction(102, "Usuń", "Usuń projekt", 109, ContextAction.MORE, false, false, true, Const.Rights.UPR_PROJEKTY_USUWANIE);
		addContextAction(112, "Korespondencja ...", "Wyświetl korespondencję z tym projektem ...", 361, ContextAction.EXTRA, false, true, true);
		addContextAction(113, "Zadania ...", "Wyświetl zadania związane z tym projektem ...", 155, ContextAction.EXTRA, false, true, true);
		addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tym projektem ...", 543, ContextAction.EXTRA, false, true, true);
		addContextAction(125, "Rezerwacje ...", "Wyświetl rezerwacje zasobów związane z tym projektem ...", 955, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZASOBY_DOSTEP_DO_REJESTROW, 13);
		addContextAction(127, "Sprzedaż ...", "Wyświetl dokumenty sprzedaży dla tego projektu ...", 5, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR, 15);
		addContextAction(138, "Zakupy ...", "Wyświetl dokumenty zakupu dla tego projektu ...", 5, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR, 15);
		addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tym projektem ...", 965, ContextAction.ADD, true, true, false);
        addContextAction(115, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tym projektem ...", 949, ContextAction.EXTRA, false, true, true);
        addContextAction(116, "Dodaj wiadomość ...", "Dodaj wiadomość wewnętrzną związaną z tym projektem ...", 950, ContextAction.ADD, false, true, true);
		addContextAction(140, "Kontrahenci ...", "Wyświetl kontrahentów związanych z projektem ...", 915, ContextAction.EXTRA, false, true, true);
		addContextAction(146, "Dodaj kontrahenta ...", "Powiąż kontrahenta z tym projektem ...", 916, ContextAction.ADD, false, true, true);
		addContextAction(119, "Osoby ...", "Wyświetl osoby kontaktowe związane z tym projektem ...", 913, ContextAction.EXTRA, false, true, true);
		addContextAction(118, "Dodaj osobę ...", "Powiąż osobę z tym projektem ...", 914, ContextAction.ADD, false, true, true);
		addContextAction(143, "Operatorzy ...", "Wyświetl operatorów powiązanych związanych z tym projektem ...", 917, ContextAction.MORE, false, true, true);
		addContextAction(144, "Dodaj operatora ...", "Powiąż operatora z tym projektem ...", 918, ContextAction.MORE, false, true, true);
		addContextAction(170, "Dodaj produkt ...", "", 762, ContextAction.ADD, false, true, true, Const.Rights.UPR_PROJEKTY_TOWARY_DODWANIE, 12);
		addContextAction(169, "Produkty projektu ...", "Wyświetl towary powiązane z tym projektem ...", 761, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_PROJEKTY_TOWARY_PRZEGLADANIE, 12);
	}

	@Override
	protected void onGetMetadataItems() {
		super.onGetMetadataItems();
		// The value field shows only when the user holds the right to see project and stage
		// values.
		getItem(WARTOSC).setVisible(hasRight(Const.Rights.UPR_PROJEKTY_DOSTEP_DO_WARTOSCI_PROJEKTU_ETAPU));
		// A record being added has no completion deadline or progress yet, so those controls are
		// hidden.
		if (getMode() == Const.ActivityItemModes.ADD) {
			setControlShowing(TERMINUKONCZENIA, false);
			setControlShowing(POSTEP, false);
		}
		// Outside view mode the number can be typed only while it is still empty; once it holds a
		// value it becomes read-only.
		if (getMode() != Const.ActivityItemModes.VIEW) {
			getItem(NUMERSTR).setReadOnly(!isEmpty(NUMERSTR));
		}
		// Records whether a result was empty when the form loaded; onAfterSetValue reads this flag
		// to decide whether to offer finishing all stages.
		activityVars().putBoolean("idwynikempty", getItem(IDWYNIK).isEmpty());
		// The finish-all-stages control always starts hidden and is shown only from
		// onAfterSetValue.
		if (getItem(ZAKONCZWSZYSTKIEETAPY).getVisible()) {
			setControlShowing(ZAKONCZWSZYSTKIEETAPY, false);
		}
	}

	/**
	 * Base actions are tried first and win on a shared id; returning false lets the caller go on
	 * handling an id not matched here.
	 */
	@Override
	public boolean onExtrasClick(int menuId, int id) {
		if (super.onExtrasClick(menuId, id)) {
			return true;
		}
		switch (menuId) {
		case 136:
			// Adds a stage under this record, passing the manager from the form.
			dodajEtap(getRecordId(), getValueInteger("idmanagera"), 0);
			return true;
		case 137:
			startListActivity(Action.getEmpty(Const.TableId.T_INWESTYCJAETAP, 3), 0, true, menuId);
			return true;
		case 115:
			startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menuId);
			return true;
		// Ids 127 and 138 open the same invoice list; onGetListFilterValues tells them apart by
		// docType 127 or 138 to add the sale or purchase filter.
		case 127:
		case 138:
			startListActivity(Action.getEmpty(Const.TableId.T_FAKHEAD, 3), 0, true, menuId);
			return true;
		case 132:
			startListActivity(Action.getEmpty(Const.TableId.T_ZAMHEAD, 3), 0, true, menuId);
			return true;
		case 133:
			startListActivity(Action.getEmpty(Const.TableId.T_ZAMDETAIL, 3), 0, true, menuId);
			return true;
		case 130:
			startListActivity(Action.getEmpty(Const.TableId.T_FAKDETAIL, 3), 0, true, menuId);
			return true;
		case 102:
			usun();
			return true;
		case 113:
			startListActivity(Action.getEmpty(Const.TableId.T_ZADANIA, 3), 0, true, menuId);
			return true;
		case 112:
			startListActivity(Action.getEmpty(Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 3), 0, true, menuId);
			return true;
		case 114:
			startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, menuId, Const.TableId.T_INWESTYCJA);
			return true;
		case 117:
			// The attachment is added inside the callback, so getTableId and getRecordId are read
			// only after getNewRecordId has finished.
			getNewRecordId(new Runnable() {
				@Override
				public void run() {
					dodajZalacznik(getTableId(), getRecordId(), 0);
				}
			});
			return true;
		case 125:
			startListActivity(Action.getEmpty(Const.TableId.T_ZASOBYREZERWACJE, 3), 0, true, menuId);
			return true;
		case 140:
			startListActivity(Action.getEmpty(Const.TableId.T_GRUPYINWESTYCJI, 3), 0, true, menuId);
			return true;
		case 119:
			startListActivity(Action.getEmpty(Const.TableId.T_GRUPYADRESATOW, 3), 0, true, menuId);
			return true;
		case 108:
			// Ids 107, 108, 109, 126 and 131 open the same stage chooser under key "idetapu"; the
			// menu id passed along is what onChoose uses to pick the document to create.
			startChooseActivity(Const.TableId.T_INWESTYCJAETAP, -1, "idetapu", Const.TableId.T_KORESPONDENCJADZIENNIK_OK, -1, false, menuId);
			return true;
		case 107:
			startChooseActivity(Const.TableId.T_INWESTYCJAETAP, -1, "idetapu", Const.TableId.T_KORESPONDENCJADZIENNIK_OK, -1, false, menuId);
			return true;
		case 109:
			startChooseActivity(Const.TableId.T_INWESTYCJAETAP, -1, "idetapu", Const.TableId.T_ZADANIA, -1, false, menuId);
			return true;
		case 116:
			// The new message is addressed to the project manager, passed as a one-element array.
			dodajWiadomosc("", "", new Integer[] { getValueInteger("idmanagera") }, getTableId(), getRecordId(), 0);
			return true;
		case 146:
			dodajKontrahentaProjektu(getRecordId(), -1, 0);
			return true;
		case 118:
			dodajKontaktProjektu(getRecordId(), -1, 0);
			return true;
		case 126:
			startChooseActivity(Const.TableId.T_INWESTYCJAETAP, -1, "idetapu", Const.TableId.T_ZASOBYREZERWACJE, -1, false, menuId);
			return true;
		case 131:
			startChooseActivity(Const.TableId.T_INWESTYCJAETAP, -1, "idetapu", Const.TableId.T_ZAMHEAD, -1, false, menuId);
			return true;
		case 144:
			dodajOperatoraProjektu(getRecordId(), -1, 0);
			return true;
		case 143:
			startListActivity(Action.getEmpty(Const.TableId.T_OPERATORZYPOWIAZANI, 3), 0, true, menuId);
			return true;
		case 169:
			startListActivity(Action.getEmpty(Const.TableId.T_INWESTYCJATOWARY, 3), 0, true, menuId);
			return true;
		case 170:
			dodajTowarProjektu(getRecordId(), -1, 0);
			return true;
		}
		return false;
	}

	@Override
	protected String getSubtitle() {
		return getValueString(NUMERSTR);
	}
	
	/**
	 * Branches are checked in order, so the "idetapu" chooser case wins for any entity; each list
	 * branch then replaces the archive filter with one bound to the current record id, labelled
	 * with the record's name.
	 */
	@Override
	protected FilterValues onGetListFilterValues(int entityId, int mode, String key, FilterValues fv, Intent extras, int docType) {
		// When a stage is being chosen, only this record's stages are offered, and the archive and
		// special finished filters are cleared so no stage is left out.
		if (mode == Const.ActivityListModes.CHOOSE && key.equals("idetapu")) {
			fv.clear("arc", "zakonczonespecjal");
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		} 
		
		else if (entityId == Const.TableId.T_KONTAKTY && mode == Const.ActivityListModes.CHOOSE) {
			// The contact chooser is limited to the client set on the form and asked to refresh,
			// so a changed client yields a fresh list.
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idkontrahenta", 1, Value.getValue(getValueInteger("idkontrahenta"), 2), getDisplayValue("idkontrahenta"), true, true));
			extras.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
		} 
		
		else if (entityId == Const.TableId.T_INWESTYCJAETAP && mode == Const.ActivityListModes.LIST) {
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		} 
		
		else if (entityId == Const.TableId.T_GRUPYADRESATOW && mode == Const.ActivityListModes.LIST) {
			fv.clear();
			fv.getItems().add(new FilterValue("idinwestycji", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_GRUPYINWESTYCJI && mode == Const.ActivityListModes.LIST) {
			fv.clear();
			fv.getItems().add(new FilterValue("idinwestycji", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_INWESTYCJATOWARY && mode == Const.ActivityListModes.LIST) {
			fv.clear("");
			fv.getItems().add(new FilterValue("idinwestycji", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_OPERATORZYPOWIAZANI && mode == Const.ActivityListModes.LIST) {
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycji", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_KORESPONDENCJADZIENNIK_OK && mode == Const.ActivityListModes.LIST) {
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_ZADANIA && mode == Const.ActivityListModes.LIST) {
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_ZAMHEAD && mode == Const.ActivityListModes.LIST) {
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_ZAMDETAIL && mode == Const.ActivityListModes.LIST) {
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_ZASOBYREZERWACJE && mode == Const.ActivityListModes.LIST) {
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_FAKHEAD && mode == Const.ActivityListModes.LIST) {
			fv.clear("");
			fv.getItems().add(new FilterValue("anulowany", 1, Value.getValue(false, 3), "nie", true, false));
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
			// Example: docType 127 adds idtypu 2 labelled sales, and 138 adds idtypu 1 labelled
			// purchase; any other docType leaves the type unfiltered.
			if (docType == 127) {
				fv.getItems().add(new FilterValue("idtypu", 1, Value.getValue(2, 2), "Sprzedaż", true, false));
			}
			if (docType == 138) {
				fv.getItems().add(new FilterValue("idtypu", 1, Value.getValue(1, 2), "Zakup", true, false));
			}
		}
		
		else if (entityId == Const.TableId.T_FAKDETAIL && mode == Const.ActivityListModes.LIST) {
			// Invoice lines are always filtered to the sales type and to invoices not cancelled,
			// whatever docType is.
			fv.clear("");
			fv.getItems().add(new FilterValue("idtypu", 1, Value.getValue(2, 2), "Sprzedaż", true, false));
			fv.getItems().add(new FilterValue("anulowany", 1, Value.getValue(false, 3), "nie", true, false));
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else if (entityId == Const.TableId.T_WIADOMOSCHEAD_OK && mode == Const.ActivityListModes.LIST) {
			// Messages are tied to the record by object id plus table id, not by a project key.
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
			fv.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2), "Projekty", true, true));
		}
		
		else if (entityId == Const.TableId.T_ZALACZNIKI && mode == Const.ActivityListModes.LIST) {
			fv.clear("arc");
			fv.getItems().add(new FilterValue("idinwestycji", 1, Value.getValue(getRecordId(), 2), getValueString("nazwa"), true, true));
		}
		
		else {
			// Anything not handled here uses the base filters, and their result is returned
			// unchanged.
			fv = super.onGetListFilterValues(entityId, mode, key, fv, extras, docType);
		}
		return fv;
	}

	@Override
	protected void onChoose(String name, int recordId, ArrayList<Integer> selectedIds, int entityId, int menuId) {
		// Only the stage chooser is handled here; recordId is the chosen stage, passed to each
		// creator along with the form's client and contact.
		super.onChoose(name, recordId, selectedIds, entityId, menuId);
		if (name.equals("idetapu")) {
			switch (menuId) {
				case 108: dodajKorespondencje(-1, 0, "", "", getValueInteger("idkontrahenta"), getValueInteger("idadresata"), -1, -1, -1, 0, -1, -1, recordId, 0); break;
				case 109: dodajZadanie("", "", getValueInteger("idkontrahenta"), getValueInteger("idadresata"), -1, recordId, 0); break;
				case 107: wyslijEmail("", "", null, null, -1, 0, -1, -1, -1, recordId, null, 1); break;
				case 126: dodajRezerwacje(getValueInteger("idkontrahenta"), getValueInteger("idadresata"), -1, recordId, 0); break;
				case 131: dodajZamowienie(getValueInteger("idkontrahenta"), getValueInteger("idadresata"), recordId, 1); break;
			}
		}
	}

	/**
	 * Returns JSON defaults for a row added from a child list, so the new row is linked to this
	 * record; attachments get them only outside view mode, otherwise the base class answers.
	 */
	@Override
	protected String onGetListAddItemValues(int entityId) throws JSONException {
		if (entityId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW) {
			return new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();
		}
		if (entityId == Const.TableId.T_WIADOMOSCHEAD_OK) {
			return new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId()).toString();
		}
		if (entityId == Const.TableId.T_GRUPYADRESATOW) {
			return new JSONObject().put("idinwestycji", getRecordId()).toString();
		}
		if (entityId == Const.TableId.T_GRUPYINWESTYCJI) {
			return new JSONObject().put("idinwestycji", getRecordId()).toString();
		}
		if (entityId == Const.TableId.T_OPERATORZYPOWIAZANI) {
			return new JSONObject().put("idinwestycji", getRecordId()).toString();
		}
		if (entityId == Const.TableId.T_INWESTYCJATOWARY) {
			return new JSONObject().put("idinwestycji", getRecordId()).toString();
		}
		// Stages are linked with the key "idinwestycja", while the other child lists here use
		// "idinwestycji".
		if (entityId == Const.TableId.T_INWESTYCJAETAP) {
			return new JSONObject().put("idinwestycja", getRecordId()).toString();
		}
		return super.onGetListAddItemValues(entityId);
	}
	
	@Override
	protected void onAfterSetValue(MetadataItem item) {
		super.onAfterSetValue(item);
		// In add mode, picking a non-empty client copies its address into the form through
		// przepiszAdres.
		if (getMode() == Const.ActivityItemModes.ADD && item.is(IDKONTRAHENTA) && !isEmpty(IDKONTRAHENTA)) {
			przepiszAdres(item.getValue().asInteger());
		}
		// Outside view mode this runs for every client change, clearing included, unlike the
		// add-mode check above.
		if (getMode() != Const.ActivityItemModes.VIEW && item.is(IDKONTRAHENTA)) {
			pobierzDaneDoMonitu(getValueInteger(IDKONTRAHENTA));
		}
		// A non-empty phase fetches that phase's probability; onResponse fills it in later.
		if (getMode() != Const.ActivityItemModes.VIEW && item.is(IDFAZA) && !item.isEmpty()) {
			pobierzPrawdopodobienstwo(item.getValue().asInteger());
		}
		if (getMode() != Const.ActivityItemModes.VIEW) {
			// Keeps start no later than end: with start 100 and end 50, moving start sets end to
			// 100, and moving end sets start to 50. The other date changes only if it is editable.
			if (item.is(DATASTART) && getValueLong(DATASTART) > getValueLong(DATAKONIEC) && !getItem(DATAKONIEC).getReadOnly()) {
				setValueLong(DATAKONIEC, getValueLong(DATASTART) + 0L);
			}
			if (item.is(DATAKONIEC) && getValueLong(DATASTART) > getValueLong(DATAKONIEC) && !getItem(DATASTART).getReadOnly()) {
				setValueLong(DATASTART, getValueLong(DATAKONIEC) - 0L);
			}
		}
		// the option to finish all stages appears only when a result is set for the first time
		if (getMode() == Const.ActivityItemModes.EDIT && item.is(IDWYNIK)) {
			setControlShowing(ZAKONCZWSZYSTKIEETAPY, !activityVars().getBoolean("idwynikempty") || item.isEmpty() ? false : true);
		}
	}

	/**
	 * Asks for the "infointeger" field of the dictionary row with this id; the task id lets
	 * onResponse route the answer.
	 */
	private void pobierzPrawdopodobienstwo(int idslownik) {
		RequestGetFields req = new RequestGetFields(Const.TableId.T_SLOWNIK, idslownik);
		req.setTaskId(Const.Tasks.POBIERZ_INFOINTEGER);
		req.setCancellable(true);
		req.add("infointeger");
		executeRequest(req);
	}

	/**
	 * Ids of zero or below are skipped. City, region and country are asked for both as ids and as
	 * names, so przepiszPole can store each name with its id.
	 */
	private void przepiszAdres(int idkontrahenta) {
		if (idkontrahenta > 0) {
			RequestGetFields req = new RequestGetFields(Const.TableId.T_KONTRAHENT, idkontrahenta);
			req.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
			req.setCancellable(true);
			req.add(ADRES);
			req.add("adresdom");
			req.add("adresmieszkanie");
			req.add(KODPOCZTOWY);
			req.add(IDMIASTO);
			req.add(IDWOJEWODZTWO);
			req.add(IDKRAJ);
			req.add("miasto");
			req.add("wojewodztwo");
			req.add("panstwo");
			dodajPolaDoMonitu(req);
			executeRequest(req);
		}
	}

	/**
	 * The base class may already have handled the response, so processed responses are skipped;
	 * each branch below marks its own response processed, even on error.
	 */
	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		if (response.isProcessed())
			return;
		if (response.getRequest().getTaskId() == Const.Tasks.POBIERZ_DANE_KONTRAHENTA) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				DataSet ds = rp.getDataSet();
				// Each field is read as a key/value row with an empty string default; street,
				// house and flat number are joined by Utils.formatAdres into one address.
				String adres = ds.getValueString("key", ADRES, "value", "");
				String adresdom = ds.getValueString("key", "adresdom", "value", "");
				String adresmieszkanie = ds.getValueString("key", "adresmieszkanie", "value", "");
				adres = Utils.formatAdres(adres, adresdom, adresmieszkanie, "", "");
				setValueString(ADRES, adres);
				przepiszPole(ds, KODPOCZTOWY, KODPOCZTOWY);
				przepiszPole(ds, IDMIASTO, IDMIASTO, "miasto");
				przepiszPole(ds, IDWOJEWODZTWO, IDWOJEWODZTWO, "wojewodztwo");
				przepiszPole(ds, IDKRAJ, IDKRAJ, "panstwo");
				// The same data set, which also holds the fields added by dodajPolaDoMonitu, is
				// passed on after the address is filled in.
				monitPoWyborzeKontrahenta(getTableId(), rp.getDataSet());
			} else {
				processResponseError(response);
			}
			response.setProcessed(true);
		}
		if (response.getRequest().getTaskId() == Const.Tasks.POBIERZ_INFOINTEGER) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				// Reads the row for the phase now in the form, not the one requested, so a phase
				// changed again meanwhile gives its own row or the default.
				rp.setCurrent(Const.TableId.T_SLOWNIK, getValueInteger(IDFAZA));
				int prawdopodobienstwo = rp.getValueInteger("infointeger", -1);
				// Only 1 to 100 is taken: a missing value gives the default -1, and 0 or anything
				// above 100 leaves the probability as it was.
				if (prawdopodobienstwo > 0 && prawdopodobienstwo <= 100) {
					setValueInteger(PRAWDOPODOBIENSTWO, prawdopodobienstwo);
				}
			} else {
				processResponseError(response);
			}
			response.setProcessed(true);
		}
	}

	/**
	 * The data set holds one key/value row per field. The name is read before the id is located,
	 * because locate moves the current row; if either key is missing nothing is set.
	 */
	private void przepiszPole(DataSet ds, String keySource, String keyTarget, String keyValueTarget) {
		if (ds.locate("key", keyValueTarget)) {
			String displayValue = ds.getValue("value").asString();
			if (ds.locate("key", keySource)) {
				int idvalue = ds.getValue("value").asInteger();
				// The name is cached under the field's dictionary with the id, so the control can
				// show its label once the value is set and refreshed.
				itemController.putCachedValue(getItem(keyTarget).getDictionary(), idvalue, displayValue);
				setValueIntegerAndRefresh(keyTarget, idvalue);
			}
		}
	}

	/**
	 * Copies the text as is; a missing key leaves the target field unchanged.
	 */
	private void przepiszPole(DataSet ds, String keySource, String keyTarget) {
		if (ds.locate("key", keySource)) {
			setValueString(keyTarget, ds.getValue("value").asString());
		}
	}
	
	/**
	 * Opening the contact chooser with no client set only shows a toast and returns false, which
	 * cancels the choice.
	 */
	@Override
	protected boolean onBeforeChooseValue(MetadataItem item) {
		if (item.is(IDADRESATA) && isEmpty(IDKONTRAHENTA)) {
			getApp().toastShort("Najpierw wybierz kontrahenta");
		} else {
			return super.onBeforeChooseValue(item);
		}
		return false;
	}
	
	/**
	 * Same rule for the options menu of the contact field: no client, no options.
	 */
	@Override
	protected boolean onBeforeOptions(MetadataItem item, boolean showTitle) {
		if (item.getKey().equals(IDADRESATA) && isEmpty(IDKONTRAHENTA)) {
			getApp().toastShort("Najpierw wybierz kontrahenta");
		} else {
			return super.onBeforeOptions(item, showTitle);
		}	
		return false;
	}
	
	/**
	 * A client change to a different id clears the contact, since the contact chooser is filtered
	 * by client; setting the same id keeps it.
	 */
	@Override
	protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
		if (item.getKey().equals(IDKONTRAHENTA)) {
			if (item.getValue().asInteger() != newValue.asInteger()) {
				setValueEmpty(IDADRESATA);
			}
		}
		return super.onBeforeSetValue(item, newValue);
	}
}
