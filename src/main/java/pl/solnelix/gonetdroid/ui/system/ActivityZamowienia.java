/*
 * Drives the orders list: the status and stan actions work on the current multi-selection, and the
 * email action sends one order's printout. Clicking status or stan first makes sure at least one
 * row is selected, falling back to the clicked row. It then builds a choice dialog whose options
 * depend on the user's rights, and the chosen index maps through a parallel int array to
 * zmienStatus or zmienStan. Those methods build one ItemData per selected id and send them
 * together via RequestUpdateItems. The email action fetches the order's address id and number
 * asynchronously before calling wyslijWydrukObiektu.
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
import pl.solnelix.gonetdroid.requests.RequestUpdateItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityZamowienia extends ActivityList {

    /*
	 * ACTIONS
	 */
    private static final int MENU_STATUS = 302;
    private static final int MENU_STAN = 303;
    private static final int MENU_WYSLIJ = 304;

    @Override
    protected int getInitMultiSelectMode() {
        return 2;
    }

    @Override
    protected void onGetListActions(Menu menu) {
        super.onGetListActions(menu);
        // The status action appears only if the user holds at least one of the two rights it can
        // need. Stan and email are always added, and the rights for each option are checked later
        // in the click handler.
        if (hasRight(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA) || hasRight(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE)) {
            addListAction(MENU_STATUS, "Zmień status", 54, 6, 401, true, true, null, true);
        }
        addListAction(MENU_STAN, "Zmień stan", 851, 6, 402, true, true, null, true);
        addListAction(MENU_WYSLIJ, "Wyślij przez e-mail", 977, 6, 403, false, true, null, true);
    }

    /*
	 * ON CLICK
	 */
    @Override
    public boolean onExtrasClick(final int extra, final int id) {
        boolean processed = true;
        switch (extra) {

            case MENU_STATUS: {
                // With no selection and no valid clicked row there is nothing to change, so the
                // handler returns early and the base class is not called.
                if (listController.selectedCount() == 0 && id < 0) {
                    getApp().toastLong("Najpierw zaznacz zamówienia!");
                    return processed;
                }
                // Selecting the clicked row matters because zmienStatus and zmienStan iterate
                // listController.getSelected(), not id.
                if (listController.selectedCount() == 0) {
                    listController.select(id);
                }
                // Prepare dialog
                int cnt = 3;
                // cnt counts the allowed options: acceptance adds one and cancel/hold adds two.
                // Both rights give 3, only cancel/hold gives 3-1=2, only acceptance gives 3-2=1,
                // and neither gives 0, which ends in a toast.
                if (!hasRight(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA)) {
                    cnt--;
                }
                if (!hasRight(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE)) {
                    cnt = cnt - 2;
                }
                if (cnt <= 0) {
                    getApp().toastLong("Brak uprawnień!");
                    return processed;
                }
                // options and valuesStatus are parallel arrays filled in the same order, so the
                // dialog's which index picks the status code (1, 2 or 3) passed to zmienStatus.
                final String[] options = new String[cnt];
                final int[] valuesStatus = new int[cnt];
                int i = 0;
                if (hasRight(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA)) {
                    options[i] = "Zaakceptuj";
                    valuesStatus[i] = 1;
                    i++;
                }
                if (hasRight(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE)) {
                    options[i] = "Anuluj";
                    valuesStatus[i] = 2;
                    i++;
                    options[i] = "Wstrzymaj / Wznów";
                    valuesStatus[i] = 3;
                }
                // Execute dialog
                executeDialog(12, getDialogInputChooseArgs("Zmień status (" + Utils.inflect(listController.selectedCount(), "pozycja)", "pozycje)", "pozycji)"), options, -1, new ParcelableOnClickListener() {
                    @Override
                    public void onSetValue(DialogInterface dialog, Object args, int which) {
                        super.onSetValue(dialog, args, which);
                        zmienStatus(valuesStatus[which]);
                    }
                }));
                break;
            }

            case MENU_STAN: {
                if (listController.selectedCount() == 0 && id < 0) {
                    getApp().toastLong("Najpierw zaznacz zamówienia!");
                    return processed;
                }
                if (listController.selectedCount() == 0) {
                    listController.select(id);
                }
                // Prepare dialog
                int cnt = 3;
                // Without the realization right only Zamknięte remains, since 3-2=1.
                if (!hasRight(Const.Rights.UPR_ZAMOWIENIA_REALIZACJA_ODBIOR)) {
                    cnt = cnt - 2;
                }
                if (cnt <= 0) {
                    getApp().toastLong("Brak uprawnień!");
                    return processed;
                }
                final String[] options = new String[cnt];
                final int[] valuesStan = new int[cnt];
                int i = 0;
                if (hasRight(Const.Rights.UPR_ZAMOWIENIA_REALIZACJA_ODBIOR)) {
                    options[i] = "Realizowane";
                    valuesStan[i] = 1;
                    i++;
                    options[i] = "Zrealizowane (do odbioru)";
                    valuesStan[i] = 2;
                    i++;
                }
                // Zamknięte (stan 4) is always the last option. It is written at index i without
                // incrementing, and i equals cnt-1 in both cases.
                options[i] = "Zamknięte";
                valuesStan[i] = 4;
                // Execute dialog
                executeDialog(12, getDialogInputChooseArgs("Zmień stan (" + Utils.inflect(listController.selectedCount(), "pozycja)", "pozycje)", "pozycji)"), options, -1, new ParcelableOnClickListener() {
                    @Override
                    public void onSetValue(DialogInterface dialog, Object args, int which) {
                        super.onSetValue(dialog, args, which);
                        zmienStan(valuesStan[which]);
                    }
                }));
                break;
            }

            case MENU_WYSLIJ:
                // Only a record id greater than 0 triggers the fetch; otherwise this action does
                // nothing here.
                if (id > 0) {
                    RequestGetFields request = new RequestGetFields(Const.TableId.T_ZAMHEAD, id);
                    request.setCancellable(true);
                    // Only the two fields the email step needs are requested.
                    request.add("idadresuemail");
                    request.add("numerstr");
                    request.setOnResponseCallback(new OnResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (response.isOK()) {
                                ResponseGetFields rp = (ResponseGetFields) response;
                                // Makes (52, id) the current record so the following value reads
                                // come from its fields.
                                rp.setCurrent(Const.TableId.T_ZAMHEAD, id);
                                String numerStr = rp.getValueString("numerstr");
                                // A missing address id becomes -1 and is passed on unchanged.
                                int idadresuemail = rp.getValueInteger("idadresuemail", -1);

                                // Send report via email
                                wyslijWydrukObiektu(id, Const.TableId.T_ZAMHEAD, idadresuemail, numerStr);
                            } else {
                                processResponseError(response);
                            }
                        }
                    });
                    executeRequest(request);
                }
                break;

            default:
                break;

        }
        // The base class's onExtrasClick runs for every extra that reaches this line, including
        // the three handled above, and its result is what the method returns.
        processed = super.onExtrasClick(extra, id);
        return processed;
    }

    /*---------------------------------------*/
    // METODY

    /**
     * METODY ZMIANY STATUSU, STANU
     */
    // Zmien status
    protected void zmienStatus(int status) {
        // Status 1 needs the acceptance right; 2 and 3 need the cancel/hold right.
        if (Utils.in(status, new int[]{1}) ? hasRightToast(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA) : hasRightToast(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE)) {
            ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
            HashMap<String, Object> values = new HashMap<String, Object>(1);
            switch (status) {

                // Zaakceptowane
                case 1:
                    values.put("dataakceptacji", Utils.currentDate());
                    // Accepting also stores the session user id in idoperatoraakc.
                    values.put("idoperatoraakc", getSession().getUserId());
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
            // statusstan is set on every status update, including status 3, which adds no date
            // field.
            values.put("statusstan", true);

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
        // Stan 1 and 2 require the realization right, matching the options the dialog offers. Stan
        // 4 is allowed for anyone, so {stan:4, statusstan:true} is sent even without the right.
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
            values.put("statusstan", true);

            // Every selected id gets an ItemData that shares this one values map.
            for (int i = 0; i < listController.selectedCount(); i++) {
                ItemData item = new ItemData(Const.TableId.T_ZAMHEAD, listController.getSelected().get(i), null, values);
                data.add(item);
            }

            RequestUpdateItems request = new RequestUpdateItems(data, 1);
            this.executeRequest(request);
        } else {
            // Repeats the right check through hasRightToast, and its return value is ignored.
            hasRightToast(Const.Rights.UPR_ZAMOWIENIA_REALIZACJA_ODBIOR);
        }
    }

}
