/*
 * Builds the "getFile" call for one record of one table. Two optional flags, html and mail, are
 * added to the JSON only when they are set. Every instance is marked as a long connection.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetFile;

public class RequestGetFile extends RequestWithSessionId {

    private static final String METHOD = "getFile",TABLEID = "tableId",RECORDID = "recordId",
                                HTML = "html", MAIL = "mail";
    
    private final int tableId,recordId;
    private final boolean html,mail;
    
    public RequestGetFile(int tableId, int recordId) {
        // Chains down to the four-argument constructor with html and mail false, so every path
        // ends in setLongConnection(true).
        this(tableId,recordId,false);
    }
    
    public RequestGetFile(int tableId,int recordId,boolean html) {
        this(tableId,recordId,html,false);
    }
    
    public RequestGetFile(int tableId,int recordId,boolean html,boolean mail) {
        this.tableId = tableId;
        this.recordId = recordId;
        this.html = html;
        this.mail = mail;
        // Applies to all instances, because the other constructors delegate here.
        setLongConnection(true);
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        
        JSONObject params = super.getParams()
                
                .put(TABLEID, tableId)
                .put(RECORDID, recordId);
        
        // A false flag leaves the key out instead of sending false, so the server sees only the
        // options that were switched on.
        if (html) {
            params.put(HTML, true);
        }
        if (mail) {
            params.put(MAIL, true);
        }
        
        return params;
        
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
        return ResponseGetFile.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }
    
    private static final String MESSAGE = "Pobieranie pliku ...",ERRORMESSAGE = "pobierania pliku";
    
}
