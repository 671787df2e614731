/*
 * Parses the list of switchable operators as a data set with id and name columns.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseSwitchUsers extends ResponseDataSet {

    public static final String ID = "id";
    public static final String NAME = "name";

    public ResponseSwitchUsers(Request request) {
        super(request);
    }

    @Override
    protected void loadResult(Object result) throws JSONException {
        // The cast requires a JSONObject; the column check runs only after the base class has
        // loaded it.
        super.loadResult((JSONObject) result);

        checkDataSetFields(ID, NAME);
    }
}
