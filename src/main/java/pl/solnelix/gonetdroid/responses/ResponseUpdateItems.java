/*
 * Reads the per-record result set of an items update and summarizes it. loadResult loads the data
 * set and then passes its five expected field names to checkDataSetFields. The counting and
 * error-log methods walk that set through its shared cursor. Each one restarts from first and
 * leaves the cursor at the end.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseUpdateItems extends ResponseDataSet {

    public static final String RECORDID = "recordId";
    public static final String TABLEID = "tableId";
    public static final String STATUS = "status";
    public static final String ERROR = "error";
    public static final String ERRORCODE = "errorCode";

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    public ResponseUpdateItems(Request request) {
        super(request);
    }

    @Override
    protected void loadResult(Object result) throws JSONException {
        // The cast makes any result that is not a JSON object fail with ClassCastException before
        // anything is loaded.
        super.loadResult((JSONObject) result);
        checkDataSetFields(RECORDID, TABLEID, STATUS, ERROR, ERRORCODE);
    }

    public int getCount() {
        return getDataSet().count();
    }

    /**
     * Counts the rows whose status equals the argument; for statuses 0, 1, 1,
     * getCount(STATUS_ERROR) returns 2.
     */
    public int getCount(int status) {
        int result = 0;

        DataSet dataSet = getDataSet();
        dataSet.first();
        while (!dataSet.eof()) {
            if (dataSet.getValue(STATUS).asInteger() == status)
                result++;
            dataSet.next();
        }

        return result;
    }

    public String getErrorLog() {
        StringBuilder s = new StringBuilder();

        DataSet dataSet = getDataSet();
        dataSet.first();
        while (!dataSet.eof()) {
            // Appends the error text of each error row, followed by CRLF.
            if (dataSet.getValue(STATUS).asInteger() == STATUS_ERROR)
                s.append(dataSet.getValue(ERROR).asString() + Const.Str.CRLF);
            dataSet.next();
        }

        // trim drops the final CRLF, and with no error rows the result is an empty string.
        return s.toString().trim();
    }
}
