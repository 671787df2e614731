/*
 * Drives an item edit form. It gathers the main record and its changed detail rows into ItemData
 * lists, sends insert or update requests, and handles the server's responses. Saving starts in
 * onOkClick, which calls validateLocal. A RequestValidateItem answer then reaches validateRemote,
 * which walks the returned rows one by one, asks the user through dialogs where needed, and calls
 * saveData once every row is past. onResponse routes each unprocessed response by request type or
 * task id and marks it processed. Field state, detail data sets, lock ids and controls all live in
 * itemController, which every path reads and writes.
 */
package pl.solnelix.gonetdroid.ui.base;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.LookupItems;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.MetadataItemCategory;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestDeleteAttachments;
import pl.solnelix.gonetdroid.requests.RequestGetItemView;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.requests.RequestGetPrintOuts;
import pl.solnelix.gonetdroid.requests.RequestInsertItem;
import pl.solnelix.gonetdroid.requests.RequestUnlockItem;
import pl.solnelix.gonetdroid.requests.RequestUpdateItem;
import pl.solnelix.gonetdroid.requests.RequestValidateItem;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseGetItemView;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.responses.ResponseGetPrintOuts;
import pl.solnelix.gonetdroid.responses.ResponseInteger;
import pl.solnelix.gonetdroid.responses.ResponseValidateItem;
import pl.solnelix.gonetdroid.ui.IcoHelper;

/**
 * Implements DBParent and OnGetItemAsObject, and passes itself to itemController.getDataAsObject
 * when building the main record's values.
 */
public class ActivityItem extends BaseBoundedActivity implements DBParent, OnGetItemAsObject {

    /**
     * Its current item is the visible page index that updateControls turns into a category index
     * when only the current page is refreshed.
     */
    private ViewPager pager;
    /**
     * Holds the form's mode, metadata items, categories, detail items, lock ids, DB controls and
     * the per-field accepted or declined flags used during remote validation.
     */
    public ActivityItemController itemController;

    /**
     * The task-25 lookup branch passes one of these to showLookupChooser and receives the chosen
     * LookupItem through it.
     */
    protected interface OnLookupPick {
        void onPick(LookupItem i);
    }

    /**
     * Is true only while doPick is inside doChooseValue. The finally block resets it even when
     * that call throws, so a chooser can tell an automatic pick from a user tap.
     */
    protected boolean autoPicking;

    // region Values manipulation

