package pl.solnelix.gonetdroid.requests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetFields;

/**
 * Zapytanie o wartość pola z bazy
 */
public class RequestGetFields extends RequestDataSet {

    private static final String METHOD  = "getFields";
    private static final String TABLEID = "tableId";
    private static final String RECORDID = "recordId";
    private static final String FIELDS  = "fields";
    private static final String KEY     = "key";

    private static final String MESSAGE = "Pobieranie wartości z bazy danych ...";

    /**
     * -1 marks an unset table or record. add(String) refuses to add a field while either is still
     * -1.
     */
    private int currentTableId;
    private int currentRecordId;
    private JSONArray fields;

    public int getCurrentRecordId() {
        return currentRecordId;
    }

    public int getCurrentTableId() {
        return currentTableId;
    }

    /**
     * Tworzy zapytanie z ustawionym bieżącym rekordem (tabela + rekord)
     */
    public RequestGetFields(int tableId, int recordId) {
        setCurrent(tableId, recordId);
    }


    /**
     * Tworzy zapytanie
     *
     * @param tableId tabela
     */
    public RequestGetFields(int tableId) {
        // The record starts unset (-1). Use setCurrent(recordId) or add(recordId, key) before a
        // plain add(key).
        this(tableId,  -1);
    }

    /**
     * Tworzy zapytanie
     *
     * Uwaga
     *
     * Przed dodaniem pola niezbędne jest ustawnienie wartości bieżącego tableId i bieżącego recordId
     * przez metodę setCurrent. Dopiero potem można dodawać pole metodą add.
     *
     */
    public RequestGetFields() {
        this(-1, -1);
    }

    /**
     * Ustala bieżący rekord (tabela + rekord) dla zapytania
     */
    public void setCurrent(int tableId, int recordId) {
        currentTableId = tableId;
        currentRecordId = recordId;
    }

    /**
     * Ustala bieżący identyfikator rekordu
     */
    public void setCurrent(int recordId) {
        // Only the record changes. The table set earlier is kept, so it must already be set.
        currentRecordId = recordId;
    }

    /**
     * Dodaje do odpowiedzi pole - najpierw ustawia bieżący rekord
     */
    public RequestGetFields add(int tableId, int recordId, String key) {
        // The current pair is stored, so later add(key) calls reuse this table and record.
        setCurrent(tableId, recordId);
        add(key);
        return this;
    }

    /**
     * Dodaje do odpowiedzi pole w bieżącej tabeli - ustawia bieżący rekord
     */
    public RequestGetFields add(int recordId, String key) {
        setCurrent(recordId);
        add(key);
        return this;
    }

    /**
     * Dodaje do odpowiedzi pole (bieżący rekord i tabela tworzą pełny klucz pola)
     */
    public RequestGetFields add(String key) {
        // For example, new RequestGetFields(7).add("name") throws here, while add(12, "name") adds
        // {tableId 7, recordId 12, key "name"}.
        if (currentRecordId == -1 || currentTableId == -1) {
            throw new RuntimeException("Nie ustawiony rekord bądź tabela");
        }

        // The array is created on the first add. With no add call, fields stays null and getParams
        // leaves the "fields" key out.
        if (fields == null) {
            fields = new JSONArray();
        }

        try {
            // Each entry carries its own table and record, so one request can read fields from
            // several records.
            fields.put(
                new JSONObject()
                    .put(RequestGetFields.TABLEID,  currentTableId)
                    .put(RequestGetFields.RECORDID,  currentRecordId)
                    .put(RequestGetFields.KEY,    key)
            );
        } catch (Exception e) {

        }

        return this;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        return super.getParams()
                .put(FIELDS, fields);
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
        return ResponseGetFields.class;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania wartości z bazy danych";
    }

    @Override
    public String getTypeField() {
        return "fieldType";
    }

    @Override
    public String getValueField() {
        return "value";
    }

}
