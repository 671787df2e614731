/*
 * Builds the "sendPrintOut" call. It sends a printout id, the record ids as a JSON array, a params
 * object, a correspondence id and a values object to the server. The request is marked as a long
 * connection. getValues returns the same values object to callers after the request is built.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseSendPrintOut;

public class RequestSendPrintOut extends RequestWithSessionId {
    
    private static final String METHOD = "sendPrintOut",PRINTOUTID = "printOutId",
            RECORDSID = "recordsId",PARAMS = "params",ERRORMESSAGE = "generowania wydruku",
            CORRESPONDENCEID = "correspondenceId",VALUES = "values";
    
    private final int[] recordsId;
    private final int printOutId,correspondenceId;
    private final JSONObject params,values;

    public RequestSendPrintOut(int printOutId,int[] recordsId,JSONObject params,int correspondenceId,JSONObject values) {
        this.printOutId = printOutId;
        this.recordsId = recordsId;
        this.params = params;
        this.correspondenceId = correspondenceId;
        this.values = values;
        // Set in the only constructor, so every instance uses long-connection mode.
        setLongConnection(true);
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Everything is sent each time. correspondenceId goes out even when it is 0. With
        // org.json, a null params or values removes that key.
        return super.getParams()
                .put(PRINTOUTID,printOutId)
                .put(RECORDSID,Utils.intArrayToJSONArray(recordsId))
                .put(PARAMS, params)
                .put(CORRESPONDENCEID,correspondenceId)
                .put(VALUES,values);
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public Class getResponseClass() {
        return ResponseSendPrintOut.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

    /**
     * Returns the same JSONObject instance that getParams sends, not a copy.
     */
    public JSONObject getValues() {
        return values;
    }
    
    private static final String MESSAGE = "Generowanie wydruku ...";
    
}
