package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetPrintOutParams extends ResponseRunItemAction {

	/**
	 * Odpowiedz dla zapytania ddPrintOutParams, ktora zwraca parametry dla wybranego wydruku.
	 * Struktura listy parametrow jest identyczna jak parametrow akcji - Add, Copy... 
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseGetPrintOutParams(Request request) {
		super(request);
	}
	
	/**
	 * Parsuje zbior danych, aby odczytac wartosci i zweryfikowac, czy wymagane pola sa obecne.
	 */
	protected void loadResult(Object resultObj) throws JSONException {
		// A result that is not a JSON object fails here with ClassCastException; the superclass
		// does all dataset and field checks.
		super.loadResult((JSONObject)resultObj);
	}
}
