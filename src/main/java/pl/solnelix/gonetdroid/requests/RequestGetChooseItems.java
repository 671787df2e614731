/*
 * Builds the "getChooseItems" call, which asks for one page of selectable rows from a table
 * through a relational mapping. The page is set by fromRec and recCount, and it can be sorted and
 * filtered. The call carries a source table and source record, plus the key of the field to load.
 * All values are fixed in the constructor. getParams converts the single sort field and its
 * direction into the one-element arrays that the call sends.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseGetChooseItems;

/**
 * Zapytanie o listę pól do wyboru przy mapowaniu relacyjności.
 */
public class RequestGetChooseItems extends RequestWithSessionId {

    private static final String METHOD = "getChooseItems";

    private static final String TABLEID = "tableId";
    private static final String MAPPINGID = "mappingId";
    private static final String RECCOUNT = "recCount";
    private static final String FIELDKEY  = "fieldKey";
    private static final String ORDER = "order";
    private static final String DIRECTION = "direction";
    private static final String SOURCETABLEID = "sourceTableId";
    private static final String SOURCERECORDID = "sourceRecordId";
    private static final String FROMREC = "fromRec";
    private static final String FILTER = "filter";

    private static final String MESSAGE = "Pobieranie danych ...";

    /**
     * Every field is final and set once in the constructor. The constructor's parameter order
     * differs from this declaration order: filter comes before fromRec, and fieldKey comes before
     * sourceRecordId.
     */
    private final int tableId;
    private final int mappingId;
    private final JSONArray filter;
    private final int recCount;
    private final String order;
    private final int direction;
    private final int sourceTableId;
    private final int sourceRecordId;
    private final int fromRec;
    private final String fieldKey;

    /**
     *
     * @param tableId
     *      Id tabeli, dla której pobieramy dane
     *
     * @param mappingId
     *      Id mapowania powiązań relacyjnych
     *
     * @param filter
     *      Filtry
     *
     * @param fromRec
     *      Numer pierwszego pobieranego rekordu
     *
     * @param recCount
     *      Liczba pobieranych rekordów
     *
     * @param order
     *      Pole sortowania
     *
     * @param direction
     *      Rodzaj porządku sortowania (malejący lub rosnący)
     *
     * @param sourceTableId
     *      Id tabeli źródłowej
     *
     *  @param fieldKey
     *      Klucz pola do załadowania
     *
     * @param sourceRecordId
     *      Id rekordu źródłowego
     */
    public RequestGetChooseItems(
        int tableId,
        int mappingId,
        JSONArray filter,
        int fromRec,
        int recCount,
        String order,
        int direction,
        int sourceTableId,
        String fieldKey,
        int sourceRecordId
    ) {
        this.tableId = tableId;
        this.mappingId = mappingId;
        this.filter = filter;
        this.fromRec = fromRec;
        this.recCount = recCount;
        this.order = order;
        this.direction = direction;
        this.sourceTableId = sourceTableId;
        this.fieldKey = fieldKey;
        this.sourceRecordId = sourceRecordId;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // The order and direction keys are always sent as arrays, even though this request only
        // ever holds at most one sort field.
        JSONArray orderArray = new JSONArray();
        JSONArray directionArray = new JSONArray();

        // Both arrays get an entry only when order is non-empty, so they stay paired by index. For
        // example, order "name" with direction 1 sends order ["name"] and direction [1]. An empty
        // or null order sends [] for both, and direction is then ignored.
        if (!Utils.isEmpty(order)) {
            orderArray.put(order);
            directionArray.put(direction);
        }

        // A null filter or fieldKey drops that key from the body, because org.json removes a key
        // whose value is null.
        return super.getParams()
                .put(TABLEID, tableId)
                .put(MAPPINGID, mappingId)
                .put(FILTER, filter)
                .put(FROMREC, fromRec)
                .put(RECCOUNT, recCount)
                .put(ORDER, orderArray)
                .put(DIRECTION, directionArray)
                .put(SOURCETABLEID, sourceTableId)
                .put(SOURCERECORDID, sourceRecordId)
                .put(FIELDKEY, fieldKey)
                ;
    }

    @Override
    public String getMethodName() {
        return METHOD;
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
        return ResponseGetChooseItems.class;
    }

    @Override
    public String getErrorMessage() {
        // The error phrase is written inline here rather than kept in a constant.
        return "pobierania danych";
    }

}
