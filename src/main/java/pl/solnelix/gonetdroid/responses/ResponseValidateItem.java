/*
 * Loads a validation result as a data set and passes seven field names to checkDataSetFields:
 * table, record, key, message, details, values and names.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseValidateItem extends ResponseDataSet {

    public static final String TABLEID = "tableId";
    public static final String RECORDID = "recordId";
    public static final String KEY = "key";
    public static final String MESSAGE = "message";
    public static final String DETAILS = "details";
    public static final String VALUES = "values";
    public static final String NAMES = "names";

    public ResponseValidateItem(Request request) {
        super(request);
    }

    @Override
    protected void loadResult(Object result) throws JSONException {
        // Unlike ResponseUpdateItems, the result is handed to the parent loader without a cast to
        // JSONObject.
        super.loadResult(result);
        checkDataSetFields(TABLEID, RECORDID, KEY, MESSAGE, DETAILS, VALUES, NAMES);
    }

}
