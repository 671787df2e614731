package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import org.json.JSONException;
import org.json.JSONObject;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.entities.ColorCache;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnDialogFinishOld;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestGetColors;
import pl.solnelix.gonetdroid.requests.RequestLogout;
import pl.solnelix.gonetdroid.requests.RequestRunAddAction;
import pl.solnelix.gonetdroid.requests.RequestRunChooseAction;
import pl.solnelix.gonetdroid.requests.RequestRunCopyAction;
import pl.solnelix.gonetdroid.requests.RequestRunEditAction;
import pl.solnelix.gonetdroid.requests.RequestRunListAction;
import pl.solnelix.gonetdroid.requests.RequestRunUserAction;
import pl.solnelix.gonetdroid.requests.RequestRunViewAction;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.responses.ResponseDBCache;
import pl.solnelix.gonetdroid.responses.ResponseGetColors;
import pl.solnelix.gonetdroid.services.ServiceWorker;
import pl.solnelix.gonetdroid.ui.IcoHelper;

/**
 * Base for the app's screens, holding dialog argument builders, request-based navigation and
 * action bar setup. The lint suppression covers it not being declared in the manifest.
 */
@SuppressLint("Registered")
public class BaseActivity extends SherlockFragmentActivity implements
    OnResponse, View.OnClickListener, OnDialogFinishOld, DialogInterface.OnCancelListener,
    LocationListener {

  /**
   * Dialog argument builders share key names. TYPE holds the dialog type in getDialogArgs but the
   * input type in the input builders. VALUE holds a String, long, int or boolean[] depending on
   * the builder, so the dialog must read it with the matching getter.
   */
  protected Bundle getDialogWaitArgs(final boolean cancellable,
      final String message) {
    final Bundle result = new Bundle();
    result.putBoolean("pl.solnelix.gonetdroid.CANCELLABLE", cancellable);
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    return result;
  }

  public Bundle getDialogArgs(final int typ, final String message, String detail,
      final int ico) {
    final Bundle result = new Bundle();
    result.putInt("pl.solnelix.gonetdroid.TYPE", typ);
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    result.putString("pl.solnelix.gonetdroid.DETAIL", detail);
    result.putInt("pl.solnelix.gonetdroid.ICO", ico);
    return result;
  }

  public Bundle getDialogAlertArgs(final String message, final String detail,
      final int errorCode, final ParcelableOnClickListener onClick) {
    final Bundle result = new Bundle();
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    result.putString("pl.solnelix.gonetdroid.DETAIL", detail);
    result.putInt("pl.solnelix.gonetdroid.ERRORCODE", errorCode);
    result.putParcelable("pl.solnelix.gonetdroid.LISTENER", onClick);
    return result;
  }

  /**
   * The shorter overloads fill in defaults: error code 0, empty detail and no listener.
   */
  public Bundle getDialogAlertArgs(final String message, final String detail,
      final ParcelableOnClickListener onClick) {
    return getDialogAlertArgs(message, detail, 0, onClick);
  }

  public Bundle getDialogAlertArgs(final String message, final String detail,
      final int errorCode) {
    return getDialogAlertArgs(message, detail, errorCode, null);
  }

  public Bundle getDialogAlertArgs(final String message, final String detail) {
    return getDialogAlertArgs(message, detail, 0, null);
  }

  public Bundle getDialogAlertArgs(final String message) {
    return getDialogAlertArgs(message, "");
  }

  public Bundle getDialogQuestionArgs(final String message,
      final String detail, final ParcelableOnClickListener onClick) {
    final Bundle result = new Bundle();
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    result.putString("pl.solnelix.gonetdroid.DETAIL", detail);
    result.putParcelable("pl.solnelix.gonetdroid.LISTENER", onClick);
    return result;
  }

  public Bundle getDialogQuestionArgs(final String message,
      final ParcelableOnClickListener onClick) {
    return getDialogQuestionArgs(message, "", onClick);
  }

  public Bundle getDialogInputTextArgs(final String message,
      final String value, final int inputType, final int maxLength,
      final ParcelableOnClickListener onClick) {
    return getDialogInputTextArgs(message, value, "", inputType, maxLength, onClick);
  }

  public Bundle getDialogInputTextArgs(final String message,
      final String value, final String hint, final int inputType,
      final int maxLength, final ParcelableOnClickListener onClick) {
    final Bundle result = new Bundle();
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    result.putString("pl.solnelix.gonetdroid.VALUE", value);
    result.putString("pl.solnelix.gonetdroid.HINT", hint);
    result.putInt("pl.solnelix.gonetdroid.TYPE", inputType);
    result.putParcelable("pl.solnelix.gonetdroid.LISTENER", onClick);
    result.putInt("pl.solnelix.gonetdroid.MAXLENGTH", maxLength);
    return result;
  }

  public Bundle getDialogInputDateTimeArgs(final String message, final long value,
      final int valueType, final ParcelableOnClickListener onClick) {
    final Bundle result = new Bundle();
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    result.putLong("pl.solnelix.gonetdroid.VALUE", value);
    result.putInt("pl.solnelix.gonetdroid.TYPE", valueType);
    result.putParcelable("pl.solnelix.gonetdroid.LISTENER", onClick);
    return result;
  }

  public Bundle getDialogInputProgressArgs(final String message,
      final int value, final int valueType, final ParcelableOnClickListener onClick) {
    final Bundle result = new Bundle();
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    result.putInt("pl.solnelix.gonetdroid.VALUE", value);
    result.putInt("pl.solnelix.gonetdroid.TYPE", valueType);
    result.putParcelable("pl.solnelix.gonetdroid.LISTENER", onClick);
    return result;
  }

  public Bundle getDialogInputColorArgs(final String message,
      final int value, final ParcelableOnClickListener onClick) {
    final Bundle result = new Bundle();
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    result.putInt("pl.solnelix.gonetdroid.VALUE", value);
    result.putParcelable("pl.solnelix.gonetdroid.LISTENER", onClick);
    return result;
  }

  public Bundle getDialogInputChooseArgs(final String message,
      final String[] values, final int value,
      final ParcelableOnClickListener onClick) {
    final Bundle result = new Bundle();
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    result.putInt("pl.solnelix.gonetdroid.VALUE", value);
    result.putStringArray("pl.solnelix.gonetdroid.VALUES", values);
    result.putParcelable("pl.solnelix.gonetdroid.LISTENER", onClick);
    return result;
  }

  public Bundle getDialogInputMultiselectArgs(final String message,
      final String[] values, final boolean[] itemsChecked,
      final ParcelableOnClickListener onClick) {
    final Bundle result = new Bundle();
    result.putString("pl.solnelix.gonetdroid.MESSAGE", message);
    // The checked flags go under VALUE and the labels under VALUES.
    result.putBooleanArray("pl.solnelix.gonetdroid.VALUE", itemsChecked);
    result.putStringArray("pl.solnelix.gonetdroid.VALUES", values);
    result.putParcelable("pl.solnelix.gonetdroid.LISTENER", onClick);
    return result;
  }

  // **********************************************************
  // *** Usługa w tle **************************************
  // **********************************************************
  private void startServiceWorker(final Intent intent) {
    Log.logInfo(this, "Starting ServiceWorker ...");
    startService(intent);
  }

  private void stopServiceWorker() {
    Log.logInfo(this, "Stopping ServiceWorker ...");

    final Intent i = new Intent(this, ServiceWorker.class);
    stopService(i);
  }

  // **********************************************************
  // *** Wylogowywanie i zamykanie aplikacji ***
  // **********************************************************
  protected void logout(final int sessionId) {
    // Local caches are closed before the services stop. The server logout is sent only for a
    // positive session id, and app state is reset last. An exception is logged, and every later
    // step is skipped.
    try {
      Log.logInfo(this, "Zamykanie bazy danych ...");
      ResponseDBCache.destroy();
      ResponseCache.clear();


      Log.logInfo(this, "Zakańczanie aplikacji ...");
      System.runFinalizersOnExit(true);

      Log.logInfo(this, "Zatrzymywanie usług ...");
      stopServiceWorker();
      stopServiceNotification();

      Log.logInfo(this, "Wylogowywanie ...");
      if (sessionId > 0) executeRequest(new RequestLogout(sessionId));

      getApp().reset();

    } catch (final Exception e) {
      Log.logError(this, "Błąd w czasie zakańczania aplikacji ...");
    }
  }


  @SuppressWarnings("unused")
  private void showInternalLog() {
    try {
      // If the log file can't be read, the fixed message is shown instead. Any exception just
      // leaves the screen unopened.
      final String memo = Utils.ifNull(Utils.readFileAsString(getApp().getFilesDir()
        .getAbsolutePath() + "/log.txt"), "Nie udało się odczytać pliku log");
      startMemoActivity(memo);
    } catch (final Exception e) {
    }
  }

  // **********************************************************
  // *** Kolory ***
  // **********************************************************
  protected void getColors() {

    // An empty id array is sent, and the response is written into ColorCache from the
    // response-thread callback.
    executeRequest(new RequestGetColors(new int[0]).asQuiet().setResponseThreadCallback(
      new OnResponseCallback() {
        @Override
        public void onResponse(final Response response) {
          ColorCache.update((ResponseGetColors) response);
        }
      }));
  }

  // **********************************************************
  // *** List Action ***
  // **********************************************************
  public boolean startListActivity(final Action action,
      final int startActivityMode,final FilterValues filterValues) {
    // This overload always asks for a refresh. The shorter overloads pass -1 for any source table,
    // source record or menu id they don't take.
    return startListActivity(action, startActivityMode, true, -1, -1, -1, filterValues);
  }

  public boolean startListActivity(final Action action,
      final int startActivityMode) {
    return startListActivity(action, startActivityMode, false, -1, -1, -1, null);
  }

  public boolean startListActivity(final Action action,
      final int startActivityMode, final boolean refresh, final int menuId) {
    return startListActivity(action, startActivityMode, refresh, -1, -1, menuId, null);
  }

  public boolean startListActivity(final Action action,
      final int startActivityMode, final boolean refresh,
      final int menuId, final int sourceTableId) {
    // This overload takes menuId before sourceTableId, while the full overload takes
    // sourceTableId, sourceRecordId, menuId, so the arguments are reordered here.
    return startListActivity(action, startActivityMode, refresh, sourceTableId, -1, menuId, null);
  }

  public boolean startListActivity(final Action action,
      final int startActivityMode, final boolean refresh,
      final int sourceTableId, final int sourceRecordId, final int menuId, final FilterValues filterValues) {
    final Intent intent = new Intent(this, ActivityList.getClass(action.getTableId()));

    intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
    intent.putExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", startActivityMode);
    intent.putExtra("pl.solnelix.gonetdroid.REFRESH", refresh);

    // If the hook throws, the error goes through processException and the list still opens without
    // VALUES. A null or empty result also leaves VALUES out.
    String values = null;
    try {
      values = onGetListAddItemValues(action.getTableId());

    } catch (Exception e) {
      processException(e, "W czasie ustawiania wartości dla listy wystąpił błąd");
    }

    if (!Utils.isEmpty(values)) {
      intent.putExtra("pl.solnelix.gonetdroid.VALUES", values);
    }

    intent.putExtra("pl.solnelix.gonetdroid.SOURCETABLEID", sourceTableId);
    intent.putExtra("pl.solnelix.gonetdroid.SOURCERECORDID", sourceRecordId);


    // The prepared intent travels with the request instead of being started directly, and the
    // method returns true whatever happens to the request.
    final Request request = new RequestRunListAction(action, menuId, filterValues);
    request.setTaskId(4);
    request.setCancellable(true);
    request.setIntent(intent);
    executeRequest(request);

    return true;
  }

  /**
   * Hook for subclasses. The base returns null, which means no VALUES extra is sent. A
   * JSONException thrown here is reported by the callers, which then carry on.
   */
  protected String onGetListAddItemValues(int tableId) throws JSONException {
    return null;
  }

  public boolean startChooseActivity(final int tableId, final int recordId,
      final String field, final int sourceTableId, final int sourceRecordId,
      final boolean allowMultiselect, final int menuId) {
    // Unlike startListActivity, the target is always ActivityList itself rather than a per-table
    // class, and the start mode is fixed at 1.
    final Intent intent = new Intent(getApp().getApplicationContext(),
      ActivityList.class);
    intent.putExtra("pl.solnelix.gonetdroid.FIELD", field);
    intent.putExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1);

    String values = null;
    try {
      values = onGetListAddItemValues(tableId);

    } catch (Exception e) {
      processException(e, "W czasie ustawiania wartości dla listy wystąpił błąd");
    }

    if (!Utils.isEmpty(values)) {
      intent.putExtra("pl.solnelix.gonetdroid.VALUES", values);
    }

    intent.putExtra("pl.solnelix.gonetdroid.SOURCETABLEID", sourceTableId);
    intent.putExtra("pl.solnelix.gonetdroid.SOURCERECORDID", sourceRecordId);
    intent.putExtra("pl.solnelix.gonetdroid.TABLEID", tableId);

    // MULTISELECTMODE is 3 when several records may be chosen, otherwise 0.
    if (allowMultiselect) {
      intent.putExtra("pl.solnelix.gonetdroid.MULTISELECTMODE", 3);
    } else {
      intent.putExtra("pl.solnelix.gonetdroid.MULTISELECTMODE", 0);
    }

    intent.putExtra("pl.solnelix.gonetdroid.MENUID", menuId);

    final Request request = new RequestRunChooseAction(tableId, menuId);
    request.setCancellable(true);
    request.setTaskId(5);
    request.setIntent(intent);
    executeRequest(request);

    return true;
  }

  // **********************************************************
  // *** Add Action ***
  // **********************************************************
  public boolean startAddActivity(final int tableId, final JSONObject values,
      final String field, final int startActivityMode) {
    // Type 0 selects the Add branch of startItemActivity; -1 means there is no record yet.
    return startItemActivity(Action.getEmpty(tableId, 0), -1, values,
      startActivityMode, field, -1);
  }

  // **********************************************************
  // *** View Action ***
  // **********************************************************
  public boolean startViewActivity(final int tableId, final int recordId,
      final int startActivityMode) {
    // Type 2 selects View, and no values are sent.
    return startItemActivity(Action.getEmpty(tableId, 2), recordId, null, startActivityMode, "", -1);
  }

  // **********************************************************
  // *** Edit Action ***
  // **********************************************************
  public boolean startEditActivity(final int tableId, final int recordId,
      final int startActivityMode) {
    return startEditActivity(tableId, recordId, startActivityMode, null);
  }

  public boolean startEditActivity(final int tableId, final int recordId,
      final int startActivityMode, JSONObject values) {
    // Type 1 selects Edit; values may be null.
    return startItemActivity(Action.getEmpty(tableId, 1), recordId, values, startActivityMode, "", -1);
  }

  // **********************************************************
  // *** Item Action ***
  // **********************************************************
  public boolean startItemAction(final Action action, final int recordId, final JSONObject actionParams) {
    boolean result = true;

    // Types 4 and 5 run as a user action on this single record and return true. Other types open
    // the item screen in mode 1, and false comes back only when startItemActivity rejects the
    // type.
    if (action.getActionType() == 4 || action.getActionType() == 5) {
      runUserAction(action, new int[]{recordId}, actionParams);

    } else {
      result = startItemActivity(action, recordId, null, 1, "", -1);
    }

    return result;
  }

  public void runUserAction(final Action action, final int[] recordsId, final JSONObject actionParams) {
    final Request request = new RequestRunUserAction(action, recordsId, actionParams);
    request.setTaskId(19);
    request.setCancellable(true);
    executeRequest(request);
  }

  public boolean startItemActivity(final Action action, final int recordId,
      final JSONObject values, final int startActivityMode,
      final String field, final int sourceTableId) {
    boolean result = true;

    // The intent is not started here; it is attached to the request handed to executeRequest.
    final Intent intent = new Intent(this, ActivityItem.getClass(action.getTableId()));
    intent.putExtra("pl.solnelix.gonetdroid.RECORDID", recordId);
    intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
    intent.putExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", startActivityMode);
    intent.putExtra("pl.solnelix.gonetdroid.FIELD", field);
    intent.putExtra("pl.solnelix.gonetdroid.SOURCETABLEID", sourceTableId);

    // The action type picks the branch: 0 Add, 1 Edit, 2 View, 6 Copy. The start*Activity helpers
    // set it through Action.getEmpty. Any other type sends no request and returns false.
    switch (action.getActionType()) {
      case 0: // Add
        intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 0);

        final Request request = new RequestRunAddAction(action, values);
        request.setTaskId(1);
        request.setCancellable(true);
        request.setIntent(intent);

        executeRequest(request);
        break;

      case 1: // Edit
        intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 1);

        final Request request2 = new RequestRunEditAction(action, recordId, values);
        request2.setTaskId(2);
        request2.setCancellable(true);
        request2.setIntent(intent);
        executeRequest(request2);
        break;

      case 2: // View
        intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 2);

        final Request request3 = new RequestRunViewAction(action, recordId);
        request3.setTaskId(3);
        request3.setCancellable(true);
        request3.setIntent(intent);

        executeRequest(request3);
        break;

      // Copy opens the item screen in the same mode (0) and with the same task id (1) as Add. Only
      // the request differs: it copies recordId instead of taking values.
      case 6: // Copy
        intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 0);

        final Request request6 = new RequestRunCopyAction(action, recordId);
        request6.setTaskId(1);
        request6.setCancellable(true);
        request6.setIntent(intent);

        executeRequest(request6);
        break;

      default:
        result = false;
        break;
    }

    return result;
  }

  // **********************************************************
  // *** Protected ***
  // **********************************************************
  protected FilterValues onGetListFilterValues(final int tableId,
      final int activityListMode, final String key,
      final FilterValues filterValues, final Intent intent,
      final int menuId) {

    // filterValues is changed in place and returned. It must be non-null for this branch, and key
    // must be non-null when the mode is -2.
    switch (tableId) {
      case 70:
        // This applies only to table 70 opened in list mode -2 through one of the four printout
        // keys. The "arc" filter is dropped and replaced by an idtabeli filter on the source table
        // id kept in activityVars, or -1 if none was stored.
        if ((activityListMode == -2) &&
          (key.equals("open_printout") || key.equals("share_printout") ||
          key.equals("save_printout") || key.equals("send_printout"))) {
          final int sourceTableId = activityVars().getInt("pl.solnelix.gonetdroid.SENDPRINTOUT_TABLEID", -1);
          filterValues.clear("arc");
          filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(Integer.valueOf(sourceTableId), 2),
            Action.getEmptyCaption(sourceTableId, 3), true, true));
        }
        break;

    }

    return filterValues;
  }

  protected boolean hasExtraActions() {
    return false;
  }

  protected boolean hasMoreActions() {
    return false;
  }

  protected void onMoreActionsClick() {
    final ChooseItems moreActions = onGetMoreActions();
    // The chooser opens only when the hook returns a non-null, non-empty list. "more_actions" is
    // passed as the key for this choice.
    if ((moreActions != null) && (moreActions.getItems().size() > 0)) {
      chooseItem(moreActions, "Wybierz akcję", "more_actions", "", -1, 943, false);
    }
  }

  protected ChooseItems onGetMoreActions() {
    return new ChooseItems();
  }

  protected void onPrintOutClick(final ChooseItem chooseItem) {
  }

  protected void addActions(final boolean cancel, final boolean ok, final boolean extra,
      final boolean edit, final boolean add, final Menu menu) {
    // Menu order values set the position of each item. On API 11 and later OK (10) comes before
    // Cancel (20); on older versions Cancel (10) comes first. Edit reuses the OK slot, and Add at
    // 29 always sits just before Extra at 30.
    int okOrder = 20, cancelOrder = 10, extraOrder = 30;

    if (Build.VERSION.SDK_INT >= 11) {
      okOrder = 10;
      cancelOrder = 20;
    }

    // Item ids 9 (Cancel), 8 (OK), 12 (Edit), 17 (Add), 10 (Extra) and 11 (More) identify the
    // chosen item in selection callbacks, so they must not collide.
    if (cancel) {
      final MenuItem itemCancel = menu.add(0, 9, cancelOrder, R.string.action_cancel);
      itemCancel.setIcon(IcoHelper.getIcoResId(222));
      // 2 is SHOW_AS_ACTION_ALWAYS, so each of these actions stays in the action bar instead of
      // the overflow menu.
      itemCancel.setShowAsAction(2);
    }

    if (ok) {
      final MenuItem itemSubmit = menu.add(0, 8, okOrder, R.string.action_ok);
      itemSubmit.setIcon(IcoHelper.getIcoResId(262));
      itemSubmit.setShowAsAction(2);
    }
    if (edit) {
      final MenuItem itemEdit = menu.add(0, 12, okOrder, R.string.action_edit);
      itemEdit.setIcon(IcoHelper.getIcoResId(210));
      itemEdit.setShowAsAction(2);
    }
    if (add) {
      final SubMenu extraSub = menu.addSubMenu(0, 17, 29, R.string.action_add);
      onGetAddActions(extraSub);

      final MenuItem extraItem = extraSub.getItem();
      extraItem.setIcon(IcoHelper.getIcoResId(238));
      extraItem.setShowAsAction(2);
    }
    if (extra) {
      final SubMenu extraSub = menu.addSubMenu(0, 10, extraOrder, R.string.action_extra);
      onGetExtraActions(extraSub);

      // The "more actions" entry (id 11) is added after the subclass hook, and only when
      // hasMoreActions() is overridden to return true.
      if (hasMoreActions()) {
        extraSub.add(0, 11, 0, "Więcej akcji ...");
      }

      final MenuItem extraItem = extraSub.getItem();
      extraItem.setIcon(IcoHelper.getIcoResId(943));
      extraItem.setShowAsAction(2);
    }
  }

  protected void onGetAddActions(final SubMenu extraSub) {
  }

  protected void onGetExtraActions(final SubMenu extraSub) {
  }
}
