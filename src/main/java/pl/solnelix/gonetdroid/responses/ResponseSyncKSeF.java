/*
 * Reads the KSeF synchronization reply as a JSON object and exposes its fields through getters
 * that fall back to defaults when a key is absent.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseSyncKSeF extends ResponseJSONObject {

    public static final String WYNIK_OK = "ok";
    public static final String WYNIK_BLAD = "bad";
    public static final String WYNIK_OSTRZEZENIE = "warn";

    public ResponseSyncKSeF(Request request) {
        super(request);
    }

    @Override
    protected void loadResult(Object result) throws JSONException {
        super.loadResult(result);

        checkJSONFields("uruchomiono", "trwa");
    }

    /**
     * The flags arrive as numbers; any non-zero value counts as true and a missing key as false.
     */
    public boolean isUruchomiono() {
        return getValue().optInt("uruchomiono", 0) != 0;
    }

    public boolean isTrwa() {
        return getValue().optInt("trwa", 0) != 0;
    }

    public int getPostep() {
        return getValue().optInt("postep", 0);
    }

    public String getStart() {
        return getValue().optString("start", "");
    }

    /**
     * Returns -1 when the key is missing, so that case differs from a real 0.
     */
    public int getMinutTemu() {
        return getValue().optInt("minutTemu", -1);
    }

    public String getWynik() {
        return getValue().optString("wynik", "");
    }

    public String getKomunikat() {
        return getValue().optString("komunikat", "");
    }
}
