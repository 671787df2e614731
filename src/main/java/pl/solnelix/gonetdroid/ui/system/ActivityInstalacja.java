/*
 * Runs the item screen for one installation record, the record that getRecordId() identifies in
 * T_INSTALACJE, by overriding hooks of ActivityItem. The base class calls these hooks to build the
 * context menu, dispatch menu clicks, set the filters of child lists opened from here, and prefill
 * new child records. It also calls them to guard and cascade edits of the IDKONTRAHENTA field and
 * to react to the prompt fields fetched after that field is chosen. The call, SMS, map and route
 * actions each build a RequestGetFields, run it with executeRequest and finish in its response
 * callback. All methods share state only through the record values read with getValue* and written
 * with setValue*.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Adres;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaKontrahenta;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaProjektu;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

/**
 * instalacje
 */
public class ActivityInstalacja extends ActivityItem implements KorespondencjaKontrahenta, KorespondencjaProjektu {

    private static final String NAZWA = "nazwa";
    /**
     * Public, unlike its neighbours. onAfterSetValue fills this key from IDKONTRAHENTA when it is
     * empty, and zadzwon/wyslijSms treat it as a separate number source.
     */
    public static final String IDODBIORCY = "idodbiorcy";
    private static final String DATAURUCHOMIENIA = "datauruchomienia";
    private static final String IDTYPU = "idtypu";
    private static final String IDSERWISANTA = "idserwisanta";
    private static final String UWAGI = "uwagi";
    private static final String OPIS = "opis";
    private static final String IDETAPU = "idetapu";
    private static final String TERMINPRZEGLADU = "terminprzegladu";
    private static final String IDKONTAKT = "idkontakt";
    private static final String ARC = "arc";

    /**
     * The only key of this public group read below is IDMIEJSCAINSTALACJI. It gates the map and
     * route actions, is cleared when IDKONTRAHENTA changes, and can be auto-filled by
     * monitPoWyborzeKontrahenta.
     */
    public static final String IDMIEJSCAINSTALACJI ="idmiejscainstalacji";
    public static final String NAZWAMSC ="nazwamiejsca";
    public static final String ADRESMSC ="adresins";
    public static final String KODPOCZTOWYMSC ="kodpocztowyins";
    public static final String MIASTOMSC ="miastoins";
    public static final String KIERUNEKMSC ="kierunekins";
    public static final String WOJEWODZTWOMSC ="wojewodztwoins";
    public static final String PANSTWOMSC ="panstwoins";
    public static final String IDKRAJMSC ="idkrajins";
    public static final String IDWOJEWODZTWOMSC ="idwojewodztwoins";
    public static final String IDMIASTOMSC ="idmiastoins";
    public static final String TELEFON1MSC ="telefon1ins";
    public static final String TELEFON2MSC ="telefon2ins";
    public static final String TELEFONKOMORKOWYMSC ="telefonkomorkowyins";

    /**
     * Central key of the screen: it gates choosing IDKONTAKT and IDMIEJSCAINSTALACJI, scopes the
     * choose lists and prefills most new child records.
     */
    public static final String IDKONTRAHENTA = "idkontrahenta";

    /**
     * Lists every key that the methods below read with getValue*, isEmpty or getDisplayValue,
     * including ARC, which decides the archive menu entry. A key read below but missing here would
     * have no value to return.
     */
    @Override
    protected String[] getRequiredFields() {
        return new String[] {
                IDKONTRAHENTA,
                IDODBIORCY,
                NAZWA,
                DATAURUCHOMIENIA,
                IDTYPU,
                IDSERWISANTA,
                OPIS,
                UWAGI,
                IDETAPU,
                TERMINPRZEGLADU,
                IDMIEJSCAINSTALACJI,
                IDKONTAKT,
                ARC};
    }

    @Override
    protected void onGetMetadataItems() {
        switch (getMode()) {
            default:
                break;
        }
    }

