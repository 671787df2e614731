/*
 * Builds the "getFooter" call, which fetches the footer for one e-mail address, and names
 * ResponseGetFooter to parse the reply. It implements DBCacheableRequest. isCacheable follows the
 * application's cache-response setting, and getKey gives each address its own cache entry.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseGetFooter;

/**
 * Zapytanie o stopkę
 */
public class RequestGetFooter extends RequestWithSessionId implements DBCacheableRequest {

	private static final String METHOD  = "getFooter";
	private static final String EMAIL   = "email";

	private static final String MESSAGE = "Pobieranie stopki ...";
	private static final String ERRORMESSAGE = "pobierania stopki";

    /**
     * The e-mail address is both the only request parameter and the variable part of the cache
     * key.
     */
    private final String email;

    /**
     * Tworzy zapytanie
     *
     * @param email adres e-mail, dla którego pobierana jest stopka
     */
	public RequestGetFooter(String email) {
		this.email = email;
	}
	
	@Override
	public String getMethodName() {
		return METHOD;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		return super.getParams()
			.put(EMAIL, email);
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
		return ResponseGetFooter.class;
	}

	@Override
	public String getErrorMessage() {
		return ERRORMESSAGE;
	}

	@Override
	public boolean isCacheable() {
		// The value is read on every call, so changing the application's setting takes effect for
		// later requests without rebuilding this object.
		return Utils.getApp().getCacheResponse();
	}

	@Override
	public String getKey() {
		// The email is passed as the request-specific part of the base key, so footers for two
		// different addresses are cached separately.
		return getBaseKey(METHOD, true, true, email);
	}

}
