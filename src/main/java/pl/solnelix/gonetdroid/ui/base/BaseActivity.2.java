package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.FilterValuesCache;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailItems;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.LookupItems;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.SaveUserItemActions;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnDialogFinishOld;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestGetActions;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.requests.RequestGetMessageCount;
import pl.solnelix.gonetdroid.requests.RequestGetPrintOut;
import pl.solnelix.gonetdroid.requests.RequestGetPrintOutParams;
import pl.solnelix.gonetdroid.requests.RequestGetProfile;
import pl.solnelix.gonetdroid.requests.RequestGetProfiles;
import pl.solnelix.gonetdroid.requests.RequestGetRecordInfo;
import pl.solnelix.gonetdroid.requests.RequestLogout;
import pl.solnelix.gonetdroid.requests.RequestRunAddAction;
import pl.solnelix.gonetdroid.requests.RequestRunChooseAction;
import pl.solnelix.gonetdroid.requests.RequestRunCopyAction;
import pl.solnelix.gonetdroid.requests.RequestRunEditAction;
import pl.solnelix.gonetdroid.requests.RequestRunListAction;
import pl.solnelix.gonetdroid.requests.RequestRunUserAction;
import pl.solnelix.gonetdroid.requests.RequestRunViewAction;
import pl.solnelix.gonetdroid.requests.RequestSendPrintOut;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseBaseGetFile;
import pl.solnelix.gonetdroid.responses.ResponseDataSet;
import pl.solnelix.gonetdroid.responses.ResponseGetActions;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.responses.ResponseGetMessageCount;
import pl.solnelix.gonetdroid.responses.ResponseGetParams;
import pl.solnelix.gonetdroid.responses.ResponseGetPrintOutParams;
import pl.solnelix.gonetdroid.responses.ResponseGetRecordInfo;
import pl.solnelix.gonetdroid.responses.ResponseRunChooseAction;
import pl.solnelix.gonetdroid.responses.ResponseRunEditAction;
import pl.solnelix.gonetdroid.responses.ResponseRunItemAction;
import pl.solnelix.gonetdroid.responses.ResponseRunListAction;
import pl.solnelix.gonetdroid.responses.ResponseRunUserAction;
import pl.solnelix.gonetdroid.responses.ResponseRunViewAction;
import pl.solnelix.gonetdroid.responses.ResponseSendPrintOut;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.system.ActivityUserItem;

/**
 * Base activity that receives every server response through onResponse and sends it on by the
 * request's task id. Subclasses that override onResponse can mark a response processed so the
 * default branch skips it.
 */
@SuppressLint("Registered")
public class BaseActivity extends SherlockFragmentActivity implements OnResponse, View.OnClickListener, OnDialogFinishOld, DialogInterface.OnCancelListener, LocationListener {

    protected Dialog dialog;

