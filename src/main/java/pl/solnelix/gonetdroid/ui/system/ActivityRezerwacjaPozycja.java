/*
 * Edits one position of a reservation: a resource, a quantity, a copy of the resource's display
 * text and a deleted flag. Picking a resource copies its display text into ZASOB. Validation
 * rejects a quantity of zero or less and, when adding, a resource the master reservation already
 * holds. The resource picker opens without the archive filter.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.ui.base.ActivityDetailItem;

public class ActivityRezerwacjaPozycja extends ActivityDetailItem {

  public static final String IDZASOBU = "idzasobu";
  private static final String ILOSC = "ilosc";
  public static final String ZASOB = "zasob";
  public static final String USUNIETY = "usuniety";

  @Override
  protected String[] getRequiredFields() {
    return new String[]{IDZASOBU, ILOSC, ZASOB, USUNIETY};
  }

  @Override
  protected void onAfterSetValue(MetadataItem item) {
    super.onAfterSetValue(item);
    if (item.is(IDZASOBU)) {
      // ZASOB mirrors the chosen resource's display text and is cleared together with it.
      if (isEmpty(IDZASOBU)) {
        setValueEmpty(ZASOB);
      } else {
        setValueString(ZASOB, getDisplayValue(IDZASOBU));
      }
    }
  }

  @Override
  protected boolean onValidateLocal() {
    // An empty quantity and values of 0 or less are rejected, e.g. 0 fails and 1 passes.
    if (getItem(ILOSC).isEmpty() || getValueInteger(ILOSC) <= 0) {
      showError(ILOSC, "Podaj prawidłową wartość (większą od 0)", "Nieprawidłowa wartość w polu: \"" + getItem(ILOSC).getCaption() + "\"");
      return false;
    }
    // The check runs only in ADD mode, so editing a position doesn't flag the resource it already
    // holds.
    if (getMode() == Const.ActivityItemModes.ADD) {
      // the master passes the sorted ids of resources already on the reservation
      ArrayList<Integer> dodaneTowar = itemController.getMasterValues().get(ActivityRezerwacja.DODANE_ZASOBY).asIntegerArray();
      // binarySearch needs the ascending list built by getDodaneZasoby. A result >= 0 means the
      // resource is already in the list.
      if (Collections.binarySearch(dodaneTowar, getValueInteger(IDZASOBU)) >= 0) {
        showError(IDZASOBU, "Pozycja " + getDisplayValue(IDZASOBU) + " jest już dodana!", "Pozycja " + getDisplayValue(IDZASOBU) + " jest już dodana!");
        return false;
      }
    }
    return super.onValidateLocal();
  }

  @Override
  protected FilterValues onGetListFilterValues(int tableId, int mode, String menuTag, FilterValues values, Intent intent, int saveTabId) {
    if (tableId == Const.TableId.T_ZASOBY && mode == Const.ActivityListModes.CHOOSE) {
      // The archive filter is cleared when choosing a resource, and the base filters are not
      // applied.
      values.clear(ActivityRezerwacja.ARC);
    } else {
      values = super.onGetListFilterValues(tableId, mode, menuTag, values, intent, saveTabId);
    }
    return values;
  }

}
