package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.requests.Request;

/**
 * Base for responses whose result is one JSON object, read later through the getters below.
 */
public class ResponseJSONObject extends Response {
	
	private JSONObject value;

	/**
	 * Odpowiedz - wewnetrznie przechowuje wartosc jako obiekt JSON.
	 * 
	 * Nadaje sie dla odpowiedzi, ktore wymagaja dalszego parsowania.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	protected ResponseJSONObject(Request request) {
		super(request);
	}

	@Override
	protected void loadResult(Object resultObj) throws JSONException {
		// Keeps the parser's object itself; later reads and checks all go through this field.
		this.value = (JSONObject)resultObj;
	}

	public JSONObject getValue() {
		return value;
	}

	public void setValue(JSONObject value) {
		this.value = value;
	}
	
	/**
	 * Weryfikuje liste nazw atrybutow pod katem ich wystepowania jako wartosci (rezultatu) tej odpowiedzi.
	 * 
	 * W przypadku stwierdzenia braku przynajmniej jednego pola, rzucany jest wyjatek JSONException. Metoda jest
	 * najczesciej uzywana w loadResult(Object), przy parsowaniu odpowiedzi.  
	 * 
	 * @param fields Lista nazw atrybutow do zweryfikowania.
	 * @throws JSONException Jesli jakiegokolwiek pola nie stwierdzono. 
	 */
	protected void checkJSONFields(String... fields) throws JSONException {
		// Collects every missing name first, so one exception lists them all instead of only the
		// first.
		String invalidFields = "";
		for(int i=0; i<fields.length; i++) {
			// getValue() must already be set by loadResult; a null value throws
			// NullPointerException here.
			if(!getValue().has(fields[i]))
				invalidFields += fields[i] + " ";
		}
		if(!Utils.isEmpty(invalidFields)) {
			// For missing "id" and "email" the message ends "pól: id email"; trim drops the
			// trailing space.
			throw new JSONException("Nieprawidłowy format odpowiedzi - brak wymaganego pól: "+invalidFields.trim());
		}
	}
	
	/**
	 * Bezpiecznie pobiera wartosc liczbowa z obiektu JSON, przechowywanego w polu rezultatu.
	 * 
	 * Przy probie pobrania nieistniejacego pola nie jest zwracany blad, zamiast tego na wyjscie 
	 * idzie wartosc podana w parametrze, zarazem w logach systemowych ukazuje sie komunikat
	 * bledu. 
	 * 
	 * @param name Nazwa pola do ktorego chcemy sie dostac.
	 * @param defaultValue Wartosc ktora bedzie zwrocona w przypadku blednego parsowania  
	 * @return requestedValue W przypadku poprawnego parsowania jest to wartosc z pola JSON
	 */
	public int getInt(String name, int defaultValue) {
		// Catches any exception: a missing key, a non-numeric value or a null result object all
		// give defaultValue.
		try {
			// org.json getInt also accepts numeric strings and truncates decimals, so 3.7 reads as
			// 3.
			return getValue().getInt(name);
		} catch (Exception exc) {
			Log.logError(this, "Brak pola " + name + " w obiekcie odpowiedzi, lub pusty obiekt odpowiedzi.");
		}
		return defaultValue;
	}
	
	/**
	 * Bezpiecznie pobiera wartosc tekstowa z obiektu JSON, przechowywanego w polu rezultatu.
	 * 
	 * Przy probie pobrania nieistniejacego pola nie jest zwracany blad, zamiast tego na wyjscie 
	 * idzie wartosc podana w parametrze, zarazem w logach systemowych ukazuje sie komunikat
	 * bledu. 
	 * 
	 * @param name Nazwa pola do ktorego chcemy sie dostac.
	 * @param defaultValue Wartosc ktora bedzie zwrocona w przypadku blednego parsowania  
	 * @return requestedValue W przypadku poprawnego parsowania jest to wartosc z pola JSON
	 */
	public String getString(String name, String defaultValue) {
		try {
			return getValue().getString(name);
		} catch(Exception exc) {
			Log.logError(this, "Brak pola " + name + " w obiekcie odpowiedzi, lub pusty obiekt odpowiedzi.");
		}
		return defaultValue;
	}
	
	/**
	 * Bezpiecznie pobiera wartosc logiczna z obiektu JSON, przechowywanego w polu rezultatu.
	 * 
	 * Przy probie pobrania nieistniejacego pola nie jest zwracany blad, zamiast tego na wyjscie 
	 * idzie wartosc podana w parametrze, zarazem w logach systemowych ukazuje sie komunikat
	 * bledu. 
	 * 
	 * @param name Nazwa pola do ktorego chcemy sie dostac.
	 * @param defaultValue Wartosc ktora bedzie zwrocona w przypadku blednego parsowania
	 * @return requestedValue W przypadku poprawnego parsowania jest to wartosc z pola JSON
	 */
	public boolean getBoolean(String name, boolean defaultValue) {
		try {
			// org.json getBoolean also accepts the strings "true" and "false", in any letter case.
			return getValue().getBoolean(name);
		} catch(Exception exc) {
			Log.logError(this, "Brak pola " + name + " w obiekcie odpowiedzi, lub pusty obiekt odpowiedzi.");
		}
		return defaultValue;
	}
}
