package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseRunEditAction extends ResponseRunItemAction {

	/**
	 * Nazwa pola przed wartoscia - tablica identyfikatorow rekordow obecnych w zadaniu
	 */
	public static final String LOCKIDS = "lockIds";
	
	/**
	 * Dodatkowe pole lockIds - tablica
	 */
	private int[] lockIds;

	/**
	 * Odpowiedz dla zapytania ddRunEditAction - Zwraca liste parametrow (pol) wybranego rekordu.
	 * 
	 * Odpowiedz zawiera takze niepusta tablice "lockIds", zawierajaca identyfikatory rekordow.
	 * 
	 * Przekazuje do konstruktora superklasy nadrzedne zadanie.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseRunEditAction(Request request) {
		super(request);
	}
	
	/**
	 * Parsuje zbior danych, aby odczytac wartosci i zweryfikowac, czy wymagane pola sa obecne.
	 */
	protected void loadResult(Object resultObj) throws JSONException {
		// The superclass treats lockIds as optional; this override makes it mandatory and
		// non-empty.
		super.loadResult((JSONObject) resultObj);
		JSONObject resultJSONObject = (JSONObject) resultObj;
		
		if (!resultJSONObject.has(LOCKIDS))
			throw new JSONException("Nieprawidłowy format odpowiedzi - brak pola lockIds!");
		
		// The catch below also traps the exception thrown for an empty array, so every lockIds
		// failure surfaces with the same message.
		try {
			this.lockIds = Utils.JSONArrayToIntArray(resultJSONObject.getJSONArray(LOCKIDS));
			if (this.lockIds == null || this.lockIds.length == 0)
				//Element "lockIds" nie moze byc pusty/nalezy traktowac jako blad
				throw new JSONException("Nieprawidłowy format odpowiedzi (brak lub pusty element lockIds)");
		} catch (Exception e) {
			//Element "lockIds" nie jest tablica JSON, zawiera nieprawidlowe typy danych lub jest pusty
			throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy element lockIds)");
		}
	}

	/**
	 * Returns this class's own field, filled only after the non-empty check passes.
	 */
	@Override
	public int[] getLockIds() {
		return lockIds;
	}
}
