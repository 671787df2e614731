/*
 * Edits one resource reservation: its dates, all-day flag, status, contractor and addressee,
 * notes, and a detail grid of reserved resources. getRequiredFields names the fields the base form
 * works with. The metadata and action hooks lock or hide fields and offer actions according to the
 * status, the mode and the user's rights. onBeforeSetValue and onAfterSetValue keep the start no
 * later than the end, and snap dates to whole days when the reservation is all-day. zmienStatus
 * saves a new status straight away and rolls it back if the save fails. getDodaneZasoby gives the
 * detail form a sorted list of the resources already added, which that form uses to reject
 * duplicates.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaKontrahenta;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaProjektu;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityRezerwacja extends ActivityItem implements KorespondencjaKontrahenta, KorespondencjaProjektu {

  public static final String ARC = "arc";
  public static final String STATUS = "status";
  public static final String DODANE_ZASOBY = "dodane_zasoby";
  public static final String IDETAPU = "idetapu";
  public static final String IDKONTRAHENTA = "idkontrahenta";
  private static final String DATASTART = "datastart";
  private static final String DATAKONIEC = "datakoniec";
  private static final String IDOPERATORA = "idoperatora";
  public static final String IDADRESATA = "idadresata";
  private static final String UWAGI = "uwagi";
  private static final String CALODNIOWA = "calodniowa";
  private static final String ZASOBYREZERWACJE = "zasobyrezerwacjedetail";
  private static final int MENU_STATUS = 302;

  @Override
  protected String[] getRequiredFields() {
    // Every key the other hooks read or write through getValue* and setValue* must be listed here,
    // including the detail grid key ZASOBYREZERWACJE.
    return new String[]{DATASTART, DATAKONIEC, CALODNIOWA, IDOPERATORA, STATUS, IDKONTRAHENTA, IDADRESATA, UWAGI, ZASOBYREZERWACJE};
  }

  @Override
  protected void onGetMetadataItems() {
    super.onGetMetadataItems();
    DetailItem zasoby = getDetailItem(ZASOBYREZERWACJE);
    // The detail grid may be absent from the metadata, so it is only configured when getDetailItem
    // finds it.
    if (zasoby != null) {
      zasoby.setMultiSelectMode(0);
    }
    // an approved reservation keeps its dates
    if (getValueInteger(STATUS) == 1) {
      setReadOnly(DATASTART, true);
      setReadOnly(DATAKONIEC, true);
      setReadOnly(CALODNIOWA, true);
      // The all-day toggle would have no effect once both dates are locked, so it is also hidden.
      setControlShowing(CALODNIOWA, false);
    }
    if (getMode() == Const.ActivityItemModes.VIEW) {
      setControlShowing(CALODNIOWA, false);
    }
  }

  @Override
  protected void onGetContextDetailActions() {
    // Each case offers the status menu only if the user holds a right for at least one of the two
    // other statuses. This matches the count in zmienStatus case by case, so the menu never opens
    // an empty dialog. A status outside 0 to 2 adds no menu.
    switch (getValueInteger(STATUS)) {
      case 0:
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ANULOWANA) || hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ZATWIERDZONA)) {
          addContextAction(MENU_STATUS, "Zmień status ...", "", 946, ContextAction.EXTRA, false, false, true);
        }
        break;
      case 1:
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ANULOWANA) || hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_NIEZATWIERDZONA)) {
          addContextAction(MENU_STATUS, "Zmień status ...", "", 946, ContextAction.EXTRA, false, false, true);
        }
        break;
      case 2:
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ZATWIERDZONA) || hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_NIEZATWIERDZONA)) {
          addContextAction(MENU_STATUS, "Zmień status ...", "", 946, ContextAction.EXTRA, false, false, true);
        }
        break;
    }
    if (getMode() != Const.ActivityItemModes.VIEW) {
      // While the status is 1, positions can't be added or edited, but they can still be deleted
      // or restored in any mode other than VIEW.
      if (getValueInteger(STATUS) != 1) {
        addDetailAction(256, "Dodaj zasób", 238, 0, ZASOBYREZERWACJE, null, 0);
        addDetailAction(257, "Edytuj pozycję", 210, 1, ZASOBYREZERWACJE, null, 0);
      }
      addDetailAction(259, "Usuń / przywróć pozycję", 109, 1, ZASOBYREZERWACJE, null, 0);
    } else {
      addDetailAction(258, "Podgląd pozycji", 192, 1, ZASOBYREZERWACJE, null, 0);
    }
    addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tym zasobem ...", 543, ContextAction.EXTRA, false, true, true);
    addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tym zasobem ...", 965, ContextAction.ADD, false, true, false);
    addContextAction(115, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tym zasobem ...", 949, ContextAction.EXTRA, false, true, true);
    addContextAction(116, "Dodaj wiadomość ...", "", 950, ContextAction.ADD, false, true, true);
    // ARC is either true or false, so exactly one of the two archive actions is added.
    if (!getValueBoolean(ARC)) {
      addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
    }
    if (getValueBoolean(ARC)) {
      addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);
    }
    // The base actions are added after this form's own actions.
    super.onGetContextDetailActions();
  }

  @Override
  protected boolean onBeforeChooseValue(MetadataItem item) {
    boolean doChoose = false;
    // The addressee list is filtered by the contractor (see onGetListFilterValues), so it can't be
    // picked before a contractor is set. Returning false makes doChooseValue call afterChoose and
    // skip the picker.
    if (item.is(IDADRESATA) && isEmpty(IDKONTRAHENTA)) {
      getApp().toastShort("Najpierw wybierz kontrahenta");
    } else {
      doChoose = super.onBeforeChooseValue(item);
    }
    return doChoose;
  }

  @Override
  protected boolean onBeforeOptions(MetadataItem item, boolean readOnly) {
    boolean result = false;
    // This is the same guard for the options path, which matches on the key string instead of
    // item.is.
    if (item.getKey().equals(IDADRESATA) && isEmpty(IDKONTRAHENTA)) {
      getApp().toastShort("Najpierw wybierz kontrahenta");
    } else {
      result = super.onBeforeOptions(item, readOnly);
    }
    return result;
  }

  @Override
  protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
    // Only the start field's read-only flag is checked, because an approved status locks both
    // dates together. For an all-day reservation, a typed end is moved to 23:59:00 of the same
    // local day, e.g. 14:30 becomes 23:59:00.
    if (item.is(DATAKONIEC) && getValueBoolean(CALODNIOWA) && getMode() != Const.ActivityItemModes.VIEW && !getItem(DATASTART).getReadOnly()) {
      Date koniec = new Date(newValue.asLong());
      koniec.setHours(23);
      koniec.setMinutes(59);
      koniec.setSeconds(0);
      try {
        newValue.setValue(koniec.getTime(), 8);
      } catch (JSONException e) {
      }
    }
    // A changed contractor makes the current addressee stale, so the addressee is cleared. An
    // unchanged id leaves it alone.
    if (item.getKey().equals(IDKONTRAHENTA) && item.getValue().asInteger() != newValue.asInteger()) {
      setValueEmpty(IDADRESATA);
    }
    // The base class still decides whether the value is accepted.
    return super.onBeforeSetValue(item, newValue);
  }

  @Override
  protected String onGetListAddItemValues(int tableId) throws JSONException {
    // An attachment record points back to this reservation through its record id and table id.
    // These default values are given only outside VIEW mode.
    if (tableId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW) {
      return new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();
    } else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK) {
      return new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId()).toString();
    } else {
      return super.onGetListAddItemValues(tableId);
    }
  }

  @Override
  protected FilterValues onGetListFilterValues(int tableId, int mode, String menuTag, FilterValues values, Intent intent, int saveTabId) {
    // When picking a contact, the archive filter is dropped and a fixed filter on the current
    // contractor is added. The REFRESH extra asks the list to reload with that filter.
    if (tableId == Const.TableId.T_KONTAKTY && mode == Const.ActivityListModes.CHOOSE) {
      values.clear(ARC);
      values.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
      intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
    } else if (tableId == Const.TableId.T_ZALACZNIKI && mode == Const.ActivityListModes.LIST) {
      values.clear(ARC);
      values.getItems().add(new FilterValue("idrezerwacji", 1, Value.getValue(getRecordId(), 2), "Rezerwacja", true, true));
    } else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK && mode == Const.ActivityListModes.LIST) {
      values.clear(ARC);
      values.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2), "Rezerwacja", true, true));
      values.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2), "Rezerwacja", true, true));
    } else {
      values = super.onGetListFilterValues(tableId, mode, menuTag, values, intent, saveTabId);
    }
    return values;
  }

  @Override
  protected void onAfterSetValue(MetadataItem item) {
    super.onAfterSetValue(item);
    // Turning all-day on snaps the start to 00:00:00 and the end to 23:59:00, each on its own day,
    // e.g. 09:15 to 17:40 becomes 00:00:00 to 23:59:00.
    if (item.is(CALODNIOWA) && getMode() != Const.ActivityItemModes.VIEW && !getItem(DATASTART).getReadOnly()) {
      if (getValueBoolean(CALODNIOWA)) {
        Date start = new Date(getValueLong(DATASTART));
        start.setHours(0);
        start.setMinutes(0);
        start.setSeconds(0);
        setValueLong(DATASTART, start.getTime());
        Date koniec = new Date(getValueLong(DATAKONIEC));
        koniec.setHours(23);
        koniec.setMinutes(59);
        koniec.setSeconds(0);
        setValueLong(DATAKONIEC, koniec.getTime());
      }
    }
    // These two blocks keep start <= end by moving whichever date the user did not just edit.
    // Nothing is moved if that date is read-only.
    if (getMode() != Const.ActivityItemModes.VIEW) {
      // If the start is moved past the end, the end follows it. An all-day reservation ends at
      // 23:59:00 of the start's day. Otherwise the end is the start plus 3,600,000 ms, e.g. a
      // start of 10:00 against an end of 09:00 gives an end of 11:00.
      if (item.is(DATASTART) && getValueLong(DATASTART) > getValueLong(DATAKONIEC) && !getItem(DATAKONIEC).getReadOnly()) {
        if (getValueBoolean(CALODNIOWA)) {
          Date koniec = new Date(getValueLong(DATASTART));
          koniec.setHours(23);
          koniec.setMinutes(59);
          koniec.setSeconds(0);
          setValueLong(DATAKONIEC, koniec.getTime());
        } else {
          setValueLong(DATAKONIEC, getValueLong(DATASTART) + (60 * 60 * 1000));
        }
      }
      // This mirrors the start case. A too-early end pulls the start back to 00:00:00 of the end's
      // day, or to one hour before the end, e.g. an end of 08:00 gives a start of 07:00.
      if (item.is(DATAKONIEC) && getValueLong(DATASTART) > getValueLong(DATAKONIEC) && !getItem(DATASTART).getReadOnly()) {
        if (getValueBoolean(CALODNIOWA)) {
          Date start = new Date(getValueLong(DATAKONIEC));
          start.setHours(0);
          start.setMinutes(0);
          start.setSeconds(0);
          setValueLong(DATASTART, start.getTime());
        } else {
          setValueLong(DATASTART, getValueLong(DATAKONIEC) - (60 * 60 * 1000));
        }
      }
    }
    if (getMode() != Const.ActivityItemModes.VIEW && item.is(IDKONTRAHENTA)) {
      pobierzDaneDoMonitu(getValueInteger(IDKONTRAHENTA));
    }
  }

  @Override
  public boolean onExtrasClick(int tabId, int menuId) {
    switch (tabId) {
      case 114:
        // The attachment list is opened with the reservations table id as an extra argument. Its
        // filter comes from onGetListFilterValues.
        startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, tabId, Const.TableId.T_ZASOBYREZERWACJE);
        break;
      case 115:
        startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, tabId);
        break;
      case 117:
        // The attachment is added inside the callback, so getRecordId is read only after
        // getNewRecordId has done its work.
        getNewRecordId(new Runnable() {
          @Override
          public void run() {
            dodajZalacznik(getTableId(), getRecordId(), 0);
          }
        });
        break;
      case 116:
        // The new message starts with empty text and the reservation's operator as its only
        // recipient.
        dodajWiadomosc("", "", new Integer[]{getValueInteger(IDOPERATORA)}, getTableId(), getRecordId(), 0);
        break;
      case MENU_STATUS:
        zmienStatus();
        break;
      default:
        // Tabs not handled here go to the base class. The handled ones return true below.
        return super.onExtrasClick(tabId, menuId);
    }
    return true;
  }

  @Override
  protected int onGetIco(MetadataItem item, int defaultIco) {
    if (item.is("status")) {
      defaultIco = 946;
    }
    return super.onGetIco(item, defaultIco);
  }

  /**
   * The status change uses two passes over the same rules. The first pass counts the allowed
   * target statuses, so the arrays can be sized exactly. The second pass fills them in a fixed
   * order, e.g. status 0 with both rights gives [1, 2]. The chosen entry is saved at once through
   * saveData.
   */
  private void zmienStatus() {
    // count the statuses the user may switch to from the current one
    byte dostepne = 0;
    switch (getValueInteger(STATUS)) {
      case 0:
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ZATWIERDZONA)) {
          dostepne = 1;
        }
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ANULOWANA)) {
          dostepne++;
        }
        break;
      case 1:
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_NIEZATWIERDZONA)) {
          dostepne = 1;
        }
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ANULOWANA)) {
          dostepne++;
        }
        break;
      case 2:
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_NIEZATWIERDZONA)) {
          dostepne = 1;
        }
        if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ZATWIERDZONA)) {
          dostepne++;
        }
        break;
    }
    // With no allowed target, nothing is shown.
    if (dostepne != 0) {
      // Labels come from ZASOBYREZERWACJE_STATUS, indexed by the status value, so rsStatus and
      // rsStatusInt line up index by index.
      String rsStatus[] = new String[dostepne];
      final int rsStatusInt[] = new int[dostepne];
      byte index = 0;
      switch (getValueInteger(STATUS)) {
        case 0:
          if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ZATWIERDZONA)) {
            rsStatusInt[index] = 1;
            rsStatus[index] = Const.FieldValues.ZASOBYREZERWACJE_STATUS[rsStatusInt[index]];
            index++;
          }
          if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ANULOWANA)) {
            rsStatusInt[index] = 2;
            rsStatus[index] = Const.FieldValues.ZASOBYREZERWACJE_STATUS[rsStatusInt[index]];
            index++;
          }
          break;
        case 1:
          if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_NIEZATWIERDZONA)) {
            rsStatusInt[index] = 0;
            rsStatus[index] = Const.FieldValues.ZASOBYREZERWACJE_STATUS[rsStatusInt[index]];
            index++;
          }
          if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ANULOWANA)) {
            rsStatusInt[index] = 2;
            rsStatus[index] = Const.FieldValues.ZASOBYREZERWACJE_STATUS[rsStatusInt[index]];
            index++;
          }
          break;
        case 2:
          if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_NIEZATWIERDZONA)) {
            rsStatusInt[index] = 0;
            rsStatus[index] = Const.FieldValues.ZASOBYREZERWACJE_STATUS[rsStatusInt[index]];
            index++;
          }
          if (hasRight(Const.Rights.UPR_ZASOBY_REZERWACJE_STATUS_ZATWIERDZONA)) {
            rsStatusInt[index] = 1;
            rsStatus[index] = Const.FieldValues.ZASOBYREZERWACJE_STATUS[rsStatusInt[index]];
            index++;
          }
          break;
      }
      // The old status is captured before the dialog so a failed save can restore it.
      final int currentStatus = getValueInteger(STATUS);
      final String[] rsStatus_ = rsStatus;
      executeDialog(12, getDialogInputChooseArgs("Wybierz status", rsStatus, -1,
              new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dlg, Object item, final int which) {
                  super.onSetValue(dlg, item, which);
                  // which is the index in the dialog, which is also the index into rsStatusInt.
                  setValueIntegerAndRefresh(STATUS, rsStatusInt[which]);
                  saveData(Const.ActivityItemModes.EDIT, getData(3), new OnResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                      // On success, open lists of this table are refreshed and the form closes. On
                      // failure, the status shown is reset and the error goes to
                      // processResponseError.
                      if (response.isOK()) {
                        ActivityList.refresh(getTableId());
                        finish();
                        getApp().toastShort("Zmieniono status rezerawcji na \"" + rsStatus_[which] + "\".");
                      } else {
                        setValueIntegerAndRefresh(STATUS, currentStatus);
                        processResponseError(response);
                      }
                    }
                  });
                }
              }));
    }
  }

  /**
   * A null control is ignored. A key that is not in the metadata still goes to the base picker.
   */
  @Override
  public void doChooseValue(DBControl control) {
    if (control != null) {
      String key = control.getKey();
      MetadataItem item = itemController.getMetadataItems().getItemByName(key);
      if (item != null) {
        boolean should = onBeforeChooseValue(item);
        // A refused choice still calls afterChoose before returning, as the base flow does after a
        // pick.
        if (!should) {
          afterChoose();
          return;
        }
        // all-day reservations pick dates only
        if (item.is(DATASTART, DATAKONIEC) && getValueBoolean(CALODNIOWA)) {
          doChooseValueDate(item);
          return;
        }
      }
      super.doChooseValue(control);
    }
  }

  @Override
  protected Object[] getMasterFields(String key) {
    // The detail grid gets one master field, the list of resources already added.
    if (key.equals(ZASOBYREZERWACJE)) {
      return new Object[]{DODANE_ZASOBY};
    } else {
      return super.getMasterFields(key);
    }
  }

  @Override
  protected Value onGetMasterValue(String key, String field, String ds) {
    if (key.equals(ZASOBYREZERWACJE)) {
      if (field.equals(DODANE_ZASOBY)) {
        // The list is sorted, which ActivityRezerwacjaPozycja relies on for its binary search.
        return Value.getValue(getDodaneZasoby(), 12);
      }
    }
    return super.onGetMasterValue(key, field, ds);
  }

  @Override
  protected boolean hasEditAction() {
    // Editing needs both the base permission and the reservation editing right.
    return super.hasEditAction() && hasRight(Const.Rights.UPR_ZASOBY_EDYCJA_REZERWACJI);
  }

  /**
   * The method walks the whole detail dataset from first to eof. Rows flagged as deleted are
   * skipped, and the ids are sorted ascending, e.g. rows 7 (deleted), 5, 3 give [3, 5]. The cursor
   * is left at eof.
   */
  private ArrayList<Integer> getDodaneZasoby() {
    ArrayList<Integer> result = new ArrayList<Integer>();
    DataSet data = getDetailItem(ZASOBYREZERWACJE).getDataSet();
    data.first();
    while (!data.eof()) {
      if (!data.getValue(ActivityRezerwacjaPozycja.USUNIETY).asBoolean()) {
        result.add(data.getValue(ActivityRezerwacjaPozycja.IDZASOBU).asInteger());
      }
      data.next();
    }
    Collections.sort(result);
    return result;
  }

  @Override
  public int getIdEtapu() {
    // The stage and contractor ids are read straight from the current field values, so they
    // reflect unsaved edits.
    return getValueInteger(IDETAPU);
  }

  @Override
  public int getIdKontrahenta() {
    return getValueInteger(IDKONTRAHENTA);
  }
}
