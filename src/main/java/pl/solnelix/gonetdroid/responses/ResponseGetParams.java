package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetParams extends ResponseDataSet {

	public final static String NAME = "name";
	public final static String TYPE = "type";
	public final static String VALUE = "value";
	
	/**
	 * Odpowiedz dla zapytania ddGetParams, ktora zwraca liste parametrow w zbiorze danych.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseGetParams(Request request) {
		super(request);
	}
	
	/**
	 * Parsuje zbior danych, aby odczytac wartosci i zweryfikowac, czy wymagane pola sa obecne.
	 */
	protected void loadResult(Object resultObj) throws JSONException {
		super.loadResult(resultObj);
		// Runs after super.loadResult, which builds the dataset being checked.
		checkDataSetFields(NAME, TYPE, VALUE);
	}

	/**
	 * Pobiera wartosc wymaganej zmiennej
	 * @param paramName nazwa zmiennej
	 * @return Value z wartoscia podanej zmiennej (jesli zmienna nie istnieje, to zwracana jest <code>null</code>) 
	 */
	public Value getParamValue(String paramName) {
		// The value is read only after locate reports a match on name; otherwise null is returned.
		return (getDataSet().locate(NAME, paramName)) ? 
			getDataSet().getValue(VALUE) :
			null;
	}
}
