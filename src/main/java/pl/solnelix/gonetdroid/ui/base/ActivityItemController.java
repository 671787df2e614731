/*
 * Holds the state behind a single record's edit screen: its metadata fields, detail items, lock
 * ids, action, accepted-field list and a dictionary lookup cache. That state is carried across
 * Android instance-state save and restore under fixed bundle keys. A value enters through
 * setValue, which withdraws acceptance from the changed field and from every field whose
 * validation depends on it, stores the value, and pushes it with its display text to any
 * registered DBControl. getDisplayValue builds that text from the field's type and subtype,
 * resolving dictionary ids through the lookup cache. The two getData methods walk the fields under
 * one of four selection modes and ask a callback about each field before adding it to the payload.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.DetailItems;
import pl.solnelix.gonetdroid.entities.LookupCache;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.LookupItems;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.MetadataItemCategories;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.ValueMap;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;

public class ActivityItemController extends BaseActivityController {
    /**
     * Selection and screen mode as set by the caller; restored from the bundle with its current
     * value as the fallback.
     */
    private int mode;
    private int[] lockIds;
    private int recordId;
    private String field;
    private int sourceTableId;
    private Action action;
    private MetadataItems metadataItems;
    private DetailItems detailItems;
    /**
     * Keys of fields whose validation has been accepted; acceptField never adds a key twice, and
     * setValue removes keys again.
     */
    private ArrayList<String> acceptedFields;
    private LookupCache lookupCache;
    /**
     * Starts as the construction timestamp, but a restored bundle replaces it so the original show
     * time survives recreation.
     */
    private long showTime = 0;
    private boolean detailMode = false;
    private ValueMap masterValues = null;
    private Location currentBestLocation;

    /**
     * Controls bound to field keys; setValue refreshes the control registered under the changed
     * key.
     */
    private HashMap<String, DBControl> dbControls = new HashMap<String, DBControl>();
    private HashMap<String, TextView> captions = new HashMap<String, TextView>();

    /**
     * Each field is read back from the bundle written by onSaveInstanceState. Fields with no
     * fallback stay null when their key is absent, so metadataItems must be supplied through
     * setMetadataItems before use on a fresh start.
     */
    public ActivityItemController(Activity activity, Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        showTime = Utils.currentTimestamp();

        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", mode);
            lockIds = savedInstanceState.getIntArray("pl.solnelix.gonetdroid.LOCKIDS");
            recordId = savedInstanceState.getInt("pl.solnelix.gonetdroid.RECORDID", recordId);
            field = savedInstanceState.getString("pl.solnelix.gonetdroid.FIELD");
            sourceTableId = savedInstanceState.getInt("pl.solnelix.gonetdroid.SOURCETABLEID");
            action = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.ACTION");
            metadataItems = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.METADATAITEMS");
            detailItems = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.DETAILITEMS");
            acceptedFields = savedInstanceState.getStringArrayList("pl.solnelix.gonetdroid.ACCEPTEDFIELDS");
            lookupCache = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.LOOKUPCACHE");
            // getLong returns 0 for a missing key, which would overwrite the timestamp taken
            // above; bundles from onSaveInstanceState always contain it.
            showTime = savedInstanceState.getLong("pl.solnelix.gonetdroid.SHOWTIME");
            detailMode = savedInstanceState.getBoolean("pl.solnelix.gonetdroid.DETAILMODE");
            masterValues = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.MASTERVALUES");
            currentBestLocation = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.LOCATION");
        }

        // Guarantees a non-null list, so fieldAccepted, acceptField and declineField can run
        // without null checks.
        if (acceptedFields == null) {
            acceptedFields = new ArrayList<String>();
        }

        // Same guarantee for the cache, which the lookup methods use without checking.
        if (lookupCache == null) {
            lookupCache = new LookupCache();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", mode);
        outState.putIntArray("pl.solnelix.gonetdroid.LOCKIDS", lockIds);
        outState.putInt("pl.solnelix.gonetdroid.RECORDID", recordId);
        outState.putString("pl.solnelix.gonetdroid.FIELD", field);
        outState.putInt("pl.solnelix.gonetdroid.SOURCETABLEID", sourceTableId);
        outState.putParcelable("pl.solnelix.gonetdroid.ACTION", action);
        // exportBlobs runs on each collection before that collection is placed in the bundle.
        metadataItems.exportBlobs();
        outState.putParcelable("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);
        if (detailItems != null) {
            detailItems.exportBlobs();
        }
        outState.putParcelable("pl.solnelix.gonetdroid.DETAILITEMS", detailItems);
        outState.putStringArrayList("pl.solnelix.gonetdroid.ACCEPTEDFIELDS", acceptedFields);
        outState.putParcelable("pl.solnelix.gonetdroid.LOOKUPCACHE", lookupCache);
        outState.putLong("pl.solnelix.gonetdroid.SHOWTIME", showTime);
        outState.putBoolean("pl.solnelix.gonetdroid.DETAILMODE", detailMode);
        outState.putParcelable("pl.solnelix.gonetdroid.MASTERVALUES", masterValues);
        outState.putParcelable("pl.solnelix.gonetdroid.LOCATION", currentBestLocation);
    }

    public MetadataItems getMetadataItems() {
        return metadataItems;
    }

    /**
     * Returns whatever getItemByName gives for an unknown key; getValue treats that result as
     * null.
     */
    public MetadataItem getItem(String name) {
        return getMetadataItems().getItemByName(name);
    }

    /**
     * For an unknown field this logs an error (Polish for "field not found") and returns null, so
     * callers must handle null.
     */
    public Value getValue(String name) {
        MetadataItem item = getItem(name);
        if (item == null) {
            Log.logError(this, "Nie znaleziono pola: \"" + name + "\"");
            return null;
        }

        return item.getValue();
    }

    public void setMetadataItems(MetadataItems metadataItems) {
        this.metadataItems = metadataItems;
    }

    /**
     * A null or empty list leaves the cache as it is rather than passing it to fromLookupItems.
     */
    public void loadLookupCache(LookupItems items) {
        if ((items != null) && (items.getItems().size() != 0)) {
            lookupCache.fromLookupItems(items);
        }
    }

    public void putCachedValue(String dictionary, int id, String value) {
        lookupCache.putValue(dictionary, id, value);
    }

    /**
     * Walks the data set from first() until eof(), storing one cache entry per row from its
     * dictionary, id and value columns. Returns true if rows were processed, false for a null or
     * empty set, which leaves the cache untouched.
     */
    public boolean putCachedValues(DataSet respondeGetLookupItemsDataSet) {
        if ((respondeGetLookupItemsDataSet != null) && (!respondeGetLookupItemsDataSet.isEmpty())) {
            respondeGetLookupItemsDataSet.first();
            while (!respondeGetLookupItemsDataSet.eof()) {
                putCachedValue(
                        respondeGetLookupItemsDataSet.getValue("dictionary").asString(),
                        respondeGetLookupItemsDataSet.getValue("id").asInteger(),
                        respondeGetLookupItemsDataSet.getValue("value").asString());
                respondeGetLookupItemsDataSet.next();
            }
            return true;
        }

        return false;
    }

    /**
     * List version of the method above; true when at least one item was stored, false for null or
     * empty input.
     */
    public boolean putCachedValues(List<LookupItem> items) {
        if ((items != null) && (items.size() != 0)) {
            for (LookupItem item: items) {
                putCachedValue(item.getDictionary(), item.getId(), item.getValue());
            }
            return true;
        }

        return false;
    }

    public String getCachedValue(String dictionary, int id) {
        return lookupCache.getValue(dictionary, id);
    }

    /**
     * Order matters: the field itself is declined first, then every validated field that lists it
     * among its validate keys. Those fields then reappear in mode 4 of the getData methods. For
     * example, if field B validates against key A, setting A removes both A and B from
     * acceptedFields. The value is stored before the control refresh, and a key with no registered
     * control is simply not refreshed.
     */
    void setValue(String name, Value value) {
        declineField(name);
        for (MetadataItem item: metadataItems.getItems()){
            if (item.getDoValidate()) {
                //Jeżeli pole jest walidowane przez nasze pole name
                if (item.getValidateKeys().indexOf(name) != -1) {
                    //To w związku z tym, że się zmienilo potrzebna jego ponowna walidacja
                    declineField(item.getKey());
                }
            }
        }
        metadataItems.setValue(name, value);
        DBControl dbControl = dbControls.get(name);
        updateDBControl(dbControl, name, value);
    }

    /**
     * An empty name or an unknown field gives "". Otherwise a fixed display value from the field
     * definition takes precedence over the value itself. Any other case is formatted by type:
     * doubles by subtype or format, currency with two decimals and " zł", dictionary integers
     * through the lookup cache, and arrays joined with ", ".
     */
    public String getDisplayValue(String name, Value value) {
        String result;
        MetadataItem item = getItem(name);
        if (!Utils.isEmpty(name) && (item != null)) {
            //Jeżeli w definicji jest określona wartość wyświetlana, to jej używamy
            if (!Utils.isEmpty(item.getDisplayValue())) {
                result = item.getDisplayValue();
            } else {
                switch (item.getType()) {
                case Const.ValueTypes.DOUBLE:
                    // Longitude and latitude get six decimals, the percentage subtype two decimals
                    // plus " %", then the field's own format if it has one, and otherwise two
                    // decimals.
                    if ((item.getSubType() == Const.SubTypes.DBL_LNG) || (item.getSubType() == Const.SubTypes.DBL_LAT)) {
                        result = Utils.formatFloat(value.asDouble(), "0.000000");
                    } else if (item.getSubType() == Const.SubTypes.DBL_PROC) {
                        result = Utils.formatFloat(value.asDouble(), "0.00") + " %";
                    } else if (!Utils.isEmpty(item.getFormat())) {
                        result = Utils.formatFloat(value.asDouble(), item.getFormat());
                    } else {
                        result = Utils.formatFloat(value.asDouble(), "0.00");
                    }
                    break;
                case Const.ValueTypes.CURRENCY:
                    result = Utils.formatFloat(value.asDouble(), "0.00") + " zł";
                    break;
                case Const.ValueTypes.INTEGER:
                    // A non-empty dictionary name means the integer is an id. The bit subtype
                    // instead shows "domyślne" for negative values and "wybrane" for any other
                    // value.
                    if (!item.getDictionary().equals("")) {
                        switch (item.getSubType()) {
                        case Const.SubTypes.INT_BIT: result = ((value.asInteger() < 0)?"domyślne":"wybrane"); break;
                        default: result = getCachedValue(item.getDictionary(), value.asInteger()); break;
                        }
                    } else {
                        if (item.getSubType() == Const.SubTypes.INT_PROGRESS) {
                            result = value.asInteger() + " %";
                        } else if (item.getSubType() == Const.SubTypes.INT_COLOR_PICKER) {
                            // The colour-picker subtype deliberately shows no text.
                            result = "";
                        } else if (item.getSubType() == Const.SubTypes.INT_TIMER) {
                            result = Utils.formatTimer(value.asInteger());
                        } else if (item.getSubType() == Const.SubTypes.INT_FILESIZE) {
                            result = Utils.formatSize(value.asInteger());
                        } else {
                            result = value.getText(item);
                        }
                    }
                    break;
                // Each id is resolved through the field's dictionary in the lookup cache. The
                // separator goes only between entries: for three ids it is added after index 0 and
                // index 1, giving "a, b, c".
                case Const.ValueTypes.INTEGERARRAY: {
                    StringBuilder builder = new StringBuilder();
                    ArrayList<Integer> values = value.asIntegerArray();
                    int count = values.size();
                    for (int i = 0; i < count; i++) {
                        builder.append(getCachedValue(item.getDictionary(), values.get(i)));
                        if (i < (count - 1)) {
                            builder.append(", ");
                        }
                    }
                    result = builder.toString();
                    } break;
                // Same joining as above, but the strings are used as they are, with no dictionary
                // lookup.
                case Const.ValueTypes.STRINGARRAY: {
                    StringBuilder builder = new StringBuilder();
                    ArrayList<String> values = value.asStringArray();
                    int count = values.size();
                    for (int i = 0; i < count; i++) {
                        builder.append(values.get(i));
                        if (i < (count - 1)) {
                            builder.append(", ");
                        }
                    }
                    result = builder.toString();
                    } break;
                default:
                    result = value.getText(item);
                    break;
                }
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * A null control is ignored; otherwise the control receives both the raw value and its
     * formatted text.
     */
    public void updateDBControl(DBControl dbControl, String name, Value value) {
        if (dbControl != null) {
            dbControl.setValue(value, getDisplayValue(name, value));
        }
    }

    /**
     * Registering pushes the field's current value at once, so the control shows data before any
     * setValue call. The name must exist in metadataItems, because the lookup result is
     * dereferenced directly. Registering a name again replaces the earlier control.
     */
    public void registerDbControl(String name, DBControl control) {
        dbControls.put(name, control);
        updateDBControl(control, name, metadataItems.getItemByName(name).getValue());
    }

    /**
     * After this, setValue still updates metadataItems but no longer refreshes any control.
     */
    public void unregisterDbControls() {
        dbControls.clear();
    }

    public void registerCaptionControl(String name, TextView control) {
        captions.put(name, control);
    }

    public void unregisterCaptions() {
        captions.clear();
    }

    public MetadataItemCategories getCategories() {
        return metadataItems.getCategories();
    }

    /**
     * Mode 1 takes every field. Mode 2 takes fields that are modified, required or non-empty. Mode
     * 3 takes only modified fields. Mode 4 takes the validate keys of validated fields that are
     * not yet accepted. Any other mode returns an empty map. In every mode the callback can
     * exclude a field, and values come from getJSONObjectStream for the field's type.
     */
    public HashMap<String, Object> getDataAsObject(int mode, OnGetItemAsObject onGetItemAsObject) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        switch (mode) {
        case 1: {
            for (MetadataItem item: getMetadataItems().getItems()) {
                if (onGetItemAsObject.onGetItemAsObject(mode, item)) {
                    result.put(item.getKey(), item.getValue().getJSONObjectStream(item.getType()));
                }
            }
            } break;
        case 2: {
            for (MetadataItem item: getMetadataItems().getItems()) {
                if ((item.getModified()) || (item.getRequired()) || (!item.isEmpty())) {
                    if (onGetItemAsObject.onGetItemAsObject(mode, item)) {
                        result.put(item.getKey(), item.getValue().getJSONObjectStream(item.getType()));
                    }
                }
            }
            } break;
        case 3: {
            for (MetadataItem item: getMetadataItems().getItems()) {
                if (item.getModified()) {
                    if (onGetItemAsObject.onGetItemAsObject(mode, item)) {
                        result.put(item.getKey(), item.getValue().getJSONObjectStream(item.getType()));
                    }
                }
            }
            } break;
        case 4: {
            // A key is recorded even when the callback rejects it. If fields A and B both list key
            // X, X is offered to the callback and put into the result at most once.
            ArrayList<String> addedItems = new ArrayList<String>();
            for (MetadataItem item: getMetadataItems().getItems()) {
                if (item.getDoValidate()) { //Weryfikujemy tylko te pola które powinny zostać zweryfikowane
                    if (!fieldAccepted(item.getKey())) { //Jeżeli pole nie jest zaakceptowane to trzeba je zwalidować
                        ArrayList<String> validateKeys = item.getValidateKeys();
                        for (String key: validateKeys) {
                            if (addedItems.indexOf(key) == -1) {
                                MetadataItem itemToValidate = getMetadataItems().getItemByName(key);
                                if (onGetItemAsObject.onGetItemAsObject(mode, itemToValidate)) {
                                    result.put(key, itemToValidate.getValue().getJSONObjectStream(itemToValidate.getType()));
                                }
                                addedItems.add(key);
                            }
                        }
                    }
                }
            }
            } break;
        default:
            break;
        }
        return result;
    }

    /**
     * Uses the same four selection rules as getDataAsObject but fills a JSONObject through
     * getJSONObject. A JSONException from put is propagated to the caller.
     */
    public JSONObject getDataAsJSONObject(int mode, OnGetItemAsObject onGetItemAsObject) throws JSONException {
        JSONObject result = new JSONObject();
        switch (mode) {
        case 1: {
            for (MetadataItem item : getMetadataItems().getItems()) {
                if (onGetItemAsObject.onGetItemAsObject(mode, item)) {
                    result.put(item.getKey(), item.getValue().getJSONObject(item.getType()));
                }

            }
            }
            break;
        case 2: {
            for (MetadataItem item: getMetadataItems().getItems()) {
                if ((item.getModified()) || (item.getRequired()) || (!item.isEmpty())) {
                    if (onGetItemAsObject.onGetItemAsObject(mode, item)) {
                        result.put(item.getKey(), item.getValue().getJSONObject(item.getType()));
                    }
                }
            }
            } break;
        case 3: {
            for (MetadataItem item: getMetadataItems().getItems()) {
                if (item.getModified()) {
                    if (onGetItemAsObject.onGetItemAsObject(mode, item)) {
                        result.put(item.getKey(), item.getValue().getJSONObject(item.getType()));
                    }
                }
            }
            } break;
        case 4: {
            // Tracks keys already handled so a shared validate key is processed only once, as in
            // getDataAsObject.
            ArrayList<String> addedItems = new ArrayList<String>();
            for (MetadataItem item: getMetadataItems().getItems()) {
                if (item.getDoValidate()) { //Weryfikujemy tylko te pola które powinny zostać zweryfikowane
                    if (!fieldAccepted(item.getKey())) { //Jeżeli pole nie jest zaakceptowane to trzeba je zwalidować
                        ArrayList<String> validateKeys = item.getValidateKeys();
                        for (String key: validateKeys) {
                            if (addedItems.indexOf(key) == -1) {
                                MetadataItem itemToValidate = getMetadataItems().getItemByName(key);
                                if (onGetItemAsObject.onGetItemAsObject(mode, itemToValidate)) {
                                    result.put(key, itemToValidate.getValue().getJSONObject(itemToValidate.getType()));
                                }
                                addedItems.add(key);
                            }
                        }
                    }
                }
            }
            } break;
        default: break;
        }
        return result;
    }

    /**
     * Returns the live map itself, so changes made by callers affect later setValue refreshes.
     */
    public HashMap<String, DBControl> getDbControls() {
        return dbControls;
    }

    public HashMap<String, TextView> getCaptions() {
        return captions;
    }

    int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    int[] getLockIds() {
        return lockIds;
    }

    /**
     * True only when the array exists and holds at least one id.
     */
    boolean hasLockIds() {
        return ((lockIds != null) && (lockIds.length > 0));
    }

    /**
     * Gives -1 when no action has been set.
     */
    public int getTableId() {
        return (getAction() != null) ? getAction().getTableId() : -1;
    }

    public void setLockIds(int[] lockIds) {
        this.lockIds = lockIds;
    }

    int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public boolean getModified() {
        return getMetadataItems().getModified();
    }

    /**
     * Linear search using equals, so the cost grows with the number of accepted fields.
     */
    public boolean fieldAccepted(String name) {
        return (acceptedFields.indexOf(name) != -1);
    }

    /**
     * The check keeps the list free of duplicates, which lets declineField rely on one removal.
     */
    public void acceptField(String name) {
        if (!fieldAccepted(name)) {
            acceptedFields.add(name);
        }
    }

    /**
     * remove(Object) drops only the first match; with no duplicates that clears the key
     * completely.
     */
    public void declineField(String name) {
        if (fieldAccepted(name)) {
            acceptedFields.remove(name);
        }
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public int getSourceTableId() {
        return sourceTableId;
    }

    public void setSourceTableId(int sourceTableId) {
        this.sourceTableId = sourceTableId;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    /**
     * Sets every field to read-only except the keys in except. When disableUserFields is false,
     * keys starting with "user" are also skipped. The method never clears read-only, so it can
     * only narrow what is editable. For example, disableControls(false, "name") leaves "name" and
     * "userNote" unchanged and makes "price" read-only.
     */
    public void disableControls(boolean disableUserFields, String... except) {
        // A null varargs array is treated as an empty exception list.
        if (except == null) {except = new String[0];}
        // binarySearch needs sorted input. The sort happens in place, so an array passed in by the
        // caller is reordered.
        Arrays.sort(except);
        MetadataItems items = metadataItems;
        for (MetadataItem item: items.getItems()) {
            if (Arrays.binarySearch(except, item.getKey()) < 0) { //jeżeli nie ma takiego pola na liście wyjątków
                if (!((!disableUserFields) && (item.getKey().startsWith("user")))) {
                    item.setReadOnly(true);
                }
            }
        }
    }

    /**
     * Returns null when no detail items are set, and otherwise whatever the collection returns for
     * the key.
     */
    public DetailItem getDetailItem(String key) {
        return (detailItems == null) ? null : detailItems.getDetailItem(key);
    }

    public DetailItems getDetailItems() {
        return detailItems;
    }

    public void setDetailItems(DetailItems detailItems) {
        this.detailItems = detailItems;
    }

    public boolean isDetailMode() {
        return detailMode;
    }

    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
    }

    public ValueMap getMasterValues() {
        return masterValues;
    }

    /**
     * Values of the master record, stored as given and saved with the instance state.
     */
    public void setMasterValues(ValueMap masterValues) {
        this.masterValues = masterValues;
    }

    public Location getCurrentBestLocation() {
        return currentBestLocation;
    }

    /**
     * Stored as given and saved in the bundle under its own key; nothing here compares accuracy.
     */
    public void setCurrentBestLocation(Location currentBestLocation) {
        this.currentBestLocation = currentBestLocation;
    }
}
