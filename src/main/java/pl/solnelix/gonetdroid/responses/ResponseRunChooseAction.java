package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Reuses the list-action parsing, as the response has the same structure.
 */
public class ResponseRunChooseAction extends ResponseRunListAction {

	/**
	 * Odpowiedz dla zapytania ddRunChooseAction. Odpowiedz jest taka sama jak
	 * dla zapytania <code>ddRunListAction</code>.
	 * Przekazuje do konstruktora superklasy nadrzedne zadanie.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseRunChooseAction(Request request) {
		super(request);
	}
}
