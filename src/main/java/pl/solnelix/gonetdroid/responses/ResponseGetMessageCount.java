package pl.solnelix.gonetdroid.responses;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Maps each message type to its count; a type missing from the response counts as zero.
 */
public class ResponseGetMessageCount extends Response {
	
	//Array/JSONObject
	private static final String TYPE = "type";
	private static final String COUNT = "count";
	
	//Array
	private Map<Integer, Integer> items;

	/**
	 * Odpowiedz dla zapytania ddGetMessageCount,
	 * ktora zwraca ilosc wiadomosci z podzialem na typy.
	 * 
	 * Jako wynik zwracana jest tablica obiektow w ktorych jest podana ilosc wiadomosci
	 * oraz typ tych wiadomosci. Np.:
	 * 
	 * [{"type":1,"count":3},{"type":2,"count":5},{"type":5,"count":1}]
	 * 
	 * Typ, ktorego nie ma w tablicy wynikowej, oznacza brak wiadomosci tego typu.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseGetMessageCount(Request request) {
		super(request);
	}

	/**
	 * Lint prefers SparseArray for Integer keys; a HashMap is kept here and the warning is
	 * silenced.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void loadResult(Object resultObj) throws JSONException {
		if (! (resultObj instanceof JSONArray))
			throw new JSONException("Nieprawidłowy format odpowiedzi - oczekiwano tablicy");
		
		JSONArray jsonArray = ((JSONArray) resultObj);
		
		// Rebuilt on every load, so an empty array leaves an empty map and every type reads as
		// zero.
		items = new HashMap<Integer, Integer>();
		JSONObject jsonObj;
		for (int i = 0; i < jsonArray.length(); i++) {
			if (! (jsonArray.get(i) instanceof JSONObject))
				throw new JSONException("Nieprawidłowy format odpowiedzi - oczekiwano JSONObject jako elementu tablicy");
			
			jsonObj = (JSONObject) jsonArray.get(i);
			if (!jsonObj.has(TYPE) || !jsonObj.has(COUNT))
				throw new JSONException("Nieprawidłowy format odpowiedzi - brak wymaganych atrybutów");
			
			// A repeated type overwrites the earlier entry, so the last count wins.
			items.put(jsonObj.getInt(TYPE), jsonObj.getInt(COUNT));
		}
	}
	
	/**
	 * Pobiera ilosc wiadomosci wymaganego typu
	 * @param type messageType
	 * @return 0 - brak wiadomosci
	 */
	public int getCount(int type) {
		Integer result = items.get(type);
		if (result == null)		//typ nieobecny w odpowiedzi - brak wiadomosci
			return 0;
		return result.intValue();
	}
}
