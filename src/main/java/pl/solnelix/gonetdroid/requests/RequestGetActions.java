/*
 * Builds the "getActions" call, which fetches actions for one table. The constructor stores a
 * table id, a system filter, an array of action types and an optional action id. getParams turns
 * these into JSON on top of the superclass parameters. getKey builds a cache key from the same
 * values, so two requests that send the same parameters share one cache entry. isCacheable lets
 * the app setting decide whether that cache is used at all.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetActions;

public class RequestGetActions extends RequestWithSessionId implements DBCacheableRequest {
    
    private static final String METHOD = "getActions",TABLEID = "tableId",
            SYSTEM = "system",TYPES = "types",WITHACTIONID = "withActionId";

    /**
     * Values to pass as the system argument; the code sends the number unchanged, so any other int
     * also reaches the server as is.
     */
    public static final int SYSTEM_ALL = -1,
                            SYSTEM_YES = 1,
                            SYSTEM_NO = 0;
    
    private final int tableId,system;
    private final int[] types;
    private final int withActionId;

    public RequestGetActions(int tableId,int system,int[] types) {
        // Passes 0 as withActionId, which getParams and getKey both treat as "no action id".
        this(tableId,system,types,0);
    }

    public RequestGetActions(int tableId,int system,int[] types,int withActionId) {
        this.tableId = tableId;
        this.system = system;
        this.types = types;
        this.withActionId = withActionId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject result = super.getParams()
                .put(TABLEID, tableId)
                .put(SYSTEM, system)
                .put(TYPES,Utils.intArrayToJSONArray(types));
        // Only positive ids are sent, so 0 or a negative value leaves the withActionId key out of
        // the request entirely.
        if (withActionId > 0) {
            result.put(WITHACTIONID, withActionId);
        }
        return result;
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
        return ResponseGetActions.class;
    }

    @Override
    public boolean isCacheable() {
        // Read on every call, so a change to the app setting applies to requests that are built
        // later.
        return Utils.getApp().getCacheResponse();
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

    @Override
    public String getKey() {
        // The key must change whenever the parameters change. For example, tableId 5 and
        // SYSTEM_ALL with withActionId 0 give "5,-1,[…]", where the brackets hold
        // Utils.intArrayToString(types); withActionId 7 adds ",7" at the end.
        return getBaseKey(METHOD, true, true, tableId+","+system+",["+Utils.intArrayToString(types)+"]"+(withActionId > 0 ? ","+withActionId : ""));
    }

    private static final String MESSAGE = "Pobieranie akcji ...",ERRORMESSAGE = "pobierania akcji";
    
}
