/*
 * Sends "lockItem" for one record, named by a table id and a record id, on top of the parent's
 * session parameters, and parses the reply as ResponseInteger. It does not implement
 * DBCacheableRequest, so it supplies no cache key.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseInteger;

public class RequestLockItem extends RequestWithSessionId {
    private static final String METHOD = "lockItem";
    private static final String TABLEID = "tableId";
    private static final String RECORDID = "recordId";
    private static final String MESSAGE = "Blokowanie elementu ...";
    private final int tableId;
    private final int recordId;

    public RequestLockItem(int tableId, int recordId) {
        this.tableId = tableId;
        this.recordId = recordId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Table 2 and record 15 add tableId 2 and recordId 15. Both values are sent even when they
        // are zero or negative, because nothing here checks them.
        return super.getParams()
                .put(TABLEID, tableId)
                .put(RECORDID, recordId);
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    @Override
    public Class getResponseClass() {
        return ResponseInteger.class;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "zak\u0142adania blokady";
    }
}
