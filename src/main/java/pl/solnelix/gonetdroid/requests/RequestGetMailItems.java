/*
 * Builds the paged "getMailItems" call that lists messages for the e-mail box view. The
 * constructor fixes the mapping id, the filter array, the record window (fromRec, recCount), the
 * order and the group, and sets the long-connection flag. getParams sends all of these on top of
 * the inherited parameters. scrollToTop is the exception: it is never sent, and it only travels
 * with the request so that it can be read back through getScrollToTop.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetMailItems;

/**
 * Request do pobierania wiadomości do widoku skrzynki e-maili
 */
public class RequestGetMailItems extends RequestWithSessionId {

    private static final String FILTER = "filter";
    private static final String FROMREC = "fromRec";
    private static final String GROUP = "group";
    private static final String MAPPINGID = "mappingId";
    private static final String MESSAGE = "Pobieranie wiadomości ...";
    private static final String METHOD = "getMailItems";
    private static final String ORDER = "order";
    private static final String RECCOUNT = "recCount";
    /**
     * Obiekt JSON z object JSON zawierającym kolumnę, operator i wartość
     */
    private final JSONArray filter;
    /**
     * Od rekordu nr ...
     */
    private final int fromRec;
    /**
     * Ilość pobieranych rekordów
     */
    private final int recCount;
    /**
     * Po czym sortować
     */
    private final String order;
    /**
     * Nazwa kolumny do ktorej zgrupować rekordy
     */
    private final String group;
    /**
     * Numer struktury baz danych lub metodyki
     */
    private final int mappingId;
    /**
     * Czy po pobraniu listy należy przewinąć ją do góry
     */
    private final boolean scrollToTop;

    public RequestGetMailItems(int mappingId, JSONArray filter, int fromRec, int recCount, String order, boolean scrollToTop, String group) {
        this.mappingId = mappingId;
        this.filter = filter;
        this.fromRec = fromRec;
        this.recCount = recCount;
        this.order = order;
        this.scrollToTop = scrollToTop;
        this.group = group;
        // The flag is set once in the constructor, so every mail list request carries it.
        setLongConnection(true);
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // The values pass through unchanged, with no range or sign check: fromRec 40 and recCount
        // 20 are sent as 40 and 20. With org.json, a null filter, order or group removes that key
        // instead of sending null.
        return super.getParams()
                .put(MAPPINGID, mappingId)
                .put(FILTER, filter)
                .put(FROMREC, fromRec)
                .put(RECCOUNT, recCount)
                .put(ORDER, order)
                .put(GROUP, group);
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    public String getToastMessage() {
        return null;
    }

    public Class getResponseClass() {
        return ResponseGetMailItems.class;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania wiadomości";
    }

    /**
     * This flag is absent from getParams, so it has no effect on what the server returns; it is
     * only read back locally.
     */
    public boolean getScrollToTop() {
        return scrollToTop;
    }

}
