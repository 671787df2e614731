/*
 * Builds the "getListItems" call, which asks for one page of list rows. Callers give a mapping id,
 * a JSON filter, paging values (fromRec, recCount), one sort column and its direction, a grouping,
 * summary ids and a source table id. All of these are fixed at construction. getParams sends every
 * value on each call, and getMappingId and getFilter expose two of them back to callers.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseGetListItems;

public class RequestGetListItems extends RequestWithSessionId {
    
    private static final String METHOD = "getListItems",MAPPINGID = "mappingId",
            FILTER = "filter", FROMREC = "fromRec",RECCOUNT = "recCount",ORDER = "order",DIRECTION = "direction",
            GROUP = "group",GROUPSUMMARYID = "groupSummaryId",SUMMARYID = "summaryId",SOURCETABLEID = "sourceTableId";

    private final int mappingId,fromRec,recCount,direction,groupSummaryId,summaryId,sourceTableId;
    private final String order,group;
    private final JSONArray filter;

    /**
     * fromRec and recCount are passed through unchecked. The page they select is decided by the
     * server, and this class does not check the range.
     */
    public RequestGetListItems(int mappingId,JSONArray filter,int fromRec,int recCount,String order,int direction,String group,int summaryId,int groupSummaryId, int sourceTableId) {
        this.mappingId = mappingId;
        this.filter = filter;
        this.fromRec = fromRec;
        this.recCount = recCount;
        this.order = order;
        this.direction = direction;
        this.group = group;
        this.summaryId = summaryId;
        this.groupSummaryId = groupSummaryId;
        this.sourceTableId = sourceTableId;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // The server takes order and direction as parallel arrays, so a single sort column turns
        // into two one-element arrays.
        JSONArray o = new JSONArray(),d = new JSONArray();
        // When order is null or empty, both arrays stay empty and direction is dropped. With order
        // "name" and direction 1 the request sends ["name"] and [1]. With no order it sends [] and
        // [].
        if (!Utils.isEmpty(order)) {
            o.put(order);
            d.put(direction);
        }
        // With org.json, putting a null value removes the key. A null filter or group is therefore
        // left out rather than sent as null.
        return super.getParams()
                    .put(MAPPINGID, mappingId)
                    .put(FILTER, filter)
                    .put(FROMREC, fromRec)
                    .put(RECCOUNT, recCount)
                    .put(ORDER,o)
                    .put(DIRECTION,d)
                    .put(GROUP,group)
                    .put(GROUPSUMMARYID,groupSummaryId)
                    .put(SUMMARYID,summaryId)
                    .put(SOURCETABLEID, sourceTableId);
    }

    public int getMappingId() {
        return mappingId;
    }

    public JSONArray getFilter() {
        return filter;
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
        return ResponseGetListItems.class;
    }

    @Override
    public String getErrorMessage() {
        return ERROR_MESSAGE;
    }

    private static final String MESSAGE = "Pobieranie danych ...";
    private static final String ERROR_MESSAGE = "pobierania danych";
    
}
