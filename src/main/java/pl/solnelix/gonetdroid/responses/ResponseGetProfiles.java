package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Profiles arrive in lookup format, so ResponseGetLookup parses them unchanged.
 */
public class ResponseGetProfiles extends ResponseGetLookup {

	/**
	 * Odpowiedz dla zapytania ddGetProfiles, ktora zwraca liste profili.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseGetProfiles(Request request) {
		super(request);
	}
}
