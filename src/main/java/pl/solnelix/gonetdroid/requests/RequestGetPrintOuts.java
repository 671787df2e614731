/*
 * Builds the "getPrintOuts" call that lists printouts for records of one table, narrowed by an
 * array of printout kinds and a tool flag. The constructor stores the table id, the kinds and the
 * tool. getParams sends them, converting the kind array to a JSON array. getKey combines the same
 * three values, so each combination is cached separately when the app's response cache is on.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetPrintOuts;

/**
 * Request do pobrania listy wydruków
 */
public class RequestGetPrintOuts extends RequestWithSessionId implements DBCacheableRequest {

    private final static String ERRORMESSAGE = "pobierania wydruków";
    private final static String KIND = "kind";
    private final static String MESSAGE = "Pobieranie listy wydruków ...";
    private final static String METHOD = "getPrintOuts";
    private final static String TABLEID = "tableId";
    /**
     * TOOL_ALL, TOOL_NO and TOOL_YES below are the values documented for this parameter.
     */
    private static final String TOOL = "tool";
    /**
     * Wartość TOOL: wszystkie
     */
    public static final int TOOL_ALL = -1;
    /**
     * Wartość TOOL: nie
     */
    public static final int TOOL_NO = 0;
    /**
     * Wartość TOOL: tak
     */
    public static final int TOOL_YES = 1;
    /**
     * Rodzaje wydruków, które mają być pobrane
     */
    private final int[] kind;
    /**
     * Identyfikator tabeli, dla rekordów której wydruki mają być pobrane
     */
    private final int tableId;
    /**
     * Parametr tool zapytania (TOOL_ALL, TOOL_NO, TOOL_YES)
     */
    private final int tool;

    /**
     * Neither tool nor kind is checked: any int is sent as tool, and the kind array is stored by
     * reference, not copied.
     */
    public RequestGetPrintOuts(int tableId, int[] kind, int tool) {
        this.tableId = tableId;
        this.kind = kind;
        this.tool = tool;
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
        return super.getParams()
                .put(TABLEID, tableId)
                .put(TOOL, tool)
                .put(KIND, Utils.intArrayToJSONArray(kind));
    }

    public String getWaitMessage() {
        return MESSAGE;
    }

    public String getToastMessage() {
        return null;
    }

    public Class getResponseClass() {
        return ResponseGetPrintOuts.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

    public boolean isCacheable() {
        return Utils.getApp().getCacheResponse();
    }

    public String getKey() {
        // The key joins the table id, the tool and the converted kinds. For example, tableId 12
        // with TOOL_ALL gives "12,-1,[" followed by Utils.intArrayToString(kind) and "]". The
        // literal prefix equals the value of METHOD.
        return getBaseKey("getPrintOuts", true, true, tableId + "," + tool + ",[" + Utils.intArrayToString(kind) + "]");
    }

}
