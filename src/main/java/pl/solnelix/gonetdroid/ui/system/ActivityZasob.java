/*
 * Item screen for a resource record. It adds context actions for reservations, attachments,
 * messages and archiving, and routes their clicks to list screens or add dialogs. When those lists
 * open, onGetListFilterValues pins them to this record and onGetListAddItemValues supplies the
 * JSON defaults for new attachments and messages. It also keeps ilosc at 1 for resources marked
 * osoba: setting osoba forces the value, and editing ilosc is refused while osoba is true.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityZasob extends ActivityItem {

    /**
     * Field names used to read and write this record's values.
     */
    private static final String ARC = "arc";
    private static final String IDPOWIAZANY = "idpowiazany";
    private static final String NAZWA = "nazwa";
    private static final String ILOSC = "ilosc";
    private static final String OSOBA = "osoba";

	/*---------------------------------------*/
	// METODY

    /**
     * METODY OPCJI KONTEKSTU, MENU I AKCJI
     */
    // Get context detail [ITEM ONLY] actions
    @Override
    protected void onGetContextDetailActions() {
        super.onGetContextDetailActions();
        addContextAction(126, "Dodaj rezerwację ...", "", 956, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZASOBY_DODAWANIE_REZERWACJI, 13);
        addContextAction(125, "Rezerwacje ...", "Wyświetl rezerwacje tego zasobu ...", 955, ContextAction.EXTRA, false, true, true);
        addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tym zasobem ...", 543, ContextAction.EXTRA, false, true, true);
        addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tym zasobem ...", 965, ContextAction.ADD, false, true, false);
        addContextAction(264, "Dodaj zdjęcia ...", "Dodaj zdjęcia z galerii jako załączniki tego zasobu", 901, ContextAction.ADD, false, true, false);
        addContextAction(115, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tym zasobem ...", 949, ContextAction.EXTRA, false, true, true);
        addContextAction(116, "Dodaj wiadomość ...", "", 950, ContextAction.ADD, false, true, true);
        // The archive actions depend on the current arc value. An unarchived record shows Do
        // archiwum, an archived one shows Z archiwum, and a record without an arc field gets
        // neither.
        if (fieldExists(ARC) && !getValueBoolean(ARC)) {
            addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
        }
        if (fieldExists(ARC) && getValueBoolean(ARC)) {
            addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);
        }
    }

    // Context all item click
    @Override
    public boolean onExtrasClick(final int menuId, final int id) {
        boolean processed = true;
        // The base class gets the first chance to handle the click. The switch runs only for ids
        // it leaves unhandled, and processed becomes false only for ids that neither handles.
        if (!super.onExtrasClick(menuId, id)) {
            processed = true;
            switch (menuId) {

                // Lista zalacznikow
                case 114:
                    // The 48/3, 45/3 and 58/3 pairs opened here are exactly the cases
                    // onGetListFilterValues narrows to this record.
                    startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, menuId, Const.TableId.T_ZASOBY);
                    break;

                // Lista wiadomosci
                case 115:
                    startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menuId);
                    break;

                // Dodaj wiadomość w menu
                case 116:
                    // The record's idpowiazany value is passed as a one-element Integer array,
                    // together with this record's table and id.
                    dodajWiadomosc("", "", new Integer[]{getValueInteger("idpowiazany")}, getTableId(), getRecordId(), 0);
                    break;

                // Dodaj załącznik w menu
                case 117:
                    // dodajZalacznik runs inside the callback given to getNewRecordId, so
                    // getRecordId() is read when that runnable executes rather than at click time.
                    getNewRecordId(new Runnable() {
                        @Override
                        public void run() {
                            dodajZalacznik(getTableId(), getRecordId(), 0);
                        }
                    });
                    break;

                // Lista rezerwacji zasobu
                case 125:
                    startListActivity(Action.getEmpty(Const.TableId.T_ZASOBYREZERWACJE, 3), 0, true, menuId);
                    break;

                // Dodaj rezerwację w menu
                case 126:
                    // Only the third argument is set, to this record's id; the others are -1.
                    dodajRezerwacje(-1, -1, getRecordId(), -1, 0);
                    break;

                default:
                    processed = false;
                    break;

            }
        }
        return processed;
    }

	/*---------------------------------------*/
    // METODY

    // Get list item icon
    @Override
    protected int onGetIco(MetadataItem item, int ico) {
        // The idpowiazany and ilosc fields get fixed icons; every other item keeps the icon it was
        // given.
        if (item.is(IDPOWIAZANY)) {
            return 666;
        }
        if (item.is(ILOSC)) {
            return 860;
        }
        return ico;
    }

	/*---------------------------------------*/
    // LISTY

    /**
     * GET ADD ITEM VALUES
     */
    // Get add item values
    @Override
    protected String onGetListAddItemValues(int tableId) throws JSONException {
        // In mode 2, table 48 falls through to the base class. Otherwise record 7 in table 12
        // gives {"idrekordu":7,"idtabeli":12,"typzalacznika":0,"baza":12}, and idtabeli and
        // idrekordu are the keys ActivityZalaczniki.getAddValue reads.
        if (tableId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW) {
            return new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();
        }
        if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK) {
            return new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId()).toString();
        }
        return super.onGetListAddItemValues(tableId);
    }

    /**
     * GET LIST FILTER VALUES
     */
    @Override
    protected FilterValues onGetListFilterValues(int tableId, int compId, String queryName, FilterValues filterValues, Intent data, int resultCode) {
        if (tableId == Const.TableId.T_ZALACZNIKI && compId == Const.ActivityListModes.LIST) {
            // Any arc filter is dropped, then a fixed idzasobu filter equal to this record's id is
            // added, labelled with the record's nazwa.
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idzasobu", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK && compId == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC);
            // Messages are filtered on two fields: this record's id as idobiektu and its table id
            // as idtabeli, the second labelled Zasób.
            filterValues.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
            filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2), "Zasób", true, true));
        }
        else if (tableId == Const.TableId.T_ZASOBYREZERWACJE && compId == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idzasobu", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
        }
        else {
            // Only other table/component pairs reach the base class, and data and resultCode are
            // used only there.
            filterValues = super.onGetListFilterValues(tableId, compId, queryName, filterValues, data, resultCode);
        }
        return filterValues;
    }

    /**
     * VALUES
     */
    // Get metadata items
    @Override
    protected void onGetMetadataItems() {
        super.onGetMetadataItems();
    }

    // Action on value set from list
    @Override
    protected void onAfterSetValue(MetadataItem item) {
        super.onAfterSetValue(item);
        // Turning osoba on forces ilosc to 1; turning it off leaves ilosc as it was.
        if (item.is(OSOBA) && getValueBoolean(OSOBA)) {
            setValueInteger(ILOSC, 1);
        }
    }

    // Can value be changed?
    @Override
    protected boolean onBeforeChooseValue(MetadataItem item) {
        // Returning false refuses the edit, so while osoba is true ilosc stays at the 1 set in
        // onAfterSetValue.
        if (item.is(ILOSC) && getValueBoolean(OSOBA)) {
            getApp().toastLong("Dla zasobów osobowych ilość musi być 1!");
            return false;
        }
        return super.onBeforeChooseValue(item);
    }

}
