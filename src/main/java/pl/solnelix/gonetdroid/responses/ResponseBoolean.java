/*
 * Holds a server reply whose result is one boolean, set when Response.loadJson passes the result
 * to loadResult and read back through getValue.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

/** Odpowiedź logiczna */
public class ResponseBoolean extends Response {

	// ===================== FIELDS ========================================

	private boolean value;

	/**
	 * Konstruktor
	 * 
	 * @param request Zapytanie wysłane do serwera
	 */
	public ResponseBoolean(Request request) {
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException {
		// A non-boolean or null result fails this cast or unboxing, and loadJson catches that as
		// error 2003.
		this.value = (Boolean) value;
	}

	public boolean getValue() {
		return value;
	}
}
