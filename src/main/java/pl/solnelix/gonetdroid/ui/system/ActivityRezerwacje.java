/*
 * Shows the list of reservations and adds a status change action for users who hold any of the
 * three status rights. The dialog offers every entry of ZASOBYREZERWACJE_STATUS, unlike the
 * per-record form, which filters by right. The chosen index is sent as the new status in a single
 * update request for the selected record.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;

import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.requests.RequestUpdateItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityRezerwacje extends ActivityList {

  private static final int MENU_STATUS = 302;

  @Override
  protected void onGetListActions(Menu menu) {
    super.onGetListActions(menu);
    if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ANULOWANA) || hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_NIEZATWIERDZONA) || hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ZATWIERDZONA)) {
      // The action is added once if the user holds at least one of the three rights.
      addListAction(MENU_STATUS, "Zmień status", 946, 6, 401, false, true, null, true);
    }
  }

  @Override
  public boolean onExtrasClick(int tabId, final int id) {
    switch (tabId) {
      case MENU_STATUS:
        // The dialog index is used directly as the status value, matching the form, which indexes
        // the same array by status.
        executeDialog(12, getDialogInputChooseArgs("Wybierz status", Const.FieldValues.ZASOBYREZERWACJE_STATUS, -1, new ParcelableOnClickListener() {
          @Override
          public void onSetValue(DialogInterface dlg, Object item, int which) {
            super.onSetValue(dlg, item, which);
            zmienStatus(id, which);
          }
        }));
        break;
    }
    // The base handler runs for every tab, including MENU_STATUS, and its result is returned.
    return super.onExtrasClick(tabId, id);
  }

  /**
   * The update carries only the status field, for one reservation id, and runs as task 21.
   */
  protected void zmienStatus(int id, int status) {
    ArrayList<ItemData> dane = new ArrayList<ItemData>(1);
    HashMap<String, Object> pola = new HashMap<String, Object>(1);
    pola.put(ActivityRezerwacja.STATUS, status);
    dane.add(new ItemData(Const.TableId.T_ZASOBYREZERWACJE, id, null, pola));
    executeRequest(new RequestUpdateItem(dane).setTaskId(21));
  }

}
