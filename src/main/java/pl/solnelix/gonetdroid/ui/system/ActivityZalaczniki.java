/*
 * Lists attachments and adds two list actions to ActivityList: opening the clicked attachment's
 * file, and attaching photos to a record when the list's stored values name both a table and a
 * record. The table and record ids are parsed from listController.getValues() as JSON on every
 * call, so they follow whatever values the list currently holds. After photos are attached the
 * list is refreshed. zmienStatus and zmienStan build one ItemData per selected row and send them
 * all in a single RequestUpdateItems.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.requests.RequestUpdateItems;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityZalaczniki extends ActivityList {

    /*
     * ACTIONS
     */
    private static final int MENU_OTWORZ = 302;
    private static final int MENU_DODAJ_ZDJECIA = 304;

    @Override
    protected void onGetListActions(Menu menu) {
        super.onGetListActions(menu);
        addListAction(MENU_OTWORZ, "Otwórz", 192, 6, 401, false, true, null, true);
        // Both ids must be positive. getAddValue returns -1 when a key is absent or the values
        // can't be parsed, so values of {"idtabeli":12} alone hide the photo action.
        if (getAddTableId() > 0 && getAddRecordId() > 0) {
            addListAction(MENU_DODAJ_ZDJECIA, "Dodaj zdjęcia ...", 901, 1, 51, false);
        }
    }

    /*
     * ON CLICK
     */
    @Override
    public boolean onExtrasClick(final int extra, final int id) {
        boolean processed = true;
        switch (extra) {

            case MENU_OTWORZ:
                otworzPlikRekordu(Const.TableId.T_ZALACZNIKI, id);
                break;

            case MENU_DODAJ_ZDJECIA:
                dodajZdjecia(getAddTableId(), getAddRecordId());
                break;

            default:
                // Extras not handled here go to the base class, and its result becomes the return
                // value.
                processed = super.onExtrasClick(extra, id);
                break;

        }
        return processed;
    }

    @Override
    protected void onPhotosAttached(int idtabeli, int idrekordu, int count) {
        super.onPhotosAttached(idtabeli, idrekordu, count);
        // Runs after the base handling so the reloaded list can include the newly attached photos.
        refresh();
    }

    private int getAddTableId() {
        return getAddValue("idtabeli");
    }

    private int getAddRecordId() {
        return getAddValue("idrekordu");
    }

    private int getAddValue(String key) {
        // A null controller or an empty values string yields -1 without parsing. The keys match
        // those ActivityZasob.onGetListAddItemValues writes for table 48, so
        // {"idrekordu":7,"idtabeli":12,...} gives 7 and 12.
        if (listController != null && !Utils.isEmpty(listController.getValues())) {
            try {
                JSONObject obj = new JSONObject(listController.getValues());
                // optInt falls back to -1 for a missing or non-numeric key. A malformed string
                // throws in the constructor, the exception is swallowed, and the result is also
                // -1.
                return obj.optInt(key, -1);
            } catch (Exception e) { /* nothing to do */ }
        }
        return -1;
    }

    /*---------------------------------------*/
    // METODY

    /**
     * METODY ZMIANY STATUSU, STANU
     */
    // Zmien status
    protected void zmienStatus(int status) {
        // Status 1 is checked against the acceptance right and any other status against the
        // cancel/hold right. Nothing is sent when the check fails.
        if (Utils.in(status, new int[]{1}) ? hasRightToast(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA) : hasRightToast(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE)) {
            ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
            HashMap<String, Object> values = new HashMap<String, Object>(1);
            switch (status) {

                // Zaakceptowane
                case 1:
                    values.put("dataakceptacji", Utils.currentDate());
                    break;

                // Anulowane
                case 2:
                    values.put("dataanulacji", Utils.currentDate());
                    break;


                default:
                    break;
            }
            // Status
            values.put("status", status);

            // The same values map instance is passed for every selected id, so all rows get
            // identical fields. With no selection the request carries an empty list.
            for (int i = 0; i < listController.selectedCount(); i++) {
                ItemData item = new ItemData(Const.TableId.T_ZAMHEAD, listController.getSelected().get(i), null, values);
                data.add(item);
            }

            RequestUpdateItems request = new RequestUpdateItems(data, 1);
            this.executeRequest(request);
        }
    }

    // Zmien stan
    protected void zmienStan(int stan) {
        // Stan 1 and 2 need the realization right, while other values such as 4 pass without it.
        // On refusal the else branch calls hasRightToast for that same right.
        if (hasRight(Const.Rights.UPR_ZAMOWIENIA_REALIZACJA_ODBIOR) || !Utils.in(stan, new int[]{1, 2})) {
            ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
            HashMap<String, Object> values = new HashMap<String, Object>(1);
            switch (stan) {

                // Zrealizowane
                case 2:
                    values.put("datarealizacji", Utils.currentDate());
                    break;
            }
            // Stan zamowienia
            values.put("stan", stan);

            for (int i = 0; i < listController.selectedCount(); i++) {
                ItemData item = new ItemData(Const.TableId.T_ZAMHEAD, listController.getSelected().get(i), null, values);
                data.add(item);
            }

            RequestUpdateItems request = new RequestUpdateItems(data, 1);
            this.executeRequest(request);
        } else {
            hasRightToast(Const.Rights.UPR_ZAMOWIENIA_REALIZACJA_ODBIOR);
        }
    }

}
