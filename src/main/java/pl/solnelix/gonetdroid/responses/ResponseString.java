/*
 * Wraps a reply whose result is a single value, kept as text.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseString extends Response {

    private String value;

    public ResponseString(Request request) {
        super(request);
    }

    @Override
    protected void loadResult(Object result) throws JSONException {
        // Java null becomes an empty string; any other value goes through String.valueOf, so a
        // number 5 is kept as "5".
        value = result == null ? "" : String.valueOf(result);
    }

    public String getValue() {
        return value;
    }
}