    @Override
    public void onResponse(final Response response) {
        // kod 104 - sesja wygasła, trzeba zalogować się ponownie
        if (response.isError() && response.getErrorCode() == 104 && !(response.getRequest() instanceof RequestLogout)) {
            getApp().toastLong("Twoja sesja wygasła. Zaloguj się i spróbuj ponownie.");
            response.setProcessed(true);
            doLogin(false);
        } else {
            // Each flow runs in two steps under one task id. When an action response still has
            // unresolved lookup values, a RequestGetLookupItems is sent with the same task id and
            // the target intent, and its response returns to the same case. The instanceof checks
            // inside a case tell the first step from the second.
            switch (response.getRequest().getTaskId()) {

                case 31:
                    if (response.isOK()) {
                        ResponseGetParams rp = (ResponseGetParams) response;
                        // Parameters are cached only on success, but the response is marked
                        // processed either way.
                        ParamsCache.load(rp.getDataSet());
                    }
                    response.setProcessed(true);
                    break;

                case 1:

                    // Add and copy share task id 1 and the same handling. Copy differs only in
                    // removing RECORDID from the intent.
                    if (response.getRequest() instanceof RequestRunAddAction || response.getRequest() instanceof RequestRunCopyAction) {
                        if (response.isOK()) {
                            ResponseRunItemAction rp = (ResponseRunItemAction) response;
                            Intent intent = rp.getRequest().getIntent();
                            if (response.getRequest() instanceof RequestRunCopyAction) {
                                // przy kopiowaniu usuwamy RECORDID
                                intent.removeExtra("pl.solnelix.gonetdroid.RECORDID");
                            }
                            MetadataItems metadataItems = new MetadataItems(rp.getDataSet());
                            metadataItems.exportBlobs();
                            intent.putExtra("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);
                            if (rp.hasDetailsData()) {
                                DetailItems detailItems = new DetailItems(rp.getDetailsData());
                                detailItems.exportBlobs();
                                intent.putExtra("pl.solnelix.gonetdroid.DETAILITEMS", detailItems);
                            }
                            intent.putExtra("pl.solnelix.gonetdroid.LOCKIDS", rp.getLockIds());

                            JSONArray unresolvedValues = metadataItems.getUnresolvedValues();

                            // getColors is started without waiting for it, and the screen may
                            // start before it finishes.
                            if (metadataItems.needColors()) {
                                getColors();
                            }

                            // With unresolved values the screen start waits for the lookup
                            // response, and onTaskComplete is not called here. The task stays open
                            // until the lookup branch below completes it.
                            if (unresolvedValues != null) {
                                Request request = new RequestGetLookupItems(unresolvedValues);
                                request.setTaskId(1);
                                request.setIntent(intent);
                                executeRequest(request);
                            } else {
                                // STARTACTIVITYMODE defaults to 1. Mode 0 starts the screen, 1
                                // starts it for a result, and 2 starts it and finishes this
                                // activity. Any other value starts nothing, but the task is still
                                // completed.
                                switch (intent.getIntExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1)) {
                                    case 0:
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        // Request code 3 must match the one in the lookup branch
                                        // below, so onActivityResult sees the same code whether or
                                        // not a lookup step ran. The other flows pair their codes
                                        // the same way: 5 for edit, 4 for view, 2 for list, 1 for
                                        // choose and 11 for user items.
                                        startActivityForResult(intent, 3);
                                        break;
                                    case 2:
                                        startActivity(intent);
                                        finish();
                                        break;
                                }
                                onTaskComplete(response);
                            }
                        } else {

                            // On failure the task is completed before the error is shown.
                            onTaskComplete(response);
                            processResponseError(response);

                        }
                    }

                    // Second step of the add or copy flow. The target intent travels on the lookup
                    // request.
                    if (response.getRequest() instanceof RequestGetLookupItems) {
                        if (response.isOK()) {
                            ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                            Intent intent = response.getRequest().getIntent();
                            intent.putExtra("pl.solnelix.gonetdroid.LOOKUPITEMS", new LookupItems(rp.getDataSet()));
                            switch (intent.getIntExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1)) {
                                case 0:
                                    startActivity(intent);
                                    break;
                                case 1:
                                    startActivityForResult(intent, 3);
                                    break;
                                case 2:
                                    startActivity(intent);
                                    finish();
                                    break;
                            }
                        } else {
                            processResponseError(response);
                        }
                        onTaskComplete(response);
                    }

                    // Marked processed whatever the outcome, so the default branch never handles a
                    // task 1 response.
                    response.setProcessed(true);

                    break;

                case 2:

                    // Edit follows the add flow but uses request code 5.
                    if (response.getRequest() instanceof RequestRunEditAction) {
                        if (response.isOK()) {
                            ResponseRunEditAction rp = (ResponseRunEditAction) response;
                            Intent intent = ((RequestRunEditAction) response.getRequest()).getIntent();
                            MetadataItems metadataItems = new MetadataItems(rp.getDataSet());
                            metadataItems.exportBlobs();
                            intent.putExtra("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);
                            if (rp.hasDetailsData()) {
                                DetailItems detailItems = new DetailItems(rp.getDetailsData());
                                detailItems.exportBlobs();
                                intent.putExtra("pl.solnelix.gonetdroid.DETAILITEMS", detailItems);
                            }
                            intent.putExtra("pl.solnelix.gonetdroid.LOCKIDS", rp.getLockIds());

                            JSONArray unresolvedValues = metadataItems.getUnresolvedValues();

                            if (metadataItems.needColors()) {
                                getColors();
                            }

                            if (unresolvedValues != null) {
                                Request request = new RequestGetLookupItems(unresolvedValues);
                                request.setTaskId(2);
                                request.setIntent(intent);
                                executeRequest(request);
                            } else {
                                switch (intent.getIntExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1)) {
                                    case 0:
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        startActivityForResult(intent, 5);
                                        break;
                                    case 2:
                                        startActivity(intent);
                                        finish();
                                        break;
                                }
                                onTaskComplete(response);
                            }
                        } else {
                            onTaskComplete(response);
                            processResponseError(response);
                        }
                    }

                    if (response.getRequest() instanceof RequestGetLookupItems) {
                        if (response.isOK()) {
                            ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                            Intent intent = response.getRequest().getIntent();
                            intent.putExtra("pl.solnelix.gonetdroid.LOOKUPITEMS", new LookupItems(rp.getDataSet()));
                            switch (intent.getIntExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1)) {
                                case 0:
                                    startActivity(intent);
                                    break;
                                case 1:
                                    startActivityForResult(intent, 5);
                                    break;
                                case 2:
                                    startActivity(intent);
                                    finish();
                                    break;
                            }
                        } else {
                            processResponseError(response);
                        }
                        onTaskComplete(response);
                    }

                    response.setProcessed(true);

                    break;

                case 4:

                    // List flow. The list screen opens only after the actions response, in mode 3.
                    if (response.getRequest() instanceof RequestRunListAction) {
                        if (response.isOK()) {
                            ResponseRunListAction rp = (ResponseRunListAction) response;
                            RequestRunListAction rq = (RequestRunListAction) response.getRequest();
                            Intent intent = rq.getIntent();
                            intent.putExtra("pl.solnelix.gonetdroid.ACTION", rq.getAction());
                            intent.putExtra("pl.solnelix.gonetdroid.MAPPINGSWITHDATA", rp.getMappingsWithData());
                            FilterValues fv;
                            // Filter precedence: custom filters on the request are used as they
                            // are. Non-custom request filters go through onGetListFilterValues.
                            // With no request filters the server defaults are used, replaced by
                            // filters cached for this action when pref_lists_load_filters is on
                            // (default true).
                            if (rq.getFilterValues() != null) {
                                if (rq.getFilterValues().isCustom()) {
                                    fv = rq.getFilterValues();
                                    intent.putExtra("pl.solnelix.gonetdroid.FILTERVALUES", fv);
                                } else {
                                    intent.putExtra("pl.solnelix.gonetdroid.FILTERVALUES", onGetListFilterValues(rq.getTableId(), 3, "", rq.getFilterValues(), intent, rq.getMenuId()));
                                }
                            } else {
                                fv = rp.getDefaultFilterValues();
                                JSONArray savedFilters = null;
                                if (getPref().getBoolean("pref_lists_load_filters", true)) {
                                    savedFilters = FilterValuesCache.get(rq.getAction().getId());
                                }
                                if (savedFilters != null) {
                                    try {
                                        fv = new FilterValues(savedFilters);
                                    } catch (JSONException e) {
                                        fv = rp.getDefaultFilterValues();
                                    }
                                }
                                fv = onGetListFilterValues(rq.getTableId(), 3, "", fv, intent, rq.getMenuId());
                                intent.putExtra("pl.solnelix.gonetdroid.FILTERVALUES", fv);
                            }
                            intent.putExtra("pl.solnelix.gonetdroid.FILTERITEMS", rp.getViewDefinition().getFilterItems());
                            intent.putExtra("pl.solnelix.gonetdroid.VIEWID", rp.getViewId());
                            intent.putExtra("pl.solnelix.gonetdroid.GROUPBY", rp.getGroup());
                            intent.putExtra("pl.solnelix.gonetdroid.SUMMARYID", rp.getSummaryId());
                            intent.putExtra("pl.solnelix.gonetdroid.GROUPSUMMARYID", rp.getGroupSummaryId());
                            intent.putExtra("pl.solnelix.gonetdroid.SUMMARIES", rp.getSummaries());
                            intent.putExtra("pl.solnelix.gonetdroid.VIEWDEFINITION", rp.getViewDefinition());
                            intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYLISTMODE", 3);

                            // The list screen needs the table's list actions before it can start,
                            // so a second request is chained with task id 4 and this intent. Its
                            // response is handled by the RequestGetActions branch below.
                            Request request = new RequestGetActions(rq.getAction().getTableId(), -1, Const.ActionTypes.TYPES_FOR_LIST);
                            request.setTaskId(4);
                            request.setCancellable(true);
                            request.setIntent(intent);

                            executeRequest(request);
                        } else {

                            onTaskComplete(response);
                            processResponseError(response);

                        }
                    }

                    // Second step of the list flow. It runs in the RequestGetActions branch
                    // whether or not the list response was an error.
                    if (response.getRequest() instanceof RequestGetActions) {
                        if (response.isOK()) {
                            Intent intent = response.getRequest().getIntent();
                            intent.putExtra("pl.solnelix.gonetdroid.ACTIONS", new Actions(((ResponseGetActions) response).getDataSet()));
                            switch (intent.getIntExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1)) {
                                case 0:
                                    startActivity(intent);
                                    break;
                                case 1:
                                    startActivityForResult(intent, 2);
                                    break;
                                case 2:
                                    startActivity(intent);
                                    finish();
                                    break;
                            }
                        } else {
                            processResponseError(response);
                        }
                        onTaskComplete(response);
                    }

