/*
 * Lists message records with multi-select mode 1. It offers three list actions that onExtrasClick
 * routes by id. Mark-read and remind act on the selection. When nothing is selected, they select
 * the tapped row id first, or show a toast when there is no row. Both build one RequestUpdateItem
 * with an ItemData for record type 45 per selected id, each carrying a single field. Copy fetches
 * the TRESC field of the tapped record and puts it on the clipboard.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestUpdateItem;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.widgets.WidgetPrefs;

public class ActivityWiadomosci extends ActivityList {
    
    private static final int MENU_WIADOMOSC_PRZECZYTAJ = 302;
    
    private static final int MENU_WIADOMOSC_PRZELOZ = 303;
    
    private static final int MENU_KOPIUJ = 304;

    @Override
    protected int getInitMultiSelectMode() {
        return 1;
    }
    
    @Override
    protected void onGetListActions(Menu menu) {
        // The first three arguments are the id that onExtrasClick receives, the label and the
        // icon; the other arguments are passed to addListAction unchanged.
        addListAction(MENU_WIADOMOSC_PRZECZYTAJ, "Pamiętam", 261, 6, 401, true, true, null, true);
        addListAction(MENU_WIADOMOSC_PRZELOZ, "Przypomnij za", 928, 6, 402, true, true, null, true);
        addListAction(MENU_KOPIUJ, "Kopiuj treść", 220, 6, 403, false, true, null, true);
    }

    @Override
    public boolean onExtrasClick(int menuId, int id) {
        switch (menuId) {
        case MENU_WIADOMOSC_PRZECZYTAJ:
            // A negative id with no selection means there is no row to act on, so only a toast
            // appears. Otherwise the tapped row is selected, which makes the dialog count 1.
            if (listController.selectedCount() == 0 && id < 0) {
                getApp().toastLong("Najpierw zaznacz wiadomości!");             
            } else {
                if (listController.selectedCount() == 0) {
                    listController.select(id);
                }
                // Utils.inflect picks one of the three phrasings according to the selected count.
                executeDialog(4, getDialogQuestionArgs("Oznaczyć " + Utils.inflect(listController.selectedCount(), 
                        "zaznaczoną wiadomość", "zaznaczone wiadomości", "zaznaczonych wiadomości") + " jako przeczytane ?", new ParcelableOnClickListener() {                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            przeczytajZaznaczone();
                        }
                    }
                }));
            }
            return true;
        case MENU_WIADOMOSC_PRZELOZ:
            if (listController.selectedCount() == 0 && id < 0) {
                getApp().toastLong("Najpierw zaznacz wiadomości!");             
            } else {                
                if (listController.selectedCount() == 0) {
                    listController.select(id);
                }
                // Uses the same chooser as the single-message screen, starting on
                // WidgetPrefs.reminderChoice. The resulting timestamp goes to every selected
                // record.
                executeDialog(12, getDialogInputChooseArgs("Przypomnij za", 
                        Const.FieldValues.WIADOMOSCHEAD_PRZYPOMNIJ_ZA, 
                        WidgetPrefs.reminderChoice(this), new ParcelableOnClickListener() {
                            @Override
                            public void onSetValue(DialogInterface dialog, Object value, int which) {
                                super.onSetValue(dialog, value, which);                                
                                // the first choices are fixed intervals, the last one lets the user pick a date
                                if (which < 9) {
                                    przypomnijZaznaczoneZa(Utils.currentTimestamp() + Const.FieldValues.WIADOMOSCHEAD_PRZYPOMNIJ_ZA_VALUES[which]);
                                } else {
                                    executeDialog(11, getDialogInputDateTimeArgs("Wybierz datę", Utils.currentTimestamp(), 8, new ParcelableOnClickListener() {

                                        @Override
                                        public void onSetValue(
                                                DialogInterface dialog, Object value, int which) {
                                            przypomnijZaznaczoneZa((Long)value);
                                        }
                                    }));                                
                                }                    
                            }
                }));
            }
            return true;
        case MENU_KOPIUJ:         
            // Uses the tapped id rather than the selection. It reads the "value" column from the
            // first row of the returned data set.
            executeRequest(new RequestGetFields(Const.TableId.T_WIADOMOSCHEAD_OK, id).add(ActivityWiadomosc.TRESC).setCancellable(true).setOnResponseCallback(new OnResponseCallback() {
                
                @Override
                public void onResponse(Response response) {
                    if (response.isOK()) {
                        ResponseGetFields rp = (ResponseGetFields) response;
                        rp.getDataSet().first();
                        String tresc = rp.getDataSet().getValue("value").asString();
                        // An empty body copies nothing and shows no toast.
                        if (!Utils.isEmpty(tresc)) {
                            Utils.copyToClipboard(tresc, "Wiadomość");
                            getApp().toastShort("Notatka została skopiowana do schowka");
                        }
                    } else {
                        processResponseError(response);
                    }                    
                }
            }));
            return true;
        default:
            // Any unhandled id goes to the base list class.
            return super.onExtrasClick(menuId, id);
        }
    }
    
    private void przeczytajZaznaczone() {
        // A single values map holds one timestamp taken once. That same map is shared by every
        // ItemData, so all selected messages get the same read time.
        ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
        HashMap<String, Object> values = new HashMap<String, Object>(1);
        values.put(ActivityWiadomosc.DATAODCZYTU, Utils.currentTimestamp());
        for (int i = 0; i < listController.selectedCount(); i++) {
            // The selected ids are cast to Integer for record type 45.
            ItemData item = new ItemData(Const.TableId.T_WIADOMOSCHEAD_OK, listController.getSelected().get(i), null, values);
            data.add(item);
        }        
        RequestUpdateItem request = new RequestUpdateItem(data);        
        // The request has no callback. Notifications are refreshed immediately, and the selection
        // is not cleared here.
        executeRequest(request);
        
        BaseActivity.refreshNotification(this, getPref(), true);
    }
    
    private void przypomnijZaznaczoneZa(long timestamp) {
        // Has the same shape as przeczytajZaznaczone, but writes the one given DATAAKTYWACJI value
        // to every selected record.
        ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
        HashMap<String, Object> values = new HashMap<String, Object>(1);           
        values.put(ActivityWiadomosc.DATAAKTYWACJI, timestamp);
        for (int i = 0; i < listController.selectedCount(); i++) {
            ItemData item = new ItemData(Const.TableId.T_WIADOMOSCHEAD_OK, listController.getSelected().get(i), null, values);
            data.add(item);
        }
        RequestUpdateItem request = new RequestUpdateItem(data);
        executeRequest(request);
        
        BaseActivity.refreshNotification(this, getPref(), true);
    }
}
