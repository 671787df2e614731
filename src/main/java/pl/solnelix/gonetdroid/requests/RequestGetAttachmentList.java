/*
 * Builds the "getAttachmentsList" call for one record of one table, sending the attachment types
 * and a cid filter mode. ResponseGetAttachmentsList parses the reply. It extends RequestDataSet
 * but returns null for both the type field and the value field. getParams adds the four filter
 * values to the parent's parameters.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseGetAttachmentsList;

/**
 * Zapytanie o listę załączników
 */
public class RequestGetAttachmentList extends RequestDataSet {

    private static final String METHOD = "getAttachmentsList";

    private static final String ATTACHMENTTYPE = "attachmentType";
    private static final String TABLEID = "tableId";
    private static final String RECORDID = "recordId";
    /**
     * Valid values are the public CIDMODE_* constants: 0 for files without a cid, 1 for files with
     * a cid, and -1 for all files.
     */
    private static final String CIDMODE = "cidMode";

    /** Pliki bez cid */
    public static final int CIDMODE_WITHOUT_CID = 0;
    /** Pliki z cid */
    public static final int CIDMODE_WITH_CID = 1;
    /** Wszystkie pliki */
    public static final int CIDMODE_ALL = -1;

    private static final String MESSAGE = "Pobieranie listy załączników ...";
    private static final String ERRORMESSAGE = "pobierania listy załączników";

    private final int recordId;
    private final int tableId;
    private final int[] attachmentType;
    private final int cidMode;

    /**
     * Tworzy zapytanie
     *
     * @param tableId   tabela
     * @param recordId  rekord
     * @param attachmentType typy plików
     * @param cidMode   tryb filtrowania po cid (CIDMODE_*)
     */
    public RequestGetAttachmentList(
            int recordId,
             int tableId,
              int[] attachmentType,
                    int cidMode
    ) {
        // The constructor takes recordId first and tableId second, which is the reverse of the
        // Javadoc order. Two ints in swapped positions still compile, so callers must follow the
        // signature.
        this.tableId        = tableId;
        this.recordId       = recordId;
        this.attachmentType = attachmentType;
        this.cidMode = cidMode;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Utils.intArrayToJSONArray turns the attachmentType array into a JSON array. For example,
        // the types {2, 5} are sent as [2,5] under "attachmentType".
        return super.getParams()
                .put(ATTACHMENTTYPE, Utils.intArrayToJSONArray(attachmentType))
                .put(TABLEID, tableId)
                .put(RECORDID, recordId)
                .put(CIDMODE, cidMode);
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
        return ResponseGetAttachmentsList.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

    /**
     * Returns null, so no type field name is given to the RequestDataSet handling. getValueField
     * below does the same for the value field.
     */
    @Override
    public String getTypeField() {
        return null;
    }

    @Override
    public String getValueField() {
        return null;
    }

}
