/*
 * Parses the GUS reply as a data set of key, value and display rows, and offers per-row readers
 * plus a lookup of a value by key. Every reader turns a missing value into an empty string and
 * trims the rest.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetGusData extends ResponseDataSet {

    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String DISPLAY = "display";

    public ResponseGetGusData(Request request) {
        super(request);
    }

    @Override
    protected void loadResult(Object result) throws JSONException {
        // The result must be a JSONObject; any other type fails here with a ClassCastException
        // before the field check runs.
        super.loadResult((JSONObject) result);

        checkDataSetFields(KEY, VALUE, DISPLAY);
    }

    public int count() {
        return getDataSet().count();
    }

    public String getKey(int index) {
        return asString(getDataSet().getValue(index, KEY));
    }

    public String getValue(int index) {
        return asString(getDataSet().getValue(index, VALUE));
    }

    public String getDisplay(int index) {
        return asString(getDataSet().getValue(index, DISPLAY));
    }

    /**
     * Linear scan that returns the value of the first row whose key matches, or an empty string
     * when none does; a null key throws NullPointerException once the set has rows.
     */
    public String getValue(String key) {
        DataSet d = getDataSet();
        String result = "";
        for(int i = 0; i < d.count(); i++)
        {
            if (key.equals(getKey(i)))
            {
                result = getValue(i);
                break;
            }
        }
        return result;
    }

    private static String asString(Value value) {
        if (value == null) {
            return "";
        }
        String text = value.asString();
        return text == null ? "" : text.trim();
    }
}
