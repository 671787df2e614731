/*
 * Builds the "getPrintOut" call, which asks for one printout template to be applied to a set of
 * records. The record ids are turned into a JSON array. The extra params object is passed on
 * unchanged. The request is marked as a long connection because printouts are generated on the
 * server.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseGetPrintOut;

public class RequestGetPrintOut extends RequestWithSessionId {

    private static final String METHOD = "getPrintOut", PRINTOUTID = "printOutId", RECORDSID = "recordsId", PARAMS = "params";
    
    private final int printOutId;
    private final int[] recordsId;
    private final JSONObject params;

    public RequestGetPrintOut(int printOutId, int[] recordsId, JSONObject params) {
        this.printOutId = printOutId;
        this.recordsId = recordsId;
        this.params = params;
        // Set here in the only constructor, so every printout request uses the long-connection
        // mode.
        setLongConnection(true);
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        return super.getParams()
                .put(PRINTOUTID, printOutId)
                .put(RECORDSID, Utils.intArrayToJSONArray(recordsId))
                .put(PARAMS, params);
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
        return ResponseGetPrintOut.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

    private static final String MESSAGE = "Pobieranie wydruku ...",ERRORMESSAGE = "pobierania wydruku";
    
}