    /**
     * Builds the context menu after the base entries. Each addContextAction call passes a menu id
     * that onExtrasClick switches on. Some calls add a right constant and a trailing number; their
     * meaning lies in addContextAction.
     */
    @Override
    protected void onGetContextDetailActions() {
        // Called first so the base entries come before these; onExtrasClick likewise asks the base
        // first.
        super.onGetContextDetailActions();

        // The four contact and location actions come first. Their handlers check at click time
        // whether a phone or place source exists, so they are added unconditionally.
        addContextAction(MENU_ZADZWON, "Zadzwoń ...", "", 968, ContextAction.EXTRA, true, true, true);
        addContextAction(MENU_WYSLIJSMS, "Wyślij sms ...", "", 574, ContextAction.EXTRA, true, true, true);
        addContextAction(MENU_FINDONMAP, "Na mapie ...", "", 969, ContextAction.EXTRA, true, true, true);
        addContextAction(MENU_DIRECTIONS, "Dojazd ...", "", 970, ContextAction.EXTRA, true, true, true);

        addContextAction(MENU_DODAJZADANIE, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
        addContextAction(MENU_DELETEITEM, "Usuń", "Usuń instalację", 109, ContextAction.MORE, false, false, true, Const.Rights.UPR_SERWIS_INSTALACJE_USUWANIE);
        // The ARC value decides which of the two archive entries is shown: false adds only
        // MENU_ARCHIVE, true adds only MENU_UNARCHIVE. Neither id is handled in onExtrasClick
        // here, so their clicks rely on super.onExtrasClick.
        if (!getValueBoolean(ARC))
            addContextAction(MENU_ARCHIVE, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
        if (getValueBoolean(ARC))
            addContextAction(MENU_UNARCHIVE, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);

        // Each list entry opens a child list that onGetListFilterValues later restricts to this
        // installation. The matching add entries get their defaults from onGetListAddItemValues.
        addContextAction(MENU_ZADANIA, "Zadania ...", "Wyświetl zadania związane z tą instalacją ...", 155, ContextAction.EXTRA, false, true, true);
        addContextAction(MENU_ZALACZNIKI, "Załączniki ...", "Wyświetl załączniki związane z tą instalacją ...", 543, ContextAction.EXTRA, false, true, true);
        addContextAction(MENU_ZALACZNIK_DODAJ, "Dodaj załącznik", "Dodaj nowy załącznik związany z tą instalacją ...", 965, ContextAction.ADD, false, true, false);
        addContextAction(MENU_WIADOMOSCI, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tą instalacją ...", 949, ContextAction.EXTRA, false, true, true);
        addContextAction(MENU_WIADOMOSC_DODAJ, "Dodaj wiadomość ...", "", 950, ContextAction.ADD, false, true, true);

        addContextAction(MENU_DODAJZAMOWIENIE, "Dodaj zamówienie ...", "", 425, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZAMOWIENIA_DODAWANIE, 14);
        addContextAction(MENU_ZAMOWIENIA, "Zamówienia / oferty ...", "Wyświetl zamówienia / oferty związane z tą instalacją ...", 424, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZAMOWIENIA_REJESTR, 14);

        addContextAction(MENU_DODAJKONTRAHENTAPOWIAZANEGO, "Dodaj kontrahenta powiązanego ...", "", 452, ContextAction.ADD, false, true, true, null, 16);
        addContextAction(MENU_POWIAZANI, "Kontrahenci powiązani ...", "Wyświetl kontrahentów powiązanych z tą instalacją ...", 451, ContextAction.EXTRA, false, true, true, null, 16);

        addContextAction(MENU_DODAJURZADZENIE, "Dodaj urządzenie ...", "", 447, ContextAction.ADD, false, true, true, Const.Rights.UPR_SERWIS_URZADZENIA_NOWA, 16);
        addContextAction(MENU_DODAJPRZEGLAD, "Dodaj przegląd ...", "", 448, ContextAction.ADD, false, false, true, Const.Rights.UPR_SERWIS_PRZEGLADY_NOWA, 16);
        addContextAction(MENU_PRZEGLADY, "Przeglądy ...", "Wyświetl przeglądy związane z tą instalacją ...", 993, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_SERWIS_PRZEGLADY_REJESTR, 16);
        addContextAction(MENU_URZADZENIA, "Urządzenia ...", "Wyświetl urządzenia związane z tą instalacją ...", 653, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_SERWIS_URZADZENIA_REJESTR, 16);

        addContextAction(MENU_ZADANIATOWARY, "Towary ...", "", 66, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZADANIATOWARY_REJESTR);
        addContextAction(MENU_ZADANIAPRACE, "Prace ...", "", 151, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZADANIAPRACE_REJESTR_PRAC);
    }

    /**
     * Returns true when a click was handled. The base gets the first chance, so an id it handles
     * never reaches the switch. Ids not matched here, such as MENU_DELETEITEM or MENU_ARCHIVE,
     * fall through to false.
     */
    @Override
    public boolean onExtrasClick(int menuId, int id) {

        if (super.onExtrasClick(menuId, id))
            return true;

        switch (menuId) {
            case MENU_ZADZWON:
                zadzwon();
                return true;
            case MENU_WYSLIJSMS:
                wyslijSms();
                return true;
            case MENU_DODAJZADANIE:
                // Passes the record's IDKONTRAHENTA, IDKONTAKT and IDETAPU values and this
                // installation's id, so the new task starts linked to the same party, contact and
                // stage.
                dodajZadanie("", "", getValueInteger(IDKONTRAHENTA), getValueInteger(IDKONTAKT), -1, getValueInteger(IDETAPU), getRecordId(), -1, 0);
                return true;
            case MENU_DODAJPRZEGLAD:
                dodajPrzeglad(getRecordId(), -1, 0, 1);
                return true;
            case MENU_ZALACZNIK_DODAJ:
                // dodajZalacznik runs inside the Runnable given to getNewRecordId, so
                // getRecordId() is read when that callback runs, not when the menu is clicked.
                getNewRecordId(new Runnable() {
                    @Override
                    public void run() {
                        dodajZalacznik(getTableId(), getRecordId(), 0);
                    }
                });
                return true;
            case MENU_WIADOMOSC_DODAJ:
                // The message is linked by table id and record id, the same pair that the
                // T_WIADOMOSCHEAD_OK filter and the list-add defaults use.
                dodajWiadomosc(getValueString(NAZWA), "", null, getTableId(), getRecordId(), 0);
                return true;
            case MENU_ZALACZNIKI:
                // Unlike the other list openings, this call also passes T_INSTALACJE. The
                // attachment list's filter itself is built in onGetListFilterValues from
                // getRecordId().
                startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, menuId, Const.TableId.T_INSTALACJE);
                return true;
            case MENU_ZADANIA:
                startListActivity(Action.getEmpty(Const.TableId.T_ZADANIA, 3), 0, true, menuId);
                return true;
            case MENU_WIADOMOSCI:
                startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menuId);
                return true;
            case MENU_FINDONMAP:
            case MENU_DIRECTIONS:
                // The map and route actions share one path. Without a chosen installation place
                // they only show a toast. Otherwise wybierzAdres fetches the place's address and
                // later dispatches on menuId to naMapie or pokazDojazd.
                if (isEmpty(IDMIEJSCAINSTALACJI))
                    getApp().toastShort("Nie wybrano miejsca instalacji!");
                else wybierzAdres(menuId);
                return true;
            case MENU_DODAJURZADZENIE:
                dodajUrzadzenie(getValueInteger(IDKONTRAHENTA), getRecordId(), -1, 0);
                return true;
            case MENU_URZADZENIA:
                startListActivity(Action.getEmpty(Const.TableId.T_URZADZENIA, 3), 0, true, menuId);
                return true;
            case MENU_ZAMOWIENIA:
                startListActivity(Action.getEmpty(Const.TableId.T_ZAMHEAD, 3), 0, true, menuId);
                return true;
            case MENU_DODAJZAMOWIENIE:
                dodajZamowienie(getValueInteger(IDKONTRAHENTA), getValueInteger(IDKONTAKT), getValueInteger(IDETAPU), getRecordId(), 0);
                return true;
            case MENU_POWIAZANI:
                startListActivity(Action.getEmpty(Const.TableId.T_KONTRAHENCIINSTALACJE, 3), 0, true, menuId);
                return true;
            case MENU_DODAJKONTRAHENTAPOWIAZANEGO:
                dodajKontrahentaInstalacji(getRecordId(), 0);
                return true;
            case MENU_PRZEGLADY:
                startListActivity(Action.getEmpty(Const.TableId.T_PRZEGLADY, 3), 0, true, menuId);
                return true;
            case MENU_ZADANIAPRACE:
                startListActivity(Action.getEmpty(Const.TableId.T_ZADANIAPRACE, 3), 0, true, menuId);
                return true;
            case MENU_ZADANIATOWARY:
                startListActivity(Action.getEmpty(Const.TableId.T_ZADANIATOWARY, 3), 0, true, menuId);
                return true;
        }
        // Returning false tells the caller this id was not consumed here or by the base.
        return false;
    }

    /**
     * Menu ids compared in onExtrasClick. Together with the block near wybierzAdres, all ids in
     * this class are distinct, which the switch statements require.
     */
    private static final int MENU_ZADANIATOWARY = 302;
    private static final int MENU_ZADANIAPRACE = 303;

    /**
     * Sets the filters of lists opened from this screen. Each matched branch first clears the
     * given keys, or all filters for work and goods, so inherited values cannot widen or
     * contradict the scope. It then adds a filter tying the list to this record. Unmatched table
     * and mode pairs go to the base, and the resulting filters object is returned.
     */
    @Override
    protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String key, FilterValues filterValues, Intent intent, int menuId) {

        // The choose lists for contacts and installation places are scoped by the record's
        // IDKONTRAHENTA. onBeforeChooseValue blocks these lists while IDKONTRAHENTA is empty, so
        // the filter never carries an empty id from that path.
        if (tableId == Const.TableId.T_KONTAKTY && activityListMode == Const.ActivityListModes.CHOOSE) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
        }
        else if (tableId == Const.TableId.T_MIEJSCAINSTALACJI && activityListMode == Const.ActivityListModes.CHOOSE) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
        }
        // urządzenia
        else if (tableId == Const.TableId.T_URZADZENIA && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC);
            // Child lists use the column idinstalacji with this record's id. NAZWA is passed as
            // the filter's display text.
            filterValues.getItems().add(new FilterValue("idinstalacji", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        // przeglądy
        else if (tableId == Const.TableId.T_PRZEGLADY && activityListMode == Const.ActivityListModes.LIST) {
            // Also clears the "rodzajserwisu" filter key besides ARC, so the inspection list is
            // not narrowed by a service kind carried in the incoming filters.
            filterValues.clear(ARC, "rodzajserwisu");
            filterValues.getItems().add(new FilterValue("idinstalacji", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        // wiadomości
        else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK && activityListMode == Const.ActivityListModes.LIST) {
            // Messages are linked to any object by the pair idobiektu and idtabeli, so both are
            // added, with the fixed label "Instalacja" shown for the table.
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
            filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2), "Instalacja", true, true));
        }
        else if (tableId == Const.TableId.T_ZADANIA && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idinstalacji", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        else if (tableId == Const.TableId.T_KONTRAHENCIINSTALACJE && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idinstalacji", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        else if (tableId == Const.TableId.T_ZALACZNIKI && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idinstalacji", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        else if (tableId == Const.TableId.T_ZAMHEAD && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idinstalacji", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        else if (tableId == Const.TableId.T_ZADANIAPRACE && activityListMode == Const.ActivityListModes.LIST) {
            // clear() without keys drops every incoming filter, unlike the other branches, which
            // clear only ARC and at most one more key.
            filterValues.clear();
            filterValues.getItems().add(new FilterValue("idinstalacji", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        else if (tableId == Const.TableId.T_ZADANIATOWARY && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear();
            filterValues.getItems().add(new FilterValue("idinstalacji", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        else filterValues = super.onGetListFilterValues(tableId, activityListMode, key, filterValues, intent, menuId);
        return filterValues;
    }

    /**
     * Prefills a record created from a choose list of this screen. A new contact gets
     * IDKONTRAHENTA. A new installation place also gets NAZWA set to the display text of
     * IDKONTRAHENTA. Other actions, or action types other than 0, get the base defaults.
     */
    @Override
    protected JSONObject onGetAddItemValues(Action action, MetadataItem item) throws JSONException {
        // kontakt dla instalacji
        if (action.getTableId() == Const.TableId.T_KONTAKTY && action.getActionType() == 0)
            return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA));
        else if (action.getTableId() == Const.TableId.T_MIEJSCAINSTALACJI && action.getActionType() == 0)
            return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put(NAZWA, getDisplayValue(IDKONTRAHENTA));

        return super.onGetAddItemValues(action, item);
    }

    /**
     * Gives the default values, as a JSON string, for a record added from a child list opened
     * here. Checks run in order and the first matching table wins. For example, T_ZADANIA yields
     * IDKONTRAHENTA, "idadresata" from IDKONTAKT, "idinstalacji" from getRecordId() and IDETAPU.
     */
    @Override
    protected String onGetListAddItemValues(int tableId) throws JSONException {
        if (tableId == Const.TableId.T_URZADZENIA)// dodaj urządzenie
            return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idinstalacji", getRecordId()).toString();
        if (tableId == Const.TableId.T_ZADANIA)// dodaj zadanie
            return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idadresata", getValueInteger(IDKONTAKT)).put("idinstalacji", getRecordId()).put(IDETAPU, getValueInteger(IDETAPU)).toString();
        if (tableId == Const.TableId.T_ZAMHEAD)// dodaj zamówienie
            return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idodbiorcyfpp", getValueInteger(IDODBIORCY)).put(IDODBIORCY, getValueInteger(IDKONTAKT)).put("idinstalacji", getRecordId()).put(IDETAPU, getValueInteger(IDETAPU)).toString();
        // Attachment defaults apply only outside VIEW mode; in VIEW mode this table falls through
        // to the base method.
        if (tableId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW)// dodaj załącznik
            return new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();
        if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK) // dodaj wiadomość
            return new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId()).toString();
        if (tableId == Const.TableId.T_KONTRAHENCIINSTALACJE) // dodaj kontrahenta powiązanego
            return new JSONObject().put("idinstalacji", getRecordId()).toString();

        // Tables not listed above get the base defaults.
        return super.onGetListAddItemValues(tableId);
    }

    /**
     * Blocks the options of the IDKONTAKT and IDMIEJSCAINSTALACJI fields while IDKONTRAHENTA is
     * empty, because their choose lists are filtered by it. The toast branch falls through to
     * return false. Otherwise the base decides.
     */
    @Override
    protected boolean onBeforeOptions(MetadataItem item, boolean readOnly) {
        // nie pozwól opcji na kontaktach jeśli nie wybrano kontrahenta
        if (item.is(IDKONTAKT, IDMIEJSCAINSTALACJI) && isEmpty(IDKONTRAHENTA))
            getApp().toastShort("Najpierw wybierz kontrahenta");
        else return super.onBeforeOptions(item, readOnly);
        // Reached only after the toast, so false means the options are not shown.
        return false;
    }

    /**
     * Same guard as onBeforeOptions, applied to choosing a value. It returns false after the toast
     * and the base result otherwise.
     */
    @Override
    protected boolean onBeforeChooseValue(MetadataItem item) {
        // nie pozwól wybierać kontaktów jeśli najpierw nie wybrano kontrahenta
        if (item.is(IDMIEJSCAINSTALACJI, IDKONTAKT) && isEmpty(IDKONTRAHENTA))
            getApp().toastShort("Najpierw wybierz kontrahenta");// nie wyświetlaj listy wyboru lub rekordu
        else return super.onBeforeChooseValue(item);
        return false;
    }

    /**
     * Compares the current and new IDKONTRAHENTA values as integers. Only a real change clears the
     * place and contact, both of which were scoped by the old value. Re-setting the same id keeps
     * them.
     */
    @Override
    protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
        // wyczyść miejsce instalacji i kontakt po zmianie kontrahenta
        if (item.is(IDKONTRAHENTA) && item.getValue().asInteger() != newValue.asInteger()) {
            // Cleared before super runs, so the dependent fields are already empty when the new
            // IDKONTRAHENTA value is applied.
            setValueEmpty(IDMIEJSCAINSTALACJI);
            setValueEmpty(IDKONTAKT);
        }
        return super.onBeforeSetValue(item, newValue);
    }

    /**
     * After a value is stored, and outside VIEW mode, choosing IDKONTRAHENTA or IDODBIORCY fetches
     * prompt data for that id. The fields requested come from dodajPolaDoMonitu and are handled in
     * monitPoWyborzeKontrahenta.
     */
    @Override
    protected void onAfterSetValue(MetadataItem item) {
        super.onAfterSetValue(item);
        if (item.is(IDKONTRAHENTA) && !isEmpty(IDKONTRAHENTA) && getMode() != Const.ActivityItemModes.VIEW)
            pobierzDaneDoMonitu(getValueInteger(IDKONTRAHENTA));
        if (item.is(IDODBIORCY) && !isEmpty(IDODBIORCY) && getMode() != Const.ActivityItemModes.VIEW)
            pobierzDaneDoMonitu(getValueInteger(IDODBIORCY));
        // ustaw odbiorcę
        if (item.is(IDKONTRAHENTA) && (isEmpty(IDODBIORCY) && !isEmpty(IDKONTRAHENTA))) {
            // Defaults the recipient to IDKONTRAHENTA only while IDODBIORCY is empty. For example,
            // choosing 7 with no recipient sets IDODBIORCY to 7, while an existing recipient 9
            // stays 9. This runs in every mode, unlike the fetch above.
            setValueIntegerAndRefresh(IDODBIORCY, getValueInteger(IDKONTRAHENTA));
        }
    }

    /**
     * Adds the fields that the prompt request asks for, beyond the base ones.
     */
    @Override
    protected void dodajPolaDoMonitu(RequestGetFields rp) {
        super.dodajPolaDoMonitu(rp);
        // Read back in monitPoWyborzeKontrahenta to fill an empty NAZWA.
        rp.add("pelnanazwa");
        // The place count and default place are requested only for the IDKONTRAHENTA record, not
        // for IDODBIORCY, and only while no place is chosen. The check compares the request's
        // current record id with IDKONTRAHENTA.
        if (!isEmpty(IDKONTRAHENTA) && isEmpty(IDMIEJSCAINSTALACJI) && rp.getCurrentRecordId()==getValueInteger(IDKONTRAHENTA)) {
            rp.add("iloscmiejscinstalacji"); // przy pojedynczym miejscu instalacji ustaw to miejsce instalacji
            rp.add("iddomyslnegomiejscainstalacji");
        }
    }

    /**
     * Handles the prompt data, reading each value by its "key" entry with a fallback. It runs
     * before the base handler, so the name and place are set first.
     */
    @Override
    protected void monitPoWyborzeKontrahenta(int tableId, DataSet record) {
        // Falls back to "" when the key is absent, which the isEmpty check below treats as nothing
        // to copy. An existing NAZWA is never overwritten.
        String s = record.getValueString("key", "pelnanazwa", "value", "");
        if (!Utils.isEmpty(s) && isEmpty(NAZWA)) {
            setValueString(NAZWA, s);
        }
        // Auto-selects the place only when the count is exactly 1. For example, count 1 with
        // default 42 sets IDMIEJSCAINSTALACJI to 42, while a count of 2 or a missing count
        // (fallback 0) leaves it empty. A missing default gives -1.
        if (!isEmpty(IDKONTRAHENTA) && isEmpty(IDMIEJSCAINSTALACJI) && 1==record.getValueInteger("key", "iloscmiejscinstalacji", "value", 0)) {
            setValueIntegerAndRefresh(IDMIEJSCAINSTALACJI, record.getValueInteger("key", "iddomyslnegomiejscainstalacji", "value", -1));
        }
        super.monitPoWyborzeKontrahenta(tableId, record);
    }

    /**
     * The subtitle shows the installation's NAZWA value.
     */
    @Override
    protected String getSubtitle() {
        return getValueString(NAZWA);
    }

    /**
     * Collects phone numbers from up to four sources: IDKONTRAHENTA, IDODBIORCY, IDKONTAKT and
     * IDMIEJSCAINSTALACJI. It fetches them in one request and hands them to the inherited
     * zadzwon(PhoneNumbers).
     */
    private void zadzwon() {
        // Only when all four sources are empty does it toast and skip the request.
        if (isEmpty(IDKONTAKT) && isEmpty(IDODBIORCY) && isEmpty(IDKONTRAHENTA) && isEmpty(IDMIEJSCAINSTALACJI))
            getApp().toastShort("Nie ma do kogo zadzwonić!");
        else {
            // After each setCurrent call, the fields added next are requested for that table and
            // id. The callback selects the same pair again before reading them.
            RequestGetFields rp = new RequestGetFields();
            rp.setCancellable(true);
            if (!isEmpty(IDKONTRAHENTA)) {
                rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
                rp.add("kierunek");
                rp.add("telefon1");
                rp.add("telefon2");
                rp.add("telefonkomorkowy");
                rp.add("skrotnazwy");
            }
            if (!isEmpty(IDODBIORCY)) {
                // IDODBIORCY uses the same T_KONTRAHENT table. When it equals IDKONTRAHENTA, as
                // after the copy in onAfterSetValue, the same record is selected twice and its
                // numbers are later added under both labels.
                rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDODBIORCY));
                rp.add("kierunek");
                rp.add("telefon1");
                rp.add("telefon2");
                rp.add("telefonkomorkowy");
                rp.add("skrotnazwy");
            }
            if (!isEmpty(IDKONTAKT)) {
                rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDKONTAKT));
                rp.add("kierunek");
                rp.add("telefon1");
                rp.add("telefon2");
                rp.add("telefonkomorkowy");
                rp.add("kontakt");
            }
            if (!isEmpty(IDMIEJSCAINSTALACJI)) {
                rp.setCurrent(Const.TableId.T_MIEJSCAINSTALACJI, getValueInteger(IDMIEJSCAINSTALACJI));
                rp.add("kierunek");
                rp.add("telefon1");
                rp.add("telefon2");
                rp.add("telefonkomorkowy");
                rp.add("nazwa");
            }
            // The callback reads the ids again from the current values, not from a snapshot. The
            // checks therefore match the request only if those values are unchanged while the
            // request runs.
            rp.setOnResponseCallback(new OnResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if (response.isOK()) {
                        PhoneNumbers pn = new PhoneNumbers();
                        // The local rp shadows the request variable; it is the typed response
                        // holding the fetched fields.
                        ResponseGetFields rp = (ResponseGetFields) response;
                        if (!isEmpty(IDKONTRAHENTA)) {
                            rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
                            // Each number is passed with the record's "kierunek" value and a
                            // source label. Only the mobile number gets true as the last argument.
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefon1"), "kontrahent", false);
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefon2"), "kontrahent", false);
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "kontrahent", true);
                        }
                        if (!isEmpty(IDODBIORCY)) {
                            rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDODBIORCY));
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefon1"), "odbiorca", false);
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefon2"), "odbiorca", false);
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "odbiorca", true);
                        }
                        if (!isEmpty(IDKONTAKT)) {
                            rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDKONTAKT));
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefon1"), "kontakt", false);
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefon2"), "kontakt", false);
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "kontakt", true);
                        }
                        if (!isEmpty(IDMIEJSCAINSTALACJI)) {
                            rp.setCurrent(Const.TableId.T_MIEJSCAINSTALACJI, getValueInteger(IDMIEJSCAINSTALACJI));
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefon1"), "miejsce instalacji", false);
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefon2"), "miejsce instalacji", false);
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "miejsce instalacji", true);
                        }
                        // Every source's numbers are gathered before the single call, so the user
                        // gets one combined set. An error response skips this and goes to
                        // processResponseError.
                        zadzwon(pn);
                    }
                    else processResponseError(response);
                }
            });
            executeRequest(rp);
        }
    }

    /**
     * Same flow as zadzwon, but it requests and collects only each source's "kierunek" and
     * "telefonkomorkowy". The collected set goes to wyslijSms(PhoneNumbers, String) with an empty
     * message text.
     */
    private void wyslijSms() {
        if (isEmpty(IDKONTAKT) && isEmpty(IDODBIORCY) && isEmpty(IDKONTRAHENTA) && isEmpty(IDMIEJSCAINSTALACJI))
            getApp().toastShort("Nie ma do kogo wysłać wiadomości!");
        else {
            // Skips "telefon1" and "telefon2" because only mobile numbers are collected for SMS;
            // all of them are added with true.
            RequestGetFields rp = new RequestGetFields();
            rp.setCancellable(true);
            if (!isEmpty(IDKONTRAHENTA)) {
                rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
                rp.add("kierunek");
                rp.add("telefonkomorkowy");
                rp.add("skrotnazwy");
            }
            if (!isEmpty(IDODBIORCY)) {
                rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDODBIORCY));
                rp.add("kierunek");
                rp.add("telefonkomorkowy");
                rp.add("skrotnazwy");
            }
            if (!isEmpty(IDKONTAKT)) {
                rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDKONTAKT));
                rp.add("kierunek");
                rp.add("telefonkomorkowy");
                rp.add("kontakt");
            }
            if (!isEmpty(IDMIEJSCAINSTALACJI)) {
                rp.setCurrent(Const.TableId.T_MIEJSCAINSTALACJI, getValueInteger(IDMIEJSCAINSTALACJI));
                rp.add("kierunek");
                rp.add("telefonkomorkowy");
                rp.add("nazwa");
            }
            rp.setOnResponseCallback(new OnResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if (response.isOK()) {
                        PhoneNumbers pn = new PhoneNumbers();
                        ResponseGetFields rp = (ResponseGetFields) response;
                        if (!isEmpty(IDKONTRAHENTA)) {
                            rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "kontrahent", true);
                        }
                        if (!isEmpty(IDODBIORCY)) {
                            rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDODBIORCY));
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "odbiorca", true);
                        }
                        if (!isEmpty(IDKONTAKT)) {
                            rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDKONTAKT));
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "kontakt", true);
                        }
                        if (!isEmpty(IDMIEJSCAINSTALACJI)) {
                            rp.setCurrent(Const.TableId.T_MIEJSCAINSTALACJI, getValueInteger(IDMIEJSCAINSTALACJI));
                            pn.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "miejsce instalacji", true);
                        }
                        // The empty second argument is the message text passed with the numbers.
                        wyslijSms(pn, "");
                    }
                    else processResponseError(response);
                }
            });
            executeRequest(rp);
        }
    }

    /**
     * Menu ids used by onGetContextDetailActions, onExtrasClick and the wybierzAdres dispatch.
     * MENU_FINDONMAP and MENU_DIRECTIONS reach wybierzAdres as its actionId.
     */
    private static final int MENU_WIADOMOSCI = 115;
    private static final int MENU_ZADANIA = 113;
    private static final int MENU_WIADOMOSC_DODAJ = 116;
    private static final int MENU_ZADZWON = 105;
    private static final int MENU_WYSLIJSMS = 106;
    private static final int MENU_ZALACZNIKI = 114;
    private static final int MENU_DELETEITEM = 102;
    private static final int MENU_ARCHIVE = 103;
    private static final int MENU_UNARCHIVE = 104;
    private static final int MENU_DODAJZADANIE = 109;
    private static final int MENU_ZALACZNIK_DODAJ = 117;
    private static final int MENU_DIRECTIONS = 111;
    private static final int MENU_FINDONMAP = 110;
    private static final int MENU_DODAJURZADZENIE = 153;
    private static final int MENU_URZADZENIA = 152;
    private static final int MENU_DODAJPRZEGLAD = 157;
    private static final int MENU_DODAJZAMOWIENIE = 131;
    private static final int MENU_ZAMOWIENIA = 132;
    private static final int MENU_DODAJKONTRAHENTAPOWIAZANEGO = 363;
    private static final int MENU_POWIAZANI = 140;
    private static final int MENU_PRZEGLADY = 156;

    /**
     * Fetches the address fields of the chosen installation place, builds at most one Adres from
     * them and passes the list on. The actionId is kept final so the callback can forward it to
     * the map or route action.
     */
    private void wybierzAdres(final int actionId) {
        // pobierz adres miejsca instalacji i wyświetl do wyboru
        RequestGetFields rp = new RequestGetFields(Const.TableId.T_MIEJSCAINSTALACJI, getValueInteger(IDMIEJSCAINSTALACJI));
        rp.setCancellable(true);
        rp.add("adres");
        rp.add("kodpocztowy");
        rp.add("miasto");
        rp.setOnResponseCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields) response;
                    rp.setCurrent(Const.TableId.T_MIEJSCAINSTALACJI, getValueInteger(IDMIEJSCAINSTALACJI));
                    List<Adres> adresy = new ArrayList<>();
                    // Only the street, postcode and city are filled; the other parts are empty
                    // strings, and the last argument is the label "- miejsce instalacji".
                    Adres a = new Adres(rp.getValueString("adres"), "","", rp.getValueString("kodpocztowy"), rp.getValueString("miasto"), "", "", "- miejsce instalacji");
                    // An empty address is left out, so the list may be empty and the next overload
                    // then does nothing.
                    if (!a.isEmpty()) adresy.add(a);
                    wybierzAdres(actionId, adresy);
                }
                else processResponseError(response);
            }
        });
        executeRequest(rp);
    }
    /**
     * Picks the address to use: none returns silently, a single one is used directly, and more
     * than one is offered in a choose dialog. The overload above passes at most one entry, so from
     * there the dialog is not reached.
     */
    private void wybierzAdres(final int actionId, final List<Adres> adresy) {
        if (adresy.size()==0) return;
        if (adresy.size() == 1) wybierzAdres(actionId, adresy.get(0));
        else {
            // The chosen row index which maps back into the same list, because the dialog items
            // come from Adres.toStringArray(adresy) in list order.
            executeDialog(12, getDialogInputChooseArgs("Wybierz adres", Adres.toStringArray(adresy), -1, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog, Object value, int which) {
                    super.onSetValue(dialog, value, which);
                    wybierzAdres(actionId, adresy.get(which));
                }
            }));
        }
    }
    /**
     * Final dispatch on the original menu id. Any id other than MENU_FINDONMAP or MENU_DIRECTIONS
     * does nothing.
     */
    private void wybierzAdres(int actionId, final Adres adres) {
        switch (actionId) {
            case MENU_FINDONMAP :
                naMapie(adres);
                break;
            case MENU_DIRECTIONS :
                pokazDojazd(adres);
                break;
        }
    }

    /**
     * After a new inspection is saved (add with id > 0 in T_PRZEGLADY), it re-reads this
     * installation's TERMINPRZEGLADU from the server so the screen shows the updated value. Edits
     * and other tables trigger no request.
     */
    @Override
    protected void onAfterAddEditItem(boolean add, String key, int id, final int tableId) {
        super.onAfterAddEditItem(add, key, id, tableId);
        // dodawanie przeglądu
        if (add && tableId == Const.TableId.T_PRZEGLADY && id > 0) {
            executeRequest(new RequestGetFields(Const.TableId.T_INSTALACJE, getRecordId()).add(TERMINPRZEGLADU).setOnResponseCallback(new OnResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if (response.isOK()) {
                        ResponseGetFields rp = (ResponseGetFields) response;
                        rp.setCurrent(Const.TableId.T_INSTALACJE, getRecordId());
                        // If the response lacks the field, the current value is kept as the
                        // fallback, so the setValueLong call writes back the same number.
                        long terminprzeglądu = rp.getValueLong(TERMINPRZEGLADU, getValueLong(TERMINPRZEGLADU));
                        setValueLong(TERMINPRZEGLADU, terminprzeglądu);
                    }
                    else processResponseError(response);
                }
            }));
        }
    }

    /**
     * Required by the implemented interfaces; it returns the record's IDETAPU value.
     */
    @Override
    public int getIdEtapu() {
        return getValueInteger(IDETAPU);
    }

    /**
     * Required by the implemented interfaces; it returns the record's IDKONTRAHENTA value.
     */
    @Override
    public int getIdKontrahenta() {
        return getValueInteger(IDKONTRAHENTA);
    }
}
