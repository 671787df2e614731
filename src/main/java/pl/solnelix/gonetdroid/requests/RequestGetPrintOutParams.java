/*
 * Builds the "getPrintOutParams" call, which fetches the specification of the parameters a
 * printout needs, identified by printOutId. Like RequestGetParams, it extends RequestDataSet and
 * returns the same "type" and "value" field names. Its isCacheable follows the app's response
 * cache setting.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseGetPrintOutParams;

/**
 * Request do pobrania specyfikacji parametrów wymaganych do wykonania wydruku
 */
public class RequestGetPrintOutParams extends RequestDataSet {

    private final static String ERRORMESSAGE = "pobierania parametrów raportu";
    private final static String MESSAGE = "Pobieranie parametrów raportu ...";
    private final static String METHOD = "getPrintOutParams";
    private final static String PRINTOUTID = "printOutId";
    /**
     * Identyfikator wydruku
     */
    private final int printOutId;

    public RequestGetPrintOutParams(int printOutId) {
        this.printOutId = printOutId;
    }

    /**
     * Nazwa funkcji protokołu
     * @return String
     */
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // printOutId is the only value added to the inherited parameters, and it is sent
        // unchanged.
        return super.getParams()
                .put(PRINTOUTID, printOutId);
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
        return ResponseGetPrintOutParams.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

    public boolean isCacheable() {
        // The result depends only on the app-wide setting, not on which printout is requested.
        return Utils.getApp().getCacheResponse();
    }

    public String getTypeField() {
        return "type";
    }

    public String getValueField() {
        return "value";
    }

}
