package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetProfile extends ResponseDataSet {
	
	public static final String ID = "id";
	public static final String ICO = "ico";
	public static final String ACTIONTYPE = "actionType";
	public static final String CAPTION = "caption";
	public static final String CATEGORYID = "categoryId";
	public static final String CATEGORYICO = "categoryIco";
	public static final String CATEGORYCAPTION = "categoryCaption";
	public static final String TABLEID = "tableId";

	/**
	 * Odpowiedz dla zapytania ddGetProfile, ktora zwraca wykaz akcji profilu
	 * (Add/Copy/Edit/Delete/List) wraz z ich kategoriami.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseGetProfile(Request request) {
		super(request);
	}
	
	/**
	 * Parsuje zbior danych, aby odczytac wartosci i zweryfikowac, czy wymagane pola sa obecne.
	 */
	protected void loadResult(Object resultObj) throws JSONException {
		// A result that is not a JSON object fails here with ClassCastException, before any
		// dataset is built.
		super.loadResult((JSONObject)resultObj);
		// Must follow super.loadResult; all eight columns are required, so one missing column
		// rejects the whole profile.
		checkDataSetFields(ID, ICO, ACTIONTYPE, CAPTION, CATEGORYID, CATEGORYICO, CATEGORYCAPTION, TABLEID);
	}
}
