/*
 * Builds the "runUserAction" call, which runs one Action on a set of records. The action supplies
 * both the action id and the table id. The record ids and optional parameters come from the
 * constructor. reloadInPlace is only a client-side flag that callers set and read back, and it is
 * not sent. Extends RequestDataSet, so it also reports its type and value field names.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.responses.ResponseRunUserAction;

public class RequestRunUserAction extends RequestDataSet {

    public static final String METHOD = "runUserAction", TABLEID = "tableId", RECORDSID = "recordsId", PARAMS = "actionParams",
            ACTIONID = "actionId";
    public static final String MESSAGE = "Uruchamianie akcji użytkownika ...";
    
    private final int[] recordsId;
    /**
     * Must be non-null. getParams and getTableId both call methods on it.
     */
    private Action action;
    /**
     * Kept only for the caller. getParams never sends it.
     */
    private boolean reloadInPlace = false;
    private JSONObject actionParams;

    public RequestRunUserAction(Action action, int[] recordsId, JSONObject actionParams) {
        this.action = action;
        this.recordsId = recordsId;
        this.actionParams = actionParams;
        setLongConnection(true);
    }

    public JSONObject actionParams() {
        return actionParams;
    }

    public boolean isReloadInPlace() {
        return reloadInPlace;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public RequestRunUserAction setReloadInPlace(boolean reloadInPlace) {
        this.reloadInPlace = reloadInPlace;
        return this;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject result = super.getParams()
                .put(ACTIONID, action.getId())
                .put(TABLEID, action.getTableId())
                .put(RECORDSID, Utils.intArrayToJSONArray(recordsId));
        // A null or empty actionParams object leaves the actionParams key out instead of sending
        // {}.
        if (actionParams != null && actionParams.length() > 0) {
            result.put(PARAMS, actionParams);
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
        return ResponseRunUserAction.class;
    }

    public Action getAction() {
        return action;
    }

    public int[] getRecordsId() {
        return recordsId;
    }

    public int getTableId() {
        // Reads the table id from the action, so it always matches the tableId value that
        // getParams sends.
        return action.getTableId();
    }

    @Override
    public String getTypeField() {
        return "type";
    }

    @Override
    public String getValueField() {
        return "value";
    }

    @Override
    public String getErrorMessage() {
        return "uruchamiania akcji użytkownika";
    }
    
    
}
