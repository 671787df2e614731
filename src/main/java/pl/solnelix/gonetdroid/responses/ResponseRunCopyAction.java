package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Returns the selected record's fields for a copy; parsing is the shared item-action one.
 */
public class ResponseRunCopyAction extends ResponseRunItemAction {

	/**
	 * Odpowiedz dla zapytania ddRunCopyAction - Zwraca liste parametrow (pol), ktorymi wypelniony jest wybrany rekord.
	 * 
	 * Przekazuje do konstruktora superklasy nadrzedne zadanie.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseRunCopyAction(Request request) {
		super(request);
	}
}