                    response.setProcessed(true);

                    break;

                case 3:

                    // View follows the add flow, without lock ids, and uses request code 4.
                    if (response.getRequest() instanceof RequestRunViewAction) {
                        if (response.isOK()) {
                            ResponseRunViewAction rp = (ResponseRunViewAction) response;
                            Intent intent = ((RequestRunViewAction) response.getRequest()).getIntent();
                            MetadataItems metadataItems = new MetadataItems(rp.getDataSet());
                            metadataItems.exportBlobs();
                            intent.putExtra("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);
                            if (rp.hasDetailsData()) {
                                DetailItems detailItems = new DetailItems(rp.getDetailsData());
                                detailItems.exportBlobs();
                                intent.putExtra("pl.solnelix.gonetdroid.DETAILITEMS", detailItems);
                            }

                            JSONArray unresolvedValues = metadataItems.getUnresolvedValues();

                            if (metadataItems.needColors()) {
                                getColors();
                            }

                            if (unresolvedValues != null) {
                                Request request = new RequestGetLookupItems(unresolvedValues);
                                request.setTaskId(3);
                                request.setIntent(intent);
                                executeRequest(request);
                            } else {
                                switch (intent.getIntExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1)) {
                                    case 0:
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        startActivityForResult(intent, 4);
                                        break;
                                    case 2:
                                        startActivity(intent);
                                        finish();
                                        break;
                                }
                                onTaskComplete(response);
                            }
                        } else {
                            onTaskComplete(response);
                            processResponseError(response);
                        }
                    }

