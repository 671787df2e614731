/*
 * Builds the "getItemView" call, which fetches the view used to run an action on a table, and
 * names ResponseGetItemView to parse the reply. Only actionId, tableId and viewId go into the body
 * and the cache key. recordId and detailKey are just carried through to whoever handles the
 * response, via their getters. Caching follows the application's cache-response setting.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetItemView;

/**
 * Zapytanie o widok dla akcji
 */
public class RequestGetItemView extends RequestDataSet implements DBCacheableRequest {

    private static final String METHOD = "getItemView";

    private final int actionId;
    private final int tableId;
    private final int viewId;
    /**
     * recordId and detailKey are never put into getParams or getKey. They only travel with the
     * request object.
     */
    private final int recordId;
    private final String detailKey;

    private static final String ACTIONID = "actionId";
    private static final String TABLEID = "tableId";
    private static final String VIEWID = "viewId";

    private static final String MESSAGE = "Uruchamianie akcji ...";

    public RequestGetItemView(
            int actionId,
                int tableId,
                    int viewId,
                        String detailKey,
                            int recordId
    ) {
        this.actionId = actionId;
        this.tableId  = tableId;
        this.viewId   = viewId;
        this.detailKey = detailKey;
        this.recordId  = recordId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Only the three ids are added to the parent's parameters. A change to recordId or
        // detailKey does not change what the server receives.
        return super.getParams()
                .put(ACTIONID, actionId)
                .put(TABLEID, tableId)
                .put(VIEWID, viewId);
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
        return ResponseGetItemView.class;
    }

    @Override
    public String getTypeField() {
        // Passes "type" and "value" to the RequestDataSet handling as the type and value field
        // names for this response.
        return "type";
    }

    @Override
    public String getValueField() {
        return "value";
    }

    @Override
    public String getErrorMessage() {
        return "uruchamiania akcji";
    }

    /**
     * @return rekord który powinien być traktowany jako bieżący
     */
    public int getRecordId() {
        return recordId;
    }

    /**
     * @return klucz aktualnie wybranego rekordu
     */
    public String getDetailKey() {
        return detailKey;
    }

    @Override
    public String getKey() {
        // The key part joins the three ids with commas. For example, actionId 5, tableId 12 and
        // viewId 3 give "5,12,3". Because recordId is left out, requests for different records
        // with the same three ids share one cache entry.
        return getBaseKey(METHOD, false, false,
                actionId
                        + "," + tableId
                        + "," + viewId
        );
    }

    @Override
    public boolean isCacheable() {
        // Caching depends on the application's setting, which is read each time this is called.
        return Utils.getApp().getCacheResponse();
    }

}
