/*
 * Runs a form whose behaviour is configured per field by JSON extras in the field metadata. Those
 * extras can do four things: block choose and add actions until required fields are filled, adjust
 * the filters of lists opened from a field, prefill values for records added through a field, and
 * clear or show and hide other fields after a value changes. Saving is two-stage: validateRemote
 * sends a validation request, onResponse hands an OK result to the base class's validateRemote
 * overload, and a save response closes the activity with a result intent built in onSaveUserItem.
 * The print-out id and record ids are read from the launching intent only on first creation and
 * are kept by ActivityUserItemController across recreation. resolve turns "%key%" placeholders
 * into current field values for filters and add-item defaults.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.FilterValueResolver;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestSaveUserItem;
import pl.solnelix.gonetdroid.requests.RequestValidateUserItem;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseSaveUserItem;
import pl.solnelix.gonetdroid.responses.ResponseValidateUserItem;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

/**
 * Implements FilterValueResolver so that filter definitions and add-item defaults can pull values
 * from this form's fields.
 */
public class ActivityUserItem extends ActivityItem implements FilterValueResolver {

    /**
     * Holds the same object as the inherited controller, cast once in initController, so it is
     * null until initController has run.
     */
    public ActivityUserItemController itemController;

    @Override
    protected void onGetSystemContextActions() {
        // The GPS location action is offered only when the form has both a lat and a lng field.
        if (isLocationActivity() && fieldExists("lat") && fieldExists("lng")) {
            contextActions.add(172, "Pobierz lokalizację ...",
                    "Pobierz moją bieżącą lokalizację (GPS) ...", 969,
                    ContextAction.EXTRA, true, true, false);
        }
    }

    @Override
    public Class getControllerClass() {
        return ActivityUserItemController.class;
    }

    @Override
    protected void initController(Bundle savedInstanceState) {
        super.initController(savedInstanceState);

        // The cast relies on getControllerClass naming ActivityUserItemController as the
        // controller type.
        itemController = (ActivityUserItemController) controller;

        Intent intent = getIntent();

        // On recreation the controller constructor has already restored these ids from the bundle,
        // so the intent is read only on a fresh start. A missing PRINTOUTID extra gives -1 and a
        // missing RECORDSID extra gives null.
        if (intent != null && savedInstanceState == null) {
            itemController.setPrintOutId(intent.getIntExtra("pl.solnelix.gonetdroid.PRINTOUTID", -1));
            itemController.setRecordsId(intent.getIntArrayExtra("pl.solnelix.gonetdroid.RECORDSID"));
        }

        // Runs after the controller is ready, so the onload onaftersetvalue rules in doSetValues
        // see the loaded field values.
        doSetValues();
    }

    @Override
    protected void validateRemote() {
        // Collects field values with mode 4 for the server check. If nothing is collected, the
        // remote validation is skipped and the form goes straight to saveData.
        HashMap<String, Object> values = itemController.getDataAsObject(
                4, this);

        if (values.size() > 0) {
            // -1 is sent when no action is attached to the controller; the save path uses the same
            // convention.
            int actionId = -1;
            if (itemController.getAction() != null) {
                actionId = itemController.getAction().getId();
            }
            // The server receives the data together with the print-out id, table id, record ids
            // and action id, which are the same identifiers the save request carries. The request
            // is marked cancellable.
            executeRequest(new RequestValidateUserItem(getData(values), itemController.getPrintOutId(),
                    itemController.getTableId(), itemController.getRecordsId(), actionId)
                    .setCancellable(true));
        } else {
            saveData();
        }
    }

    @Override
    public boolean saveData(int mode, ArrayList<ItemData> preapredData, OnResponseCallback onResponseCallback) {
        // Mode 2 is refused here. The false return means no request was sent.
        if (mode == Const.ActivityItemModes.VIEW) {
            return false;
        } else {
            // A caller may pass data it has already prepared; only when it is null is the data
            // collected here with getData(2).
            ArrayList<ItemData> data = preapredData;
            if (data == null) {
                data = getData(2);
            }

            int actionId = -1;
            if (itemController.getAction() != null) {
                actionId = itemController.getAction().getId();
            }

            // The caller's callback travels with the request, so it is notified when the save
            // response arrives. The return value only says that the request was issued, not that
            // the save succeeded.
            executeRequest(new RequestSaveUserItem(data, itemController.getPrintOutId(),
                    itemController.getTableId(), itemController.getRecordsId(), actionId)
                    .setLongConnection(isLongConnection())
                    .setOnResponseCallback(onResponseCallback));
            return true;
        }
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);

