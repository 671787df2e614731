package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseInteger extends Response {
	
	private int value;

	/**
	 * Odpowiedz - wewnetrznie przechowuje liczbe calkowita.
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	public ResponseInteger(Request request) {
		super(request);
	}

	/**
	 * Odbiera i przechowuje wewnetrznie rezultat jako typ <code>int</code>
	 */
	protected void loadResult(Object resultObj) throws JSONException {
		// Only an Integer result passes; a Long, Double or String throws ClassCastException, and
		// null throws NullPointerException on unboxing.
		this.value = (Integer)resultObj;
	}

	/**
	 * Zwraca wewnetrzna wartosc jako liczba calkowita
	 * @return zawarta liczba int
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Ustawia wewnetrzna wartosc jako liczba calkowita
	 * @param value nowa wartosc
	 */
	public void setValue(int value) {
		this.value = value;
	}
}
