package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Same field-list format as Copy and Edit; no lockIds requirement is added.
 */
public class ResponseRunAddAction extends ResponseRunItemAction {

	/**
	 * Odpowiedz dla zapytania ddRunAddAction - Zwraca liste parametrow (pol) dla nowego rekordu.
	 * 
	 * Przekazuje do konstruktora superklasy nadrzedne zadanie.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseRunAddAction(Request request) {
		super(request);
	}
}