        // The superclass gets the first look and may already mark the response as processed. Only
        // unhandled responses are routed here, and each branch marks its response processed so
        // later handlers skip it.
        if (!response.isProcessed()) {
            if (response.getRequest() instanceof RequestValidateUserItem) {
                if (response.isOK()) {
                    // A successful validation passes the server's data set, with 0 as the second
                    // argument, to the base class's validateRemote overload.
                    validateRemote(((ResponseValidateUserItem) response).getDataSet(), 0);
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }
            if (response.getRequest() instanceof RequestSaveUserItem) {
                if (response.isOK()) {
                    onSaveUserItem((ResponseSaveUserItem) response);
                } else {
                    processResponseError(response);
                    // When the error names a field, that control is revealed first and then shows
                    // the error message, which is passed both as the short and the long text. An
                    // unknown field key leaves only the generic error handling.
                    if (!Utils.isEmpty(response.getError().getField())) {
                        showControl(response.getError().getField());
                        DBControl control = itemController.getDbControls().get(response.getError().getField());
                        if (control != null) {
                            control.showError(response.getErrorMessage(), response.getErrorMessage());
                        }
                    }
                }
                response.setProcessed(true);
            }
        }
    }

    private void onSaveUserItem(ResponseSaveUserItem response) {
        Intent intent = new Intent();
        // ACTIONTYPE is always put into the result. Types 2, 4 and 5 add their own extras, and any
        // other type returns only the action type. For example, type 4 with zero valid actions
        // carries no ACTIONS extra.
        intent.putExtra("pl.solnelix.gonetdroid.ACTIONTYPE", response.getResponseType());
        switch (response.getResponseType()) {
            case 2:
                intent.putExtra("pl.solnelix.gonetdroid.MESSAGE", response.getMessage());
                if (response.getTableIds() != null && response.getTableIds().length > 0) {
                    intent.putExtra("pl.solnelix.gonetdroid.TABLEIDS",
                            response.getTableIds());
                }
                // A positive table id in the response makes ActivityList refresh that table; 0 or
                // a negative id skips the refresh.
                if (response.getTableId() > 0) {
                    ActivityList.refresh(response.getTableId());
                }
                break;
            case 4:
                if (response.getActions().getValidActionCount() > 0) {
                    intent.putExtra("pl.solnelix.gonetdroid.ACTIONS", response.getActions().getValidActions());
                }
                if (response.getTableId() > 0) {
                    ActivityList.refresh(response.getTableId());
                }
                break;
            case 5:
                intent.putExtra("pl.solnelix.gonetdroid.FILENAME", response.getFileName());
                intent.putExtra("pl.solnelix.gonetdroid.FILEACTIONS", response.getFileActions());
                intent.putExtra("pl.solnelix.gonetdroid.TITLE", response.getTitle());
                intent.putExtra("pl.solnelix.gonetdroid.SUBTITLE", response.getSubTitle());
                intent.putExtra("pl.solnelix.gonetdroid.ICO", response.getIco());
                if (response.getTableId() > 0) {
                    ActivityList.refresh(response.getTableId());
                }
                break;
            default:
                break;
        }
        // RESULT_OK is returned for every response type, including ones with no extra payload, and
        // the activity closes.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected boolean onBeforeChooseValue(MetadataItem item) {
        boolean result = super.onBeforeChooseValue(item);
        // A veto from the base class stands, and the extra rule can only add a refusal. Each key
        // in onbeforechoose.required is checked in order, and the first one that is empty, visible
        // and showing blocks the choice with an error on that field. For example, with required
        // ["a","b"] where a is empty but hidden and b is empty and visible, the error is shown on
        // b.
        if (result && item.hasExtra()) {
            JSONObject onbeforechoose = null;
            try {
                if (item.getExtraJSONObject().has("onbeforechoose")) {
                    onbeforechoose = item.getExtraJSONObject().getJSONObject("onbeforechoose");
                }
            } catch (Exception e) {
                // A malformed onbeforechoose object is logged and treated as absent, so the choice
                // proceeds on the base result.
                Log.logError(this, "Błąd w czasie pobierania obiektu onbeforechoose dla pola " +
                        item.getKey() + "\n" + e.getMessage());
            }
            if (onbeforechoose != null) {
                JSONArray required = null;
                try {
                    // A missing or non-array "required" throws, and the empty catch leaves it
                    // null, which means there is no rule.
                    required = onbeforechoose.getJSONArray("required");
                } catch (Exception e) {

                }
                if (required != null && required.length() > 0) {
                    int size = required.length();
                    for (int i = 0; i < size; i++) {
                        String key = required.optString(i);
                        if (!Utils.isEmpty(key)) {
                            // Empty fields that are hidden or not showing are skipped, so the user
                            // is never blocked by a field they cannot fill.
                            if (isEmpty(key)) {
                                MetadataItem requiredItem = getItem(key);
                                if (requiredItem != null && requiredItem.getVisible() &&
                                        requiredItem.getShowing()) {
                                    showError(key, "pole wymagane", "Brak danych w polu wymaganym \"" +
                                            requiredItem.getCaption() + "\"");
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected boolean onBeforeAddValue(MetadataItem item) {
        boolean result = super.onBeforeAddValue(item);
        // Applies the same required-field check as onBeforeChooseValue, but reads it from the
        // onbeforeadd extra and guards adding a value. Both methods must be changed together if
        // the rule format changes.
        if (result && item.hasExtra()) {
            JSONObject onbeforeadd = null;
            try {
                if (item.getExtraJSONObject().has("onbeforeadd")) {
                    onbeforeadd = item.getExtraJSONObject().getJSONObject("onbeforeadd");
                }
            } catch (Exception e) {
                Log.logError(this, "Błąd w czasie pobierania obiektu onbeforeadd dla pola " +
                        item.getKey() + "\n" + e.getMessage());
            }
            if (onbeforeadd != null) {
                JSONArray required = null;
                try {
                    required = onbeforeadd.getJSONArray("required");
                } catch (Exception e) {

                }
                if (required != null && required.length() > 0) {
                    int size = required.length();
                    for (int i = 0; i < size; i++) {
                        String key = required.optString(i);
                        if (!Utils.isEmpty(key)) {
                            if (isEmpty(key)) {
                                MetadataItem requiredItem = getItem(key);
                                if (requiredItem != null && requiredItem.getVisible() &&
                                        requiredItem.getShowing()) {
                                    showError(key, "pole wymagane", "Brak danych w polu wymaganym \"" +
                                            requiredItem.getCaption() + "\"");
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected FilterValues onGetListFilterValues(int activityListTableId, int activityListMode,
                                                 String activityListTableName, FilterValues defaultFilterValues,
                                                 Intent intent, int menuId) {
        FilterValues result = super.onGetListFilterValues(activityListTableId, activityListMode,
                activityListTableName, defaultFilterValues, intent, menuId);

        // The rules come from the field whose key equals the table name of the list being opened;
        // if no such field exists, the base filters are returned unchanged.
        MetadataItem item = getItem(activityListTableName);

        if (item != null && item.hasExtra()) {
            JSONObject ongetlistfiltervalues = null;
            try {
                if (item.getExtraJSONObject().has("ongetlistfiltervalues")) {
                    ongetlistfiltervalues = item.getExtraJSONObject().getJSONObject("ongetlistfiltervalues");
                }
            } catch (Exception e) {
                Log.logError(this, "Błąd w czasie pobierania obiektu ongetlistfiltervalues dla pola " +
                        item.getKey() + "\n" + e.getMessage());
            }
            if (ongetlistfiltervalues != null) {
                try {
                    // Filters named in "clear" are removed from the base result before the
                    // configured ones are added, so a configured filter can replace a default one.
                    JSONArray clear = ongetlistfiltervalues.getJSONArray("clear");
                    if (clear != null) {
                        result.clear(Utils.JSONArrayToStringArray(clear));
                    }
                } catch (Exception e) {

                }
                JSONArray filters = null;
                try {
                    filters = ongetlistfiltervalues.getJSONArray("filters");
                } catch (Exception e) {
                }
                if (filters != null && filters.length() > 0) {
                    int size = filters.length();
                    for (int i = 0; i < size; i++) {
                        try {
                            JSONObject filter = filters.getJSONObject(i);
                            if (filter != null) {
                                // Each filter is built with this activity as its resolver, so
                                // "%key%" values inside it can take the current field values.
                                FilterValue f = new FilterValue(filter, this);
                                if (f != null) {
                                    result.add(f);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                    return result;
                }
            }
        }

        return result;
    }

    // Resolves a "%key%" placeholder to the current value of the field with that key.
    @Override
    public Object resolve(String name) {
        if (Utils.isEmpty(name)) {
            return null;
        }
        // Every "%" is removed, so "%client%" looks up the field "client". A name with no percent
        // signs is accepted as a plain key.
        MetadataItem item = getItem(name.replace("%", ""));
        if (item != null) {
            // The Java type returned depends on the field type. Text fields give String, INTEGER
            // gives an integer, BOOLEAN gives a boolean, DOUBLE and CURRENCY give a double, and
            // dates and times give a long. The two array types are converted to JSONArray so they
            // can be placed directly into JSON.
            switch (item.getType()) {
                case Const.ValueTypes.STRING:
                case Const.ValueTypes.MEMO:
                case Const.ValueTypes.WIDESTRING:
                case Const.ValueTypes.WIDEMEMO:
                    return item.getValue().asString();
                case Const.ValueTypes.INTEGER:
                    return item.getValue().asInteger();
                case Const.ValueTypes.BOOLEAN:
                    return item.getValue().asBoolean();
                case Const.ValueTypes.DOUBLE:
                case Const.ValueTypes.CURRENCY:
                    return item.getValue().asDouble();
                case Const.ValueTypes.DATE:
                case Const.ValueTypes.TIME:
                case Const.ValueTypes.DATETIME:
                    return item.getValue().asLong();
                case Const.ValueTypes.INTEGERARRAY:
                    return Utils.integerArrayToJSONArray(item.getValue().asIntegerArray());
                case Const.ValueTypes.STRINGARRAY:
                    return Utils.stringArrayListToJSONArray(item.getValue().asStringArray());
                default:
                    // Types not listed above are logged and fall through to return null, exactly
                    // as an unknown key does.
                    Log.logError(this, "Nie udało się pobrać wartości filtra \"" + name + "\"");
                    break;
            }
        }
        return null;
    }

    @Override
    protected JSONObject onGetAddItemValues(Action action, MetadataItem item) throws JSONException {
        // Only action type 0 with extras on the field uses the configured values; every other
        // case, and any parsing failure, falls back to the base implementation.
        if (action.getActionType() == 0 && item.hasExtra()) {
            JSONObject ongetadditemvalues = null;
            try {
                if (item.getExtraJSONObject().has("ongetadditemvalues")) {
                    ongetadditemvalues = item.getExtraJSONObject().getJSONObject("ongetadditemvalues");
                }
            } catch (Exception e) {
                Log.logError(this, "Błąd w czasie pobierania obiektu ongetadditemvalues dla pola " +
                        item.getKey() + "\n" + e.getMessage());
            }
            if (ongetadditemvalues != null) {
                JSONObject values = null;
                try {
                    // The "values" entry is read as a string and parsed into a JSON object. Its
                    // entries are copied to the result, and placeholders are resolved against the
                    // form. For example, {"client":"%client%","kind":1} becomes the client field's
                    // current value plus kind 1.
                    String valuesStr = ongetadditemvalues.getString("values");
                    values = new JSONObject(valuesStr);
                } catch (Exception e) {

                }
                if (values != null) {
                    JSONObject result = new JSONObject();
                    Iterator<String> keys = values.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = null;
                        try {
                            value = values.get(key);
                        } catch (Exception e) {

                        }
                        // Only strings that both start and end with "%" count as placeholders. A
                        // placeholder that resolves to null is left out of the result entirely
                        // rather than stored as null.
                        if (value != null && value instanceof String && ((String) value).startsWith("%") &&
                                ((String) value).endsWith("%")) {
                            Object valueResolved = resolve((String) value);
                            if (valueResolved != null) {
                                result.put(key, valueResolved);
                            }
                        } else {
                            result.put(key, value);
                        }
                    }
                    return result;
                }
            }
        }

        return super.onGetAddItemValues(action, item);
    }

    @Override
    protected void onAfterSetValue(MetadataItem item) {
        super.onAfterSetValue(item);
        // Two kinds of rule can follow a value change: setvalueempty clears other fields, and
        // setvisible shows or hides them. Both are evaluated against this item's new value each
        // time it is set.
        if (item.hasExtra()) {
            JSONObject onaftersetvalue = null;
            try {
                if (item.getExtraJSONObject().has("onaftersetvalue")) {
                    onaftersetvalue = item.getExtraJSONObject().getJSONObject("onaftersetvalue");
                }
            } catch (Exception e) {
                Log.logError(this, "Błąd w czasie pobierania obiektu onaftersetvalue dla pola " +
                        item.getKey() + "\n" + e.getMessage());
            }
            if (onaftersetvalue != null) {
                JSONArray setvalueempty = null;
                try {
                    setvalueempty = onaftersetvalue.getJSONArray("setvalueempty");
                } catch (Exception e) {
                }
                if (setvalueempty != null && setvalueempty.length() > 0) {
                    int size = setvalueempty.length();
                    for (int i = 0; i < size; i++) {
                        Object element = null;
                        try {
                            element = setvalueempty.get(i);
                        } catch (JSONException e) {

                        }
                        if (element != null) {
                            // A plain string entry clears the named field unconditionally,
                            // whatever value was just set.
                            if (element instanceof String) {
                                String key = (String) element;
                                if (!Utils.isEmpty(key)) {
                                    MetadataItem item2 = getItem(key);
                                    if (item2 != null) {
                                        // The field is cleared by setting it to the empty value
                                        // that Value.getValue builds from null for the field's own
                                        // type.
                                        doSetValue(item2, Value.getValue(null, item2.getType()));
                                    }
                                }
                            }
                            // An object entry {"values":[...],"keys":[...]} clears the listed keys
                            // only when this item's value is one of the values. An entry missing
                            // either array, or with an empty one, does nothing.
                            if (element instanceof JSONObject) {
                                JSONObject oo = (JSONObject) element;
                                JSONArray values = null;
                                JSONArray keys = null;
                                try {
                                    values = oo.getJSONArray("values");
                                } catch (Exception e) {
                                }
                                try {
                                    keys = oo.getJSONArray("keys");
                                } catch (Exception e) {
                                }
                                if (values != null && values.length() > 0 && keys != null && keys.length() > 0) {
                                    if (item.getValue().in(values, item.getType())) {
                                        for (int j = 0; j < keys.length(); j++) {
                                            String key = null;
                                            try {
                                                key = keys.getString(j);
                                            } catch (Exception e) {
                                            }
                                            if (!Utils.isEmpty(key)) {
                                                MetadataItem item2 = getItem(key);
                                                if (item2 != null) {
                                                    doSetValue(item2, Value.getValue(null, item2.getType()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                JSONArray setvisible = null;
                try {
                    setvisible = onaftersetvalue.getJSONArray("setvisible");
                } catch (Exception e) {
                }
                if (setvisible != null && setvisible.length() > 0) {
                    int size = setvisible.length();
                    for (int i = 0; i < size; i++) {
                        JSONArray values = null;
                        JSONArray show = null;
                        JSONArray hide = null;
                        try {
                            // Each setvisible entry is an object
                            // {"values":[...],"show":[...],"hide":[...]}. The show and hide lists
                            // act only when the current value is in values. When the value is not
                            // in the list, nothing is reversed, so visibility stays as the last
                            // matching rule left it.
                            try {
                                values = setvisible.getJSONObject(i).getJSONArray("values");
                            } catch (Exception e) {

                            }
                            try {
                                show = setvisible.getJSONObject(i).getJSONArray("show");
                            } catch (Exception e) {

                            }
                            // When the entry is not an object or has no "hide" array, the outer
                            // catch leaves hide null while values and show keep what was read.
                            hide = setvisible.getJSONObject(i).getJSONArray("hide");
                        } catch (Exception e) {
                        }
                        if (values != null && values.length() > 0) {
                            if (item.getValue().in(values, item.getType())) {
                                if (show != null && show.length() > 0) {
                                    for (int j = 0; j < show.length(); j++) {
                                        String key = null;
                                        try {
                                            key = show.getString(j);
                                        } catch (Exception e) {

                                        }
                                        if (!Utils.isEmpty(key)) {
                                            MetadataItem item2 = getItem(key);
                                            if (item2 != null) {
                                                // Keys that do not match a field are ignored, so a
                                                // rule naming a missing field is harmless.
                                                setControlShowing(item2.getKey(), true);
                                            }
                                        }
                                    }
                                }
                                if (hide != null && hide.length() > 0) {
                                    for (int j = 0; j < hide.length(); j++) {
                                        String key = null;
                                        try {
                                            key = hide.getString(j);
                                        } catch (Exception e) {

                                        }
                                        if (!Utils.isEmpty(key)) {
                                            MetadataItem item2 = getItem(key);
                                            if (item2 != null) {
                                                setControlShowing(item2.getKey(), false);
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

    private void doSetValues() {
        // Replays the onaftersetvalue rules for every field whose onaftersetvalue.onload extra is
        // true, so that initial clears and visibility match the loaded values. Fields without that
        // flag default to false and are skipped.
        for (MetadataItem item : itemController.getMetadataItems().getItems()) {
            if (item.getExtraBooleanValue("onaftersetvalue", "onload", false)) {
                onAfterSetValue(item);
            }
        }
    }

    @Override
    protected boolean isLocationActivity() {
        // The same lat and lng check decides whether the location context action is offered.
        return fieldExists("lat") && fieldExists("lng");
    }
}
