/*
 * Describes the server call that fetches GUS data for a NIP and a record id. It names the remote
 * method and adds both values to the parameters built by the base class. It also names
 * ResponseGetGusData as the class that parses the reply, and supplies the Polish wait and error
 * texts.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseGetGusData;

public class RequestGetGusData extends RequestDataSet {

    private static final String METHOD = "getGusData";
    private static final String NIP = "nip";
    private static final String RECORDID = "recordId";

    private static final String ERRORMESSAGE = "pobierania danych z GUS";
    private static final String MESSAGE = "Pobieranie danych z GUS ...";

    private final String nip;
    private final int recordId;

    public RequestGetGusData(String nip, int recordId) {
        this.nip = nip;
        this.recordId = recordId;
    }

    public String getNip() {
        return nip;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // JSONObject.put returns the object it changed, so both keys go into the base parameters
        // and that same object is returned.
        return super.getParams().put(NIP, nip).put(RECORDID, recordId);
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
        return ResponseGetGusData.class;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }

    @Override
    public String getTypeField() {
        return null;
    }

    @Override
    public String getValueField() {
        return null;
    }
}