    protected void validateRemote(final DataSet fields, int row) {
        // Handles one validation row per call, starting at row 0. Past the last row it saves with
        // the current mode. Rows whose key the controller has already accepted are skipped. The
        // dialog branches resume the walk from their listeners, so the rest of the rows and the
        // save wait for the user's answer. For example, with three rows where only row 1 needs a
        // question, row 0 is handled and the call returns at the dialog. Row 2 and saveData then
        // run from the click handler.
        if (row < fields.count()) {
            final String key = fields.getValue(row, "key").asString();
            if (!itemController.fieldAccepted(key)) {
                String message = fields.getValue(row, "message").asString();
                String details = fields.getValue(row, "details").asString();
                final ArrayList<Integer> values = fields.getValue(row, "values").asIntegerArray();
                // No candidate values means a yes/no question, shown as dialog 4 with the server's
                // message and details.
                if (values.size() == 0) {
                    executeDialog(4, getDialogQuestionArgs(message, details,
                            new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A positive button counts as agreement, but the
                            // onValidateRemoteAnswer hook has the final word.
                            boolean accepted = onValidateRemoteAnswer(which == DialogInterface.BUTTON_POSITIVE, key);
                            if (accepted) {
                                removeDialog(4);
                                validateRemote(fields, row + 1);
                                itemController.acceptField(key);
                            }
                            else {
                                // On refusal the walk stops. The field is declined, its control
                                // shows an error, and saveData is not reached from this run.
                                itemController.declineField(key);
                                showError(key, " ", " ");
                            }
                        }
                    }));
                }
                else if (values.size() == 1) {
                    // With exactly one candidate value, it is set without asking and the walk goes
                    // on at once.
                    setValue(key, Value.getValue(values.get(0), 2));
                    validateRemote(fields, row + 1);
                    itemController.acceptField(key);
                }
                else {
                    ArrayList<String> names = fields.getValue(row, "names").asStringArray();
                    // When no labels come with several values, two fixed labels are used. The
                    // picked position still indexes values, so labels and values are paired by
                    // position.
                    if(names.size() == 0) {
                        names.add("Nie");
                        names.add("Tak");
                    }
                    final String[] namesArray = names.toArray(new String[names.size()]);
                    executeDialog(12, getDialogInputChooseArgs(message, namesArray, -1,
                            new ParcelableOnClickListener() {
                                @Override
                                public void onSetValue(DialogInterface dialog, Object value, int which) {
                                    // The position picked in namesArray indexes values directly. A
                                    // label list longer than values would make this index go out
                                    // of range.
                                    setValue(key, Value.getValue(values.get(which), 2));
                                    removeDialog(12);
                                    validateRemote(fields, row + 1);
                                    itemController.acceptField(key);
                                }
                            }));
                }
            } else {
                validateRemote(fields, row + 1);
            }
        } else {
            // After the last row, saves with getMode(), lets saveData build the data itself, and
            // uses no callback.
            saveData();
        }
    }

    /**
     * Default hook passes the user's answer through unchanged. Overriding it can accept a field
     * despite a negative answer, or refuse one despite a positive answer.
     */
    protected boolean onValidateRemoteAnswer(boolean accepted, String key) {
        return accepted;
    }

    /**
     * Wraps the controller's field values for the given mode together with this form's table id,
     * record id and lock ids.
     */
    public ItemData getMainItemData(int getDataMode) {
        return new ItemData(getTableId(), getRecordId(), getLockIds(), itemController.getDataAsObject(getDataMode, this));
    }

    /**
     * Puts the main record first, followed by the detail rows that the mode selects. With no
     * detail items, the list holds only the main record.
     */
    public ArrayList<ItemData> getData(int getDataMode) {
        ArrayList<ItemData> result = new ArrayList<>();
        result.add(getMainItemData(getDataMode));
        if (itemController.getDetailItems() != null) {
            for (Map.Entry<String, DetailItem> entry : itemController.getDetailItems().getEntrySet()) {
                MetadataItem item = getItem(entry.getKey());
                boolean exportDetail;
                // Mode 4 exports detail fields that need validation and are not yet accepted.
                // Modes 2 and 3 export detail fields marked modified. Any other mode exports no
                // details.
                switch (getDataMode) {
                    case 4:
                        if (item.getDoValidate() && !itemController.fieldAccepted(item.getKey())) {
                            exportDetail = true;
                        } else {
                            exportDetail = false;
                        }
                        break;
                    case 2:
                    case 3:
                        exportDetail = item.getModified();
                        break;
                    default:
                        exportDetail = false;
                }
                if (exportDetail) {
                    DetailItem detailItem = entry.getValue();
                    DataSet dataSet = detailItem.getDataSet();
                    // Rewinds the cursor because the loop below leaves it at eof and other readers
                    // may have moved it.
                    dataSet.first();
                    while (!dataSet.eof()) {
                        int id = dataSet.getValue("id").asInteger();
                        // Only rows marked modified or with a negative id are sent. Unchanged rows
                        // with positive ids are left out.
                        if (detailItem.isModified(id) || id < 0) {
                            HashMap<String, Object> values = dataSet.getRowAsObject();
                            // Detail rows go out under the detail field's table id with their own
                            // row id and no lock ids.
                            ItemData detailItemData = new ItemData(item.getTableId(), id, null, values);
                            result.add(detailItemData);
                        }
                        dataSet.next();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a one-element list holding the given item, with no detail rows.
     */
    public ArrayList<ItemData> getData(ItemData item) {
        ArrayList<ItemData> result = new ArrayList<>();
        result.add(item);
        return result;
    }

    /**
     * Builds the main record from caller-supplied values instead of the controller's, with no
     * detail rows.
     */
    public ArrayList<ItemData> getData(HashMap<String, Object> values) {
        return getData(new ItemData(getTableId(), getRecordId(), getLockIds(), values));
    }

    // endregion

    // region Record Manipulation

    public boolean saveData() {
        // Uses the form's current mode, lets the data be built internally and passes no response
        // callback.
        return saveData(getMode(), null, null);
    }

    public boolean saveData(int mode, ArrayList<ItemData> preapredData) {
        return saveData(mode, preapredData, null);
    }

    /**
     * Mode 0 inserts using getData(2), mode 1 updates using getData(3), and every other mode
     * returns false without sending anything. A result of true only means the request was queued.
     * The outcome arrives later in onResponse.
     */
    public boolean saveData(int mode, ArrayList<ItemData> preapredData, OnResponseCallback onResponseCallback) {
        if (mode != 2) {
            if (mode == 0) {
                if (preapredData == null) {
                    preapredData = getData(2);
                }
                // The hook can veto the insert, and it receives the same list that is then handed
                // to the request.
                if (onBeforeInsertItem(preapredData)) {
                    executeRequest(new RequestInsertItem(preapredData)
                            .setLongConnection(isLongConnection())
                            .setOnResponseCallback(onResponseCallback));
                    return true;
                } else {
                    return false;
                }
            }
            if (mode == 1) {
                if (preapredData == null) {
                    preapredData = getData(3);
                }
                // Same veto point as for inserts, applied to updates.
                if (onBeforeUpdateItem(preapredData)) {
                    executeRequest(new RequestUpdateItem(preapredData)
                            .setLongConnection(isLongConnection())
                            .setOnResponseCallback(onResponseCallback));
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Default allows every insert. Overrides may inspect or change the list before it is sent.
     */
    protected boolean onBeforeInsertItem(ArrayList<ItemData> data) {
        return true;
    }

    /**
     * Default allows every update. Overrides may inspect or change the list before it is sent.
     */
    protected boolean onBeforeUpdateItem(ArrayList<ItemData> data) {
        return true;
    }

    /**
     * Runs after a successful save. It shows a toast, records the id as recent and returns the id,
     * field, refresh flag and table id to the caller.
     */
    public void onAfterSaveItem(boolean insert, int id) {
        getApp().toastShort(getToastMessage(insert, id));
        addRecent(id);
        Intent i = new Intent();
        i.putExtra("pl.solnelix.gonetdroid.ID", id);
        i.putExtra("pl.solnelix.gonetdroid.FIELD", itemController.getField());
        i.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        i.putExtra("pl.solnelix.gonetdroid.TABLEID", getTableId());
        // -1 is Activity.RESULT_OK, so the caller sees a successful result carrying the extras
        // above.
        setResult(-1, i);

        // Refreshes lists for the action's table, which is taken from the controller's action and
        // not from getTableId().
        ActivityList.refresh(itemController.getAction().getTableId());

        finish();
    }

    /**
     * Empty hook, called before the standard error display for a failed insert or update.
     */
    protected void onSaveError(boolean insert, Response response) {

    }

    @Override
    public void onOkClick() {
        // In mode 1 with nothing modified, shows an alert instead of validating. Every other mode
        // always goes on to validateLocal.
        if ((itemController.getMode() != 1) || (itemController.getMetadataItems().getModified())) {
            validateLocal();
        } else {
            executeDialog(2, getDialogAlertArgs("Nie wprowadzono żadnych informacji!"));
        }
    }

    @Override
    public void onCancelClick() {
        onCancel();
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * Mode 2 closes at once, with no unlock and no attachment cleanup. Otherwise, if the user
     * changed anything, closing must be confirmed. Then any locks are released, attachments from a
     * new record are removed, and the result is 0 (RESULT_CANCELED).
     */
    private void onCancel() {
        if (itemController.getMode() == 2) {
            setResult(0);
            finish();
        } else {
            if (itemController.getMetadataItems().getUserModified()) {
                executeDialog(4, getDialogQuestionArgs("Czy zamknąć formularz ?", "Wprowadzone zmiany nie zostaną zapisane.",
                        new ParcelableOnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any answer other than the positive button leaves the form open
                                // with its changes intact.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (itemController.hasLockIds()) {
                                        executeRequest(new RequestUnlockItem(itemController.getLockIds()));
                                    }
                                    deleteAttachments();
                                    setResult(0);
                                    finish();
                                }
                            }
                        }
                ));
            } else {
                if (itemController.hasLockIds()) {
                    executeRequest(new RequestUnlockItem(itemController.getLockIds()));
                }
                deleteAttachments();
                setResult(0);
                finish();
            }
        }
    }

    protected void deleteAttachments() {
        // Acts only in mode 0 with a positive record id. The request is sent quietly, so its
        // outcome is not shown to the user.
        if ((getMode() == 0) && (getRecordId() > 0)) {
            executeRequest(new RequestDeleteAttachments(getRecordId(), getTableId()).asQuiet());
        }
    }

    // endregion

    // region Autopick

    protected void doPick() {
        // Runs only in modes 0 and 1. Categories are visited in order and, inside each visible
        // one, its items in list order. Only visible, editable, showing items with a nonzero pick
        // setting are considered.
        if (Utils.in(getMode(), new int[]{0, 1})) {
            for (int i = 0; i < itemController.getCategories().getCount(); i++) {
                MetadataItemCategory category = itemController.getCategories().get(i);
                if (category.isVisible()) {
                    for (int j = 0; j < itemController.getMetadataItems().getItems().size(); j++) {
                        MetadataItem item = itemController.getMetadataItems().getItems().get(j);
                        if ((item.getCategoryIndex() == category.getIndex())) {
                            if (item.getVisible() && !item.getReadOnly() && item.getShowing()) {
                                if (item.getPick() != 0) {
                                    if (!item.getPicked()) {
                                        // Pick 2 forces the picker even when the field has a
                                        // value. Any other nonzero pick opens it only for an empty
                                        // field.
                                        if ((item.getPick() == 2) || item.isEmpty()) {
                                            // Marked before the picker opens, so the next doPick
                                            // call moves on to the following field. An item
                                            // without a control is marked too and then skipped.
                                            item.setPicked(true);
                                            DBControl control = getControl(item.getKey());
                                            if (control != null) {
                                                showControl(item.getKey());
                                                autoPicking = true;
                                                try {
                                                    doChooseValue(control);
                                                } finally {
                                                    autoPicking = false;
                                                }
                                                // Stops after the first picker it opens, so each
                                                // call opens at most one chooser.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Misc

    protected String getToastMessage(boolean insert, int id) {
        // Chooses between the inserted and the updated message. The id is not used in either text.
        if (insert) {
            return new StringBuilder("Rekord został dodany").append("").toString();
        } else {
            return new StringBuilder("Rekord został zaaktualizowany").append("").toString();
        }
    }

    /**
     * Refreshes the controls of type-9 items from their current values. With currentPageOnly set,
     * only items in the category shown by the pager are refreshed.
     */
    protected void updateControls(boolean currentPageOnly) {
        for (int i = 0; i < itemController.getMetadataItems().getItems().size(); i++) {
            MetadataItem item = itemController.getMetadataItems().getItems().get(i);
            // Converts the pager's visible page position into the category index used by items.
            // The value does not depend on i.
            int categoryIndex = itemController.getMetadataItems().getCategories().visibleIndexToCategoryIndex(pager.getCurrentItem());
            if (!currentPageOnly || item.getCategoryIndex() == categoryIndex) {
                if (item.isType(9)) {
                    DBControl control = itemController.getDbControls().get(item.getKey());
                    itemController.updateDBControl(
                            control,
                            item.getKey(),
                            item.getValue()
                    );
                }
            }
        }
    }

    // endregion

    @Override
    public void onResponse(Response response) {
        // The base class handles the response first and may already mark it processed, which skips
        // everything below.
        super.onResponse(response);

        if (!response.isProcessed()) {


            // For task 40, passes the table id and the returned data set to
            // monitPoWyborzeKontrahenta.
            if (response.getRequest().getTaskId() == 40) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields)response;
                    monitPoWyborzeKontrahenta(getTableId(), rp.getDataSet());
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }


            // A successful insert returns the new record id as a ResponseInteger. That id goes to
            // onAfterSaveItem with insert set to true.
            if (response.getRequest() instanceof RequestInsertItem) {
                if (response.isOK()) {
                    onAfterSaveItem(true, ((ResponseInteger) response).getValue());
                } else {
                    onSaveError(true, response);
                    // When the error names a field, that field's page is shown and the message is
                    // attached to its control. If there is no such control, or no field is named,
                    // the generic error handling is used.
                    if (!Utils.isEmpty(response.getError().getField())) {
                        showControl(response.getError().getField());
                        DBControl control = itemController.getDbControls().get(response.getError().getField());
                        if (control != null) {
                            control.showError(response.getErrorMessage(), response.getErrorMessage());
                        } else {
                            processResponseError(response);
                        }
                    } else {
                        processResponseError(response);
                    }
                }
                response.setProcessed(true);
            }

            // Mirrors the insert branch with insert set to false, so the toast says the record was
            // updated.
            if (response.getRequest() instanceof RequestUpdateItem) {
                if (response.isOK()) {
                    onAfterSaveItem(false, ((ResponseInteger) response).getValue());
                } else {
                    onSaveError(false, response);
                    if (!Utils.isEmpty(response.getError().getField())) {
                        showControl(response.getError().getField());
                        DBControl control = itemController.getDbControls().get(response.getError().getField());
                        if (control != null) {
                            control.showError(response.getErrorMessage(), response.getErrorMessage());
                        } else {
                            processResponseError(response);
                        }
                    } else {
                        processResponseError(response);
                    }
                }
                response.setProcessed(true);
            }

            // A successful validation answer starts the row-by-row walk at row 0, which ends in
            // saveData when every row passes.
            if (response.getRequest() instanceof RequestValidateItem) {
                if (response.isOK()) {
                    validateRemote(((ResponseValidateItem) response).getDataSet(), 0);
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }

            if (response.getRequest() instanceof RequestGetPrintOuts) {
                if (response.isOK()) {
                    ResponseGetPrintOuts rp = (ResponseGetPrintOuts)response;
                    DataSet d = rp.getDataSet();
                    // An empty list only shows an alert. The early return also skips marking this
                    // response processed.
                    if (d.isEmpty()) {
                        executeDialog(1, getDialogAlertArgs("Dla tej lokalizacji nie zdefiniowano żadnych wydruków"));
                        return;
                    }
                    d.first();
                    ChooseItems printOuts = new ChooseItems();
                    while (!d.eof()) {
                        // Each printout row becomes a choice of id, name and description. The two
                        // constants match the icon passed to chooseItem below.
                        printOuts.add(new ChooseItem(
                                d.getValue("id").asInteger(),
                                d.getValue("name").asString(),
                                d.getValue("description").asString(),
                                188,
                                -1
                        ));
                        d.next();
                    }
                    chooseItem(printOuts, "Wybierz wydruk", "printouts", "", -1, 188, false);
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }

            if (response.isTask(25) && (response.getRequest() instanceof RequestGetLookup)) {
                if (response.isOK()) {
                    final ResponseGetLookup rp = (ResponseGetLookup)response;
                    RequestGetLookup rq = (RequestGetLookup)rp.getRequest();
                    final MetadataItem item = getItem(rq.getField());
                    // Unless the pref_other_classic_edit preference is set, the lookup chooser is
                    // used. Its refresh action exists only for dictionaries whose name starts with
                    // DB, and it flushes the cached dictionary and requests the lookup again.
                    if ((item != null) && !getPref().getBoolean("pref_other_classic_edit", false)) {
                        int titleIco = IcoHelper.getVectorResId(
                                IcoHelper.getFieldIco(item, onGetIco(item, IcoHelper.getIco(item)))
                        );
                        showLookupChooser(
                                "Wybierz: " + item.getCaption(),
                                titleIco,
                                rp.getData(),
                                item.getValue().asInteger(),
                                new OnLookupPick() {
                                    @Override
                                    public void onPick(LookupItem i) {
                                        // Stores the chosen id and text in the controller cache
                                        // under the item's dictionary, then sets the field to that
                                        // id and runs afterChoose.
                                        itemController.putCachedValue(
                                                item.getDictionary(),
                                                i.getId(),
                                                i.getValue()
                                        );
                                        doSetValue(item, Value.getValue(i.getId(), 2));
                                        afterChoose();
                                    }
                                },
                                item.getDictionary().startsWith("DB") ? new Runnable() {
                                    @Override
                                    public void run() {
                                        ResponseCache.flushDictionary(item.getDictionary());
                                        doChooseValueLookup(item);
                                    }
                                } : null
                        );
                    } else if (item != null) {
                        // In classic mode, a DB dictionary with more than 12 entries uses the list
                        // chooser, and smaller lists use dialog 12. For example, 13 entries go to
                        // chooseItem and 12 go to the dialog.
                        if (item.getDictionary().startsWith("DB") && (rp.getData().size() > 12)) {
                            chooseItem(new ChooseItems(rp.getData()), "Wybierz: " + item.getCaption(), item.getKey(),
                                    item.getDictionary(), item.getValue().asInteger(), onGetIco(item, IcoHelper.getIco(item)), true
                            );
                            return;
                        } else {
                            // Preselects the position of the current value, found by id in the
                            // returned lookup list.
                            executeDialog(12, getDialogInputChooseArgs(
                                    "Wybierz " + item.getCaption(), Utils.ListToStringArray(rp.getData()),
                                    Utils.GetPositionById(rp.getData(), item.getValue().asInteger()),
                                    new ParcelableOnClickListener() {
                                        @Override
                                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                                            // The picked position indexes the same lookup list
                                            // that was used to build the labels.
                                            LookupItem i = rp.getData().get(which);
                                            itemController.putCachedValue(
                                                    item.getDictionary(),
                                                    i.getId(),
                                                    i.getValue()
                                            );
                                            doSetValue(item, Value.getValue(i.getId(), 2));
                                            afterChoose();
                                        }
                                    }
                            ));
                        }
                    }
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }

            // Tasks 28, 29 and 30 open a detail item activity, first loading its field metadata
            // and then, if needed, unresolved lookup values.
            if (response.isTask(28, 29, 30)) {
                if (response.getRequest() instanceof RequestGetItemView) {
                    if (response.isOK()) {
                        ResponseGetItemView rp = (ResponseGetItemView) response;
                        RequestGetItemView rq = (RequestGetItemView) response.getRequest();
                        Intent intent = rq.getIntent();

                        MetadataItem item = getItem(rq.getDetailKey());
                        // Builds the detail form's metadata from the returned fields. Values come
                        // from the detail data set for rq.getRecordId() and from the VALUES extra
                        // already in the intent.
                        MetadataItems metadataItems = new MetadataItems(rp.getDataSet());
                        metadataItems.setValues(
                                getDetailItem(rq.getDetailKey()).getDataSet(),
                                rq.getRecordId(),
                                (Values) intent.getParcelableExtra("pl.solnelix.gonetdroid.VALUES")
                        );
                        // Subclasses can adjust the detail metadata before blobs are exported and
                        // it is put into the intent.
                        onBeforeShowDetailActivity(
                                rq.getTaskId(),
                                getDetailItem(rq.getDetailKey()),
                                rq.getRecordId(),
                                metadataItems
                        );
                        metadataItems.exportBlobs(false);

                        intent.putExtra("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);
                        // Task 28 passes mode 0, task 29 mode 1 and task 30 mode 2, each as an
                        // empty action for the detail table and as the ACTIVITYITEMMODE extra.
                        switch (rq.getTaskId()) {
                            case 28:
                                Action action = Action.getEmpty(item.getTableId(), 0);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 0);
                                break;
                            case 29:
                                action = Action.getEmpty(item.getTableId(), 1);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 1);
                                break;
                            case 30:
                                action = Action.getEmpty(item.getTableId(), 2);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
                                intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 2);
                                break;
                        }
                        // When lookups are unresolved, the activity is not started yet. The
                        // follow-up request carries the same task id and intent, so the
                        // RequestGetLookupItems branch below can open it.
                        JSONArray unresolvedValues = metadataItems.getUnresolvedValues();
                        if (unresolvedValues != null) {
                            Request request = new RequestGetLookupItems(unresolvedValues);
                            request.setTaskId(rq.getTaskId());
                            request.setIntent(intent);
                            executeRequest(request);
                        } else {
                            // Request codes follow the task: 28 uses 14, 29 uses 16 and 30 uses
                            // 15. The same mapping is repeated in the lookup-items branch.
                            switch (rq.getTaskId()) {
                                case 30:
                                    startActivityForResult(intent, 15);
                                    break;
                                case 29:
                                    startActivityForResult(intent, 16);
                                    break;
                                case 28:
                                    startActivityForResult(intent, 14);
                                    break;
                            }
                            onTaskComplete(response);
                        }
                    } else {
                        processResponseError(response);
                    }
                }

                if (response.getRequest() instanceof RequestGetLookupItems) {
                    if (response.isOK()) {
                        ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                        Intent intent = response.getRequest().getIntent();
                        // Adds the resolved lookup items to the intent that was prepared in the
                        // item-view branch, then opens the activity with the matching request
                        // code.
                        intent.putExtra("pl.solnelix.gonetdroid.LOOKUPITEMS", new LookupItems(rp.getDataSet()));
                        switch (response.getRequest().getTaskId()) {
                            case 30:
                                startActivityForResult(intent, 15);
                                break;
                            case 29:
                                startActivityForResult(intent, 16);
                                break;
                            case 28:
                                startActivityForResult(intent, 14);
                                break;
                        }
                    } else {
                        processResponseError(response);
                    }
                    // Runs whether or not the lookup request succeeded, unlike the item-view
                    // branch, which calls it only on the direct-start path.
                    onTaskComplete(response);
                }
                response.setProcessed(true);
            }

        }
    }

    /**
     * Empty hook. taskId is 28, 29 or 30, and detailMetadataItems is the object that is then
     * placed into the intent.
     */
    protected void onBeforeShowDetailActivity(int taskId, DetailItem detailItem, int detailRecordId, MetadataItems detailMetadataItems) {

    }

}
