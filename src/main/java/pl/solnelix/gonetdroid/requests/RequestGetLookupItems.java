package pl.solnelix.gonetdroid.requests;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;

/**
 * Request do pobierania elementów z listy dla widoku tabeli przez zapamiętany id listy oraz wykazu
 */
public class RequestGetLookupItems extends RequestWithSessionId {

    private final static String MESSAGE = "Pobieranie słowników ...";
    private final static String METHOD = "getLookupItems";
    private final static String VALUES = "values";

    public final static String VALUES_DICTIONARY = "dictionary";
    public final static String VALUES_ID = "id";
    public final static String VALUES_VALUE = "value";

    /**
     * Obiekt JSON zawierający obiekty JSON przedstawiające elementy list wraz
     * z ich identyfikatorami (ID), wybranymi z bazy.
     * Obiekty JSON posiadają pola: dictionary - nazwa słownika, z którego należy pobrac pozycję
     * id - identyfikator pozycji w słowniku, value - opcjonalna; pozycje, które ją mają,
     * nie są wysyłane w zapytaniu
     */
    private JSONArray values;

    /**
     * Stores the reference; getValues returns the same array, including entries that already carry
     * a value.
     */
    public RequestGetLookupItems(JSONArray values) {
        this.values = values;
    }

    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Entries that already have a "value" are left out. With three entries of which one has a
        // value, only two are sent; if all have one, an empty array is sent. values must be
        // non-null.
        JSONArray vals = new JSONArray();
        for (int i = 0, len = values.length(); i < len; i++) {
            JSONObject obj = values.getJSONObject(i);
            if (!obj.has(VALUES_VALUE))
                vals.put(obj);
        }

        return super.getParams()
                    .put(VALUES, vals);
    }

    public JSONArray getValues() {
        return values;
    }

    public String getWaitMessage() {
        return MESSAGE;
    }

    public String getToastMessage() {
        return null;
    }

    public Class getResponseClass() {
        return ResponseGetLookupItems.class;
    }

    /**
     * Depends only on the app's lookup-items cache setting.
     */
    public boolean isCacheable() {
        return Utils.getApp().getCacheLookupItems();
    }

    /**
     * Metoda tworząca parametry zapytania
     * @param dictionaries dictionaries Nazwy słowników-tabel, z których mają zostać pobrane pozycje listy
     * @param identifiers identifiers Identyfikatory pozycji list, które mają zostać pobrane
     * @return JSONArray zawierającą obiekty JSON przedstawiające elementy list wraz z ich identyfikatorami
     */
    public static JSONArray prepareValues(String[] dictionaries, int[] identifiers) {
        // Null arrays or arrays of different lengths give an empty array, not a partial one:
        // {"A","B"} with {7} yields [].
        JSONArray values = new JSONArray();

        if ((dictionaries != null) && (identifiers != null) && (dictionaries.length == identifiers.length)) {
            for (int i = 0; i < dictionaries.length; i++) {
                JSONObject obj = new JSONObject();
                // The keys are non-null constants and the values are a string and an int, so put
                // does not throw here.
                try {
                    obj.put(VALUES_DICTIONARY, dictionaries[i]);
                    obj.put(VALUES_ID, identifiers[i]);
                } catch (JSONException ex) {
                }
                values.put(obj);
            }
        }

        return values;
    }

    /**
     * Metoda tworząca parametry zapytania
     * @param dictionary identyfikator słownika listy
     * @param identifiers identifiers Identyfikatory pozycji list, które mają zostać pobrane
     * @return JSONArray zawierającą obiekty JSON przedstawiające elementy list wraz z ich identyfikatorami
     */
    public static JSONArray prepareValues(String dictionary, ArrayList<Integer> identifiers) {
        JSONArray values = new JSONArray();
        // An empty dictionary name, or a null or empty list, gives an empty array; otherwise each
        // id becomes {"dictionary": dictionary, "id": id}.
        if (!Utils.isEmpty(dictionary) && (identifiers != null) && (identifiers.size() != 0)) {
            for (Integer identifier : identifiers) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put(VALUES_DICTIONARY, dictionary);
                    obj.put(VALUES_ID, identifier);
                } catch (JSONException ignored) {
                }
                values.put(obj);
            }
        }
        return values;
    }

    @Override
    public String getErrorMessage() {
        return "pobierania słowników";
    }

}
