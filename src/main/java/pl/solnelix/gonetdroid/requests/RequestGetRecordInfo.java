/*
 * Asks the server through "getRecordInfo" for details of one record, named by a table id and a
 * record id, and parses the reply as ResponseGetRecordInfo. Unlike the profile requests it does
 * not implement DBCacheableRequest, so it supplies no cache key.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetRecordInfo;

public class RequestGetRecordInfo extends RequestWithSessionId {
    private static final String METHOD = "getRecordInfo";
    private static final String TABLEID = "tableId";
    private static final String RECORDID = "recordId";
    private static final String ACTIONTYPE = "actionType";
    private static final String MESSAGE = "Pobieranie informacji o rekordzie ...";
    private static final String ERRORMESSAGE = "pobierania informacji o rekordzie";
    private final int tableId;
    private final int recordId;
    /**
     * The only constructor sets this to -1, yet it is still sent with every call.
     */
    private final int actionType;

    public RequestGetRecordInfo(int tableId, int recordId) {
        this.actionType = -1;
        this.tableId = tableId;
        this.recordId = recordId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Adds the fields to the parent's parameters in a chain: table 5 and record 12 send
        // actionType -1, tableId 5 and recordId 12 next to whatever session parameters super
        // returns.
        return super.getParams()
                .put(ACTIONTYPE, actionType)
                .put(TABLEID, tableId)
                .put(RECORDID, recordId);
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
        return ResponseGetRecordInfo.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }
}
