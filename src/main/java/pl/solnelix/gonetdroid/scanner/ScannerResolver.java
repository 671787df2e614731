/*
 * Looks up a record id for a scanned code in a server table and lets the user choose when several
 * rows match. find first runs an empty list action to learn the table's default mapping. findByKey
 * then queries that mapping one key field at a time, moving to the next key when a request fails
 * or no row matches locally. results ranks the final rows and calls OnFound directly, shows a
 * chooser dialog, or reports not-found. Every step runs inside executeRequest callbacks, so one
 * Query object is shared by the whole chain and should not be changed while a search runs.
 */
package pl.solnelix.gonetdroid.scanner;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetListItems;
import pl.solnelix.gonetdroid.requests.RequestRunListAction;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetListItems;
import pl.solnelix.gonetdroid.responses.ResponseRunListAction;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public final class ScannerResolver {

    public interface OnFound {
        void onFound(int elementId);
    }

    public interface OnNotFound {
        void onNotFound();
    }

    /**
     * Search parameters and callbacks. keys must hold at least one entry, and done must be set
     * whenever a row can match. Missing conditions entries default to CONDITION_EQUAL. exactOnly
     * drops partial matches. captionFields and title shape the chooser, and notFound replaces the
     * default toast.
     */
    public static final class Query {

        public String[] keys;
        public int[] conditions;
        public String value;
        public String[] captionFields;
        public boolean exactOnly;
        public String title;
        public OnFound done;
        public OnNotFound notFound;
    }

    private static final int CONDITION_EQUAL = 1;
    /**
     * Caps the number of dialog entries; the list request asks for MAX + 1 rows so that results
     * can tell whether there were more than MAX.
     */
    private static final int MAX = 20;

    private ScannerResolver() {
    }

    /**
     * Builds a Query with only keys, value and done set: equal conditions, partial matches
     * allowed, default captions and title, and the toast on no match.
     */
    public static void find(final BaseActivity activity, final int go_table_id,
                            final String[] keys, final String value, final OnFound done) {
        Query query = new Query();
        query.keys = keys;
        query.value = value;
        query.done = done;
        find(activity, go_table_id, query);
    }

    public static void find(final BaseActivity activity, final int go_table_id,
                            final Query query) {
        // Resolve the table's default mapping first, then search it key by key
        final Action action = Action.getEmpty(go_table_id, 3);
        activity.executeRequest(new RequestRunListAction(action, -1, null).setOnResponseCallback(
                new OnResponseCallback() {

                    @Override
                    public void onResponse(Response response) {
                        if (!response.isOK()) {
                            activity.processResponseError(response);
                            return;
                        }
                        ResponseRunListAction results = (ResponseRunListAction) response;
                        // When the response carries no mappings, mapping id 0 is used.
                        int mapping_id = (results.getMappingsWithData() == null) ? 0 :
                                results.getMappingsWithData().getDefaultMappingId();
                        findByKey(activity, mapping_id, query, 0);
                    }
                }));
    }

    /**
     * Sends one condition comparing the lowercased, trimmed keys[index] field with query.value,
     * then recurses with index + 1 from the callback, so the keys are tried strictly in order.
     */
    private static void findByKey(final BaseActivity activity, final int mapping_id,
                                  final Query query, final int index) {
        JSONArray conditions = new JSONArray();
        try {
            JSONObject conditionObj = new JSONObject();
            conditionObj.put("fieldKey", query.keys[index].trim().toLowerCase(Locale.US));
            conditionObj.put("condition",
                    (query.conditions == null || index >= query.conditions.length) ?
                            CONDITION_EQUAL : query.conditions[index]);
            JSONArray values = new JSONArray();
            values.put(query.value);
            conditionObj.put("values", values);
            conditions.put(conditionObj);
        } catch (JSONException e) {
            // If the condition cannot be built, the search ends with neither callback invoked.
            return;
        }
        // One extra row to tell whether there are more than MAX results
        RequestGetListItems request = new RequestGetListItems(mapping_id, conditions, 0,
                MAX + 1, "", 0, "", -1, -1, -1);
        activity.executeRequest(request.setOnResponseCallback(new OnResponseCallback() {

            @Override
            public void onResponse(Response response) {
                if (!response.isOK()) {
                    // An error on any key except the last is swallowed; only the last key's error
                    // reaches processResponseError.
                    if (index + 1 < query.keys.length) {
                        findByKey(activity, mapping_id, query, index + 1);
                    } else {
                        activity.processResponseError(response);
                    }
                    return;
                }
                DataSet table = ((ResponseGetListItems) response).getDataSet();
                // Rows are filtered locally with rows() here and again in results, so a key whose
                // returned rows all fail match() counts as empty. For example, with keys
                // {"ean","kod"}, an ean result that never contains the value falls through to kod.
                // On the last key even an empty table goes to results so that not-found is
                // reported.
                if (rows(table, query).isEmpty() && index + 1 < query.keys.length) {
                    findByKey(activity, mapping_id, query, index + 1);
                } else {
                    results(activity, table, query);
                }
            }
        }));
    }

    /**
     * Joins the non-blank, trimmed captionFields values with " - ". If that gives nothing, it
     * takes the first non-blank value from the fixed field list, and otherwise "#" plus the id.
     * Example: captionFields {"numer","nazwa"} with values "12" and " " gives "12".
     */
    private static String caption(DataSet table, int rowPos, String[] captionFields) {
        if (captionFields != null) {
            StringBuilder sb = new StringBuilder();
            for (String field : captionFields) {
                String val = table.hasField(field) ? table.getValue(rowPos, field).asString() : null;
                if (val != null && val.trim().length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(" - ");
                    }
                    sb.append(val.trim());
                }
            }
            if (sb.length() > 0) {
                return sb.toString();
            }
        }
        String[] fields = {"nazwa", "skrot", "nazwa1", "temat", "numer"};
        for (String field : fields) {
            if (table.hasField(field)) {
                String val = table.getValue(rowPos, field).asString();
                if (val != null && val.trim().length() > 0) {
                    return val.trim();
                }
            }
        }
        return "#" + table.getValue(rowPos, "id").asInteger();
    }

    // 2 - some field equals the value, 1 - some field contains it, 0 - no match
    private static int match(DataSet table, int rowPos, String value) {
        // Both sides are trimmed and lowercased, and the id column is skipped, so a code equal to
        // a row id does not count. An exact hit returns at once, while a containment keeps
        // scanning in case a later field is exact. A field that throws is skipped. An empty value
        // is contained in every non-null field, so it yields at least 1.
        String expected = value.trim().toLowerCase(Locale.US);
        int level = 0;
        for (int pos = 0; pos < table.getFieldsCount(); pos++) {
            String field = table.getFieldName(pos);
            if (field == null || field.equalsIgnoreCase("id")) {
                continue;
            }
            try {
                String val = table.getValue(rowPos, field).asString();
                if (val == null) {
                    continue;
                }
                val = val.trim().toLowerCase(Locale.US);
                if (val.equals(expected)) {
                    return 2;
                }
                if (val.contains(expected)) {
                    level = 1;
                }
            } catch (Exception ignored) {
            }
        }
        return level;
    }

    /**
     * Returns row positions in table order: all exact matches, or the partial ones only when there
     * is no exact match and exactOnly is false. A null table gives an empty list.
     */
    private static ArrayList<Integer> rows(DataSet table, Query query) {
        int count = (table == null) ? 0 : table.count();
        ArrayList<Integer> exact = new ArrayList<Integer>();
        ArrayList<Integer> partial = new ArrayList<Integer>();
        for (int pos = 0; pos < count; pos++) {
            int level = match(table, pos, query.value);
            if (level == 2) {
                exact.add(pos);
            } else if (level == 1) {
                partial.add(pos);
            }
        }
        if (exact.isEmpty() && !query.exactOnly) {
            return partial;
        }
        return exact;
    }

    private static void results(final BaseActivity activity, final DataSet table,
                                final Query query) {
        ArrayList<Integer> rows = rows(table, query);
        final int total = rows.size();
        if (total == 0) {
            if (query.notFound != null) {
                query.notFound.onNotFound();
            } else {
                activity.getApp().toastLong(
                        "Nie znaleziono obiektu o kodzie " + query.value);
            }
            return;
        }
        // A single match is accepted without asking the user.
        if (total == 1) {
            query.done.onFound(table.getValue(rows.get(0), "id").asInteger());
            return;
        }
        // Only the first MAX rows become dialog entries. Example: total 21 gives shown 20 and the
        // title suffix " (20+)", while total 7 gives " (7)".
        final int shown = Math.min(total, MAX);
        // ids and captions share positions, so the clicked item index maps straight to its id.
        final int[] ids = new int[shown];
        String[] captions = new String[shown];
        for (int pos = 0; pos < shown; pos++) {
            ids[pos] = table.getValue(rows.get(pos), "id").asInteger();
            captions[pos] = caption(table, rows.get(pos), query.captionFields);
        }
        String total_caption = " (" + ((total > MAX) ? (MAX + "+") : total) + ")";
        new AlertDialog.Builder(activity)
                .setTitle((query.title != null) ? (query.title + total_caption) :
                        ("Kod " + query.value + " - wybierz" + total_caption))
                .setItems(captions, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        query.done.onFound(ids[item]);
                    }
                })
                .setNegativeButton("Anuluj", null)
                .show();
    }

    /**
     * Splits a comma list, trims each item and drops blanks. Example: "ean, ,kod," gives
     * {"ean","kod"}, and null gives an empty array.
     */
    public static String[] keys(String fields) {
        ArrayList<String> fields_list = new ArrayList<String>();
        if (fields != null) {
            for (String item : fields.split(",")) {
                if (item.trim().length() > 0) {
                    fields_list.add(item.trim());
                }
            }
        }
        return fields_list.toArray(new String[fields_list.size()]);
    }
}
