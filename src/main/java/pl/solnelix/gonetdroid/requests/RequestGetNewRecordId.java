/*
 * Builds the "getNewRecordId" call that asks for an id for a new record in one table. The table id
 * from the constructor is sent as "tableId". The reply is read into the generic ResponseInteger
 * rather than a response class of its own.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseInteger;

/**
 * Request do pobierania ID dla nowego rekordu
 */
public class RequestGetNewRecordId extends RequestWithSessionId {

    private static final String MESSAGE = "Pobieranie ID dla nowego rekordu ...";
    private static final String METHOD = "getNewRecordId";
    private static final String TABLEID = "tableId";
    /**
     * Identyfikator tabeli dla ktorej ma zostac zwrocony ID nowego rekordu
     */
    private int tableId;

    public RequestGetNewRecordId(int tableId) {
        this.tableId = tableId;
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
        // tableId is sent unchanged; the field is never reassigned after construction, so every
        // send of one instance asks about the same table.
        return super.getParams()
                .put(TABLEID, tableId);
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    public Class getResponseClass() {
        return ResponseInteger.class;
    }

    public String getToastMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania identyfikatora nowego rekordu";
    }

}
