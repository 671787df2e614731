package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;

/**
 * Request do pobierania listy w:
 * * select gdy kontrolka nie ma przypisanego słownika w dictionary
 * * select gdy kontrolka nie ma przypisanej tabeli w refTable
 * * list w widoku filtrowania
 */
public class RequestGetLookup extends RequestWithSessionId implements DBCacheableRequest {

    private final static String DICTIONARY = "dictionary";
    private final static String MESSAGE = "Pobieranie listy ...";
    private final static String METHOD = "getLookup";

    /**
     * Nazwa elementu XML dla którego zwracane są dane
     */
    private final String field;

    /**
     * Identyfikator słownika
     */
    private final String dictionary;

    /**
     * Sets field to "" rather than null, so getField never returns null from either constructor.
     */
    public RequestGetLookup(String dictionary) {
        this.dictionary = dictionary;
        this.field = "";
    }

    public RequestGetLookup(String dictionary, String field) {
        this.dictionary = dictionary;
        this.field = field;
    }

    public String getMethodName() {
        return METHOD;
    }

    /**
     * Only the dictionary is sent; field stays on the client for getField.
     */
    @Override
    protected JSONObject getParams() throws JSONException {
        return super.getParams()
                    .put(DICTIONARY, dictionary);
    }

    public String getWaitMessage() {
        return MESSAGE;
    }

    public String getToastMessage() {
        return null;
    }

    public Class getResponseClass() {
        return ResponseGetLookup.class;
    }

    public String getDictionary() {
        return dictionary;
    }

    /**
     * Dictionaries not starting with "DB" are always cacheable, and "DB" ones only when the app's
     * lookup cache setting is on. The dictionary must be non-null here.
     */
    public boolean isCacheable() {
        return (!getDictionary().startsWith("DB")) || Utils.getApp().getCacheLookup();
    }

    public String getErrorMessage() {
        return "pobierania s\u0142ownika";
    }

    /**
     * Słowniki bazodanowe "DB..." nie mają klucza, poza wybranymi wyjątkami
     */
    public String getKey() {
        // Null for "DB" dictionaries other than the five listed names; every other dictionary gets
        // a key built from the method name and the dictionary.
        String key = null;
        if (!getDictionary().startsWith("DB") ||
                getDictionary().equals("DBOPR") ||
                getDictionary().equals("DBOPRGONET") ||
                getDictionary().equals("DBKOLOR") ||
                getDictionary().equals("DBWALUTY") ||
                getDictionary().equals("DBKURSY"))
            key = getBaseKey(METHOD, true, true, dictionary);

        return key;
    }

    public String getField() {
        return field;
    }

}
