package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Adds no parsing of its own; ResponseBaseGetFile handles the whole file result.
 */
public class ResponseGetPrintOut extends ResponseBaseGetFile {
	/**
	 * Odpowiedz dla zapytania ddGetPrintOut. Sluzy do pobrania wygenerowanego wydruku.
	 * 
	 * Przekazuje do konstruktora superklasy nadrzedne zadanie.
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseGetPrintOut(Request request) {
		super(request);
	}
}
