package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetUserInfo extends ResponseJSONObject {
	
	public final static String FIRSTNAME = "firstName";
	public final static String ID = "id";
	public final static String SURNAME = "surName";
	public final static String RIGHTS = "rights";
	public final static String EMAIL = "email";
	public final static String ACTIVEMAILBOXLIST = "activeMailBoxList";
	public final static String EMAILOPTIONS = "emailOptions";
	public final static String EMAILFOOTER = "emailFooter";
	
	

	/**
	 * Odpowiedz dla zapytania ddGetUserInfo.
	 * 
	 * Zwraca miedzy innymi takie informacje jak: email, email footer, rights.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseGetUserInfo(Request request) {
		super(request);
	}
	
	/**
	 * Parsuje zbior danych, aby odczytac wartosci i zweryfikowac, czy wymagane pola sa obecne.
	 */
	protected void loadResult(Object resultObj) throws JSONException {
		// The cast rejects a non-object result with ClassCastException before any field is
		// checked.
		super.loadResult((JSONObject)resultObj);
		
		// Every key is required, even emailFooter and activeMailBoxList; all missing names are
		// reported together in one JSONException.
		checkJSONFields(FIRSTNAME, ID, SURNAME, RIGHTS, EMAIL, ACTIVEMAILBOXLIST, EMAILOPTIONS, EMAILFOOTER);
	}
}