                    if (response.getRequest() instanceof RequestGetLookupItems) {
                        if (response.isOK()) {
                            ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                            Intent intent = response.getRequest().getIntent();
                            intent.putExtra("pl.solnelix.gonetdroid.LOOKUPITEMS", new LookupItems(rp.getDataSet()));
                            switch (intent.getIntExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1)) {
                                case 0:
                                    startActivity(intent);
                                    break;
                                case 1:
                                    startActivityForResult(intent, 4);
                                    break;
                                case 2:
                                    startActivity(intent);
                                    finish();
                                    break;
                            }
                        } else {
                            processResponseError(response);
                        }
                        onTaskComplete(response);
                    }

                    response.setProcessed(true);

                    break;

                case 5:

                    // Choose flow. It always starts the list for a result with code 1 in mode -2,
                    // whatever STARTACTIVITYMODE holds.
                    if (response.getRequest() instanceof RequestRunChooseAction) {
                        if (response.isOK()) {
                            ResponseRunChooseAction rp = (ResponseRunChooseAction) response;
                            RequestRunChooseAction rq = (RequestRunChooseAction) response.getRequest();

                            Intent intentList = rq.getIntent();

                            intentList.putExtra("pl.solnelix.gonetdroid.MAPPINGSWITHDATA", rp.getMappingsWithData());
                            intentList.putExtra("pl.solnelix.gonetdroid.FILTERITEMS", rp.getViewDefinition().getFilterItems());
                            intentList.putExtra("pl.solnelix.gonetdroid.VIEWID", rp.getViewId());
                            intentList.putExtra("pl.solnelix.gonetdroid.GROUPBY", rp.getGroup());
                            intentList.putExtra("pl.solnelix.gonetdroid.SUMMARYID", rp.getSummaryId());
                            intentList.putExtra("pl.solnelix.gonetdroid.GROUPSUMMARYID", rp.getGroupSummaryId());
                            intentList.putExtra("pl.solnelix.gonetdroid.SUMMARIES", rp.getSummaries());
                            intentList.putExtra("pl.solnelix.gonetdroid.VIEWDEFINITION", rp.getViewDefinition());
                            intentList.putExtra("pl.solnelix.gonetdroid.ACTIVITYLISTMODE", -2);
                            FilterValues filterValues = rp.getDefaultFilterValues();
                            intentList.putExtra("pl.solnelix.gonetdroid.FILTERVALUES", onGetListFilterValues(rq.getTableId(), -2, intentList.getStringExtra("pl.solnelix.gonetdroid.FIELD"), filterValues, intentList, rq.getMenuId()));
                            // SEARCH and REFRESH are always opposite. A default search filter
                            // opens the chooser in search mode, and no search filter makes it load
                            // at once. The check uses the server defaults, not the value returned
                            // by onGetListFilterValues.
                            FilterValue searchFilterValue = filterValues.getSearchFilterValue();
                            intentList.putExtra("pl.solnelix.gonetdroid.SEARCH", searchFilterValue != null);
                            intentList.putExtra("pl.solnelix.gonetdroid.REFRESH", searchFilterValue == null);

                            startActivityForResult(intentList, 1);

                        } else {
                            processResponseError(response);
                        }
                    }
                    // This runs once for both outcomes, after the error is reported. It also runs
                    // when the request is not a RequestRunChooseAction.
                    onTaskComplete(response);
                    response.setProcessed(true);
                    break;

                case 19:
                    if (response.getRequest() instanceof RequestRunUserAction) {
                        if (response.isOK()) {
                            ResponseRunUserAction rp = (ResponseRunUserAction) response;
                            RequestRunUserAction rq = (RequestRunUserAction) response.getRequest();
                            // Result type of a user action: 1 opens a form, 2 shows a message and
                            // refreshes tables, 6 shows a dialog, 4 offers follow-up actions, and
                            // 5 handles a file. Other values only leave the task open.
                            switch (rp.getResponseTyped()) {
                                case 1:
                                    Intent intent = new Intent(this, ActivityUserItem.class);
                                    // No record ids, or a single id of zero or below, opens the
                                    // form for a new item (mode 0). Otherwise only the first id is
                                    // opened in mode 1 with its lock ids, and the full id array is
                                    // still passed as RECORDSID.
                                    if (rq.getRecordsId().length == 0 || (rq.getRecordsId().length == 1 && rq.getRecordsId()[0] <= 0)) {
                                        intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 0);
                                    } else {
                                        intent.putExtra("pl.solnelix.gonetdroid.RECORDID", rq.getRecordsId()[0]);
                                        intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 1);
                                        intent.putExtra("pl.solnelix.gonetdroid.LOCKIDS", rp.getLockIds());
                                    }
                                    intent.putExtra("pl.solnelix.gonetdroid.TABLEID", rq.getTableId());
                                    intent.putExtra("pl.solnelix.gonetdroid.RECORDSID", rq.getRecordsId());
                                    intent.putExtra("pl.solnelix.gonetdroid.PRINTOUTID", rp.getPrintOutId());
                                    intent.putExtra("pl.solnelix.gonetdroid.ACTION", rq.getAction());
                                    MetadataItems metadataItems = new MetadataItems(rp.getDataSet());
                                    metadataItems.exportBlobs();
                                    JSONObject actionParams = rq.actionParams();
                                    // The overrides are applied before METADATAITEMS is put on the
                                    // intent and before unresolved values are collected, so the
                                    // lookup step sees the overridden values.
                                    if (actionParams != null) {
                                        // wartości z parametrów akcji nadpisują wartości domyślne pól
                                        MetadataItem m;
                                        for (int i = 0; i < metadataItems.getItems().size(); i++) {
                                            m = metadataItems.getItems().get(i);
                                            // Each field type is read with the matching org.json
                                            // getter, and the field's current value is the
                                            // fallback for a missing or unconvertible key. Types
                                            // 1, 10, 11 and 13 are stored as type 1, and types 4,
                                            // 5, 6 and 8 as type 4. For example, a type 5 field
                                            // with key "qty" and params {"qty": 2.5} gets a type 4
                                            // value of 2.5. Field types not listed keep their
                                            // value.
                                            switch (m.getType()) {
                                                case 1:
                                                case 10:
                                                case 11:
                                                case 13:
                                                    m.setValue(Value.getValue(actionParams.optString(m.getKey(), m.getValue().asString()), 1));
                                                    break;
                                                case 2:
                                                    m.setValue(Value.getValue(actionParams.optInt(m.getKey(), m.getValue().asInteger()), 2));
                                                    break;
                                                case 3:
                                                    m.setValue(Value.getValue(actionParams.optBoolean(m.getKey(), m.getValue().asBoolean()), 3));
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                case 8:
                                                    m.setValue(Value.getValue(actionParams.optDouble(m.getKey(), m.getValue().asDouble()), 4));
                                                    break;
                                            }
                                        }
                                    }

                                    intent.putExtra("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);

                                    JSONArray unresolvedValues = metadataItems.getUnresolvedValues();
                                    if (unresolvedValues != null) {
                                        Request request = new RequestGetLookupItems(unresolvedValues);
                                        request.setTaskId(19);
                                        request.setIntent(intent);
                                        executeRequest(request);
                                    } else {
                                        startActivityForResult(intent, 11);
                                        onTaskComplete(response);
                                    }
                                    break;
                                case 2:
                                    getApp().toastLong(rp.getMessage());
                                    int[] tableIds = rp.getTableIds();
                                    if (tableIds != null && tableIds.length > 0) {
                                        for (int i = 0; i < tableIds.length; i++) {
                                            // A list showing the affected table is refreshed in
                                            // place. Every other table id goes to the static
                                            // ActivityList.refresh.
                                            if (this instanceof ActivityList) {
                                                if (((ActivityList) this).listController.getTableId() == tableIds[i]) {
                                                    ((ActivityList) this).refresh();
                                                } else {
                                                    ActivityList.refresh(tableIds[i]);
                                                }
                                            } else {
                                                ActivityList.refresh(tableIds[i]);
                                            }
                                        }
                                    }
                                    onTaskComplete(response);
                                    break;
                                case 6:
                                    String message = rp.getMessage();
                                    String detail = rp.getDetail();
                                    int typ = rp.getTyp();
                                    int ico = rp.getIco();
                                    executeDialog(typ, getDialogArgs(typ, message, detail, ico));
                                    onTaskComplete(response);
                                    break;
                                case 4:
                                    final SaveUserItemActions actions = rp.getActions();
                                    // With no actions or no valid ones, nothing runs and only the
                                    // task is completed.
                                    if (actions != null && actions.getValidActionCount() > 0) {
                                        SaveUserItemActions validActions = actions;
                                        // When only some actions are valid, their errors are shown
                                        // and just the valid subset is kept, so the count check
                                        // below applies to that subset.
                                        if (actions.getValidActionCount() < actions.getActionCount()) {
                                            getApp().toastLong(actions.getActionErrors().trim());
                                            validActions = actions.getValidActions();
                                        }
                                        if (validActions.getValidActionCount() > 0) {
                                            // A single valid action flagged to start runs at once.
                                            // In every other case the user picks one, and the
                                            // index picked is used against the valid subset.
                                            if (validActions.getValidActionCount() == 1 && validActions.getItems().get(0).getStart()) {
                                                runSaveUserItemAction(validActions.getItems().get(0));
                                            } else {
                                                final SaveUserItemActions actions1 = validActions;
                                                executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", actions.getCaptions(), -1, new ParcelableOnClickListener() {
                                                    @Override
                                                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                                                        super.onSetValue(dialog, value, which);
                                                        runSaveUserItemAction(actions1.getItems().get(which));
                                                    }
                                                }));
                                            }
                                        }
                                    }
                                    onTaskComplete(response);
                                    break;
                                case 5:
                                    processBinaryResponse(rp.getFileName(), rp.getFileActions(), rp.getTitle(), rp.getSubTitle(), rp.getIco());
                                    onTaskComplete(response);
                                    break;
                            }
                        } else {
                            onTaskComplete(response);
                            processResponseError(response);
                        }
                    }

                    if (response.getRequest() instanceof RequestGetLookupItems) {
                        if (response.isOK()) {
                            ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                            Intent intent = response.getRequest().getIntent();
                            intent.putExtra("pl.solnelix.gonetdroid.LOOKUPITEMS", new LookupItems(rp.getDataSet()));
                            // Unlike the other lookup branches, this one ignores STARTACTIVITYMODE
                            // and always starts for a result with code 11.
                            startActivityForResult(intent, 11);
                        } else {
                            processResponseError(response);
                        }
                        onTaskComplete(response);
                    }


                    response.setProcessed(true);

                    break;

                default:
                    // Responses that an overriding onResponse has already marked processed are not
                    // handled again here.
                    if (!response.isProcessed()) {
                        if (response.getRequest() instanceof RequestGetProfiles) {
                            // Every branch for a profiles response leaves the switch with break,
                            // so none of the later checks in this block run for it.
                            if (response.isError()) {
                                processResponseError(response);
                                break;
                            } else {
                                final ResponseGetLookup r = (ResponseGetLookup) response;
                                if (r.getData().size() == 0) {
                                    executeDialog(3, getDialogAlertArgs("Brak zdefiniowanych profili - skontaktuj się z administratorem!"));
                                    break;
                                } else if (r.getData().size() == 1) {
                                    int profileId = r.getData().get(0).getId();
                                    Log.logInfo(this, "Wybrany profil [" + profileId + "] \"" + r.getData().get(0).getValue() + "\"");
                                    getApp().writePrefInt("pref_other_default_profile_id", profileId);
                                    executeRequest(new RequestGetProfile(profileId).setCancellable(true));
                                    break;
                                } else if (r.getData().size() > 1) {
                                    // Picking a profile does the same as the single-profile case:
                                    // it is saved as the default and loaded.
                                    executeDialog(12, getDialogInputChooseArgs("Wybierz profil", Utils.ListToStringArray(r.getData()), -1, new ParcelableOnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            int profileId = r.getData().get(which).getId();
                                            Log.logInfo(this, "Wybrany profil [" + profileId + "] \"" + r.getData().get(which).getValue() + "\"");
                                            getApp().writePrefInt("pref_other_default_profile_id", profileId);
                                            executeRequest(new RequestGetProfile(profileId).setCancellable(true));
                                        }
                                    }));
                                    break;
                                }
                            }
                            response.setProcessed(true);
                        }
                        if (response.getRequest() instanceof RequestGetProfile) {
                            if (response.isOK()) {
                                // onAfterLogin runs before the main screen starts, and this
                                // activity is then finished, so it does not stay behind the main
                                // screen.
                                onAfterLogin(getSession().getId());
                                Actions actions = new Actions(((ResponseDataSet) response).getDataSet());
                                // pref_other_launcher_sort must hold an integer string, because
                                // Integer.valueOf throws NumberFormatException on anything else.
                                // The default is "0".
                                actions.sort(Integer.valueOf(getPref().getString("pref_other_launcher_sort", "0")));
                                Intent mainIntent = new Intent(this, ActivityMain.class);
                                mainIntent.putExtra("pl.solnelix.gonetdroid.ACTIONS", actions);
                                startActivity(mainIntent);
                                finish();
                            } else {
                                processResponseError(response);
                            }
                            response.setProcessed(true);
                        }
                        if (response.getRequest() instanceof RequestGetMessageCount) {
                            // A failed message count shows nothing, and the response is still
                            // marked processed.
                            if (response.isOK()) {
                                ResponseGetMessageCount rp = (ResponseGetMessageCount) response;
                                // A null first name becomes an empty string. trim removes
                                // whitespace left at either end of the whole message.
                                String info = "Witaj " + Utils.ifNull(getSession().getUserFirstName(), "") + Const.Str.CRLF + Utils.info(rp.getCount(1), rp.getCount(2), true);
                                getApp().toastShort(info.trim());
                            }
                            response.setProcessed(true);
                        }
                        if (response.getRequest() instanceof RequestGetRecordInfo) {
                            if (response.isOK()) {
                                DataSet d = ((ResponseGetRecordInfo) response).getDataSet();
                                if (!d.isEmpty()) {
                                    StringBuilder sb = new StringBuilder();
                                    d.first();
                                    while (!d.eof()) {
                                        // actionType is used as an index into
                                        // MODYFIKACJE_TYPAKCJI, so a value outside the array
                                        // throws ArrayIndexOutOfBoundsException.
                                        String action = Const.FieldValues.MODYFIKACJE_TYPAKCJI[d.getValue("actionType").asInteger()];
                                        String date = Utils.formatDateTime(d.getValue("date").asLong(), "yyyy.MM.dd HH:mm");
                                        String user = d.getValue("user").asString();
                                        // Each row becomes one line in the form "date user
                                        // action", for example "2020.01.31 14:05 jan edit".
                                        sb.append(date);
                                        sb.append(" ");
                                        sb.append(user);
                                        sb.append(" ");
                                        sb.append(action);
                                        sb.append("\n");
                                        d.next();
                                    }
                                    // Dialog type 1 is used both for the list of operations and
                                    // for the no-data notice.
                                    executeDialog(1, getDialogAlertArgs("Lista operacji", sb.toString()));
                                } else {
                                    executeDialog(1, getDialogAlertArgs("Brak danych"));
                                }
                            } else {
                                processResponseError(response);
                            }
                            response.setProcessed(true);
                        }
                        // Tasks 16, 17, 18 and 20 share one print-out flow. The parameters step,
                        // an optional lookup step and the file step all keep the original task id,
                        // so every step comes back to this block.
                        if (response.isTask(17, 18, 16, 20)) {
                            if (response.getRequest() instanceof RequestGetPrintOutParams) {
                                if (response.isOK()) {
                                    ResponseGetPrintOutParams rp = (ResponseGetPrintOutParams) response;
                                    Intent intent = response.getRequest().getIntent();
                                    // A print-out with no parameters skips the parameter form and
                                    // requests the file directly.
                                    if (!rp.getDataSet().isEmpty()) {
                                        MetadataItems metadataItems = new MetadataItems(rp.getDataSet());
                                        metadataItems.exportBlobs();
                                        intent.putExtra("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);

                                        JSONArray unresolvedValues = metadataItems.getUnresolvedValues();

                                        if (metadataItems.needColors()) {
                                            getColors();
                                        }

                                        if (unresolvedValues != null) {
                                            Request request = new RequestGetLookupItems(unresolvedValues);
                                            // The lookup request takes the current task id, not a
                                            // fixed one, so the response still matches isTask in
                                            // this block.
                                            request.setTaskId(response.getRequest().getTaskId());
                                            request.setIntent(intent);
                                            executeRequest(request);
                                        } else {
                                            startActivityPrintOutParams(intent);
                                        }
                                    } else {
                                        // The print-out parameters intent is passed on to
                                        // getPrintOut when there are no parameters.
                                        getPrintOut(intent);
                                    }
                                } else {
                                    onTaskComplete(response);
                                    processResponseError(response);
                                }
                            }
                            if (response.getRequest() instanceof RequestGetLookupItems) {
                                if (response.isOK()) {
                                    ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                                    Intent intent = response.getRequest().getIntent();
                                    intent.putExtra("pl.solnelix.gonetdroid.LOOKUPITEMS", new LookupItems(rp.getDataSet()));
                                    startActivityPrintOutParams(intent);
                                } else {
                                    onTaskComplete(response);
                                    processResponseError(response);
                                }
                            }
                            if (response.getRequest() instanceof RequestGetPrintOut) {
                                if (response.isOK()) {
                                    ResponseBaseGetFile rp = (ResponseBaseGetFile) response;
                                    // Task 16 opens the saved file, 17 only reports where it was
                                    // saved, and 20 shares it. Task 18 has no case here, so a file
                                    // response for it is not saved.
                                    switch (((RequestGetPrintOut) rp.getRequest()).getTaskId()) {
                                        case 16:
                                            if (rp.saveToFile(getExternalFilesDir())) {
                                                // The path is the directory string followed directly
                                                // by the file name, so getExternalFilesDir() must
                                                // end with a separator.
                                                Utils.openFile(this, getExternalFilesDir() + rp.getFileName());
                                            } else {
                                                getApp().toastShort("Nie udało się zapisać wydruku do " + getExternalFilesDir());
                                            }
                                            break;
                                        case 17:
                                            if (rp.saveToFile(getExternalFilesDir())) {
                                                getApp().toastLong("Zapisano do pliku:" + Const.Str.CRLF + getExternalFilesDir() + rp.getFileName());
                                            } else {
                                                getApp().toastShort("Nie udało się zapisać do: " + getExternalFilesDir());
                                            }
                                            break;
                                        case 20:
                                            if (rp.saveToFile(getExternalFilesDir())) {
                                                Utils.shareFile(this, getExternalFilesDir() + rp.getFileName());
                                            } else {
                                                getApp().toastShort("Nie udało się zapisać do: " + getExternalFilesDir());
                                            }
                                            break;
                                    }
                                } else {
                                    processResponseError(response);
                                }
                            }
                            if (response.getRequest() instanceof RequestSendPrintOut) {
                                if (response.isOK()) {
                                    ResponseSendPrintOut rp = (ResponseSendPrintOut) response;
                                    final RequestSendPrintOut rq = (RequestSendPrintOut) response.getRequest();
                                    // The value returned by the send request is used as the
                                    // correspondence id for wyslijEmail.
                                    int idkorespondencji = rp.getValue();
                                    wyslijEmail("", "", null, null, -1, 0, -1, idkorespondencji, -1, -1, rq.getValues(), 1);
                                } else {
                                    processResponseError(response);
                                }
                            }
                            // Print-out responses are marked processed for every request type in
                            // this block.
                            response.setProcessed(true);
                        }
                    }
                    break;
            }
        }
    }

}
