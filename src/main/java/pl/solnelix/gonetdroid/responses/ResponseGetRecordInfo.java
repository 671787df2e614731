package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetRecordInfo extends ResponseDataSet {
	
	public static final String ACTIONTYPE = "actionType";
	public static final String DATE = "date";
	public static final String USER = "user";

	/**
	 * Odpowiedz dla zapytania ddGetRecordInfo, ktora zwraca historie operacji na rekordzie.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseGetRecordInfo(Request request) {
		super(request);
	}
	
	/**
	 * Parsuje zbior danych, aby odczytac wartosci i zweryfikowac, czy wymagane pola sa obecne.
	 */
	protected void loadResult(Object resultObj) throws JSONException {
		super.loadResult(resultObj);
		
		// Runs after super.loadResult so the dataset exists; a missing actionType, date or user
		// rejects the response.
		checkDataSetFields(ACTIONTYPE, DATE, USER);
	}
}
