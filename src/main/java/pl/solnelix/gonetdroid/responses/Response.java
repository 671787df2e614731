package pl.solnelix.gonetdroid.responses;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ErrorGoNet;
import pl.solnelix.gonetdroid.requests.Request;

/**
 * Generyczna odpowiedź z serwera. Struktura JSON składa się z trzech części, z
 * czego tylko jedna może występować:
 * <p>
 * <li>1) objekt result (wynik odpowiedzi) - gdy poprawne
 * <li>2) objekt error (czsc wspolna dla wszsytkich odpowiedzi) - gdy błędne
 * <p>
 * <strong>UWAGA</strong> jedno i drugie nie może występować jednocześnie!
 */
public abstract class Response {

	/**
	 * Konstrukcja dla obiektu JSON
	 */
	public final static class Error {

		/**
		 * Stałe do konstrukcji obiektu JSON dla {@link Error}
		 */
		public final static String CODE = "code", MESSAGE = "message",
				FIELD = "field", DETAIL = "detail";
	}

	/** Stałe dla generowania JSON */
	private static final String RESULT = "result", ERROR = "error", ID = "id";

	/** Czas w ms potrzebny na wczytanie odpowiedzi (do loga) */
	public long timeLoad;

	/** Czas w ms potrzebny na analizę odpowiedzi z JSON (do loga) */
	public long timeParse;

	/** Kod błędu */
	protected ErrorGoNet error;

	/** Identyfikator zgłoszenia zgodny z id z requesta */
	private int id;

	/** Wysłane zapytanie */
	private Request request;

	/** Przypisane klasy informacją czy odpowiedź została obsłużona */
	private boolean processed;

	/**
	 * Konstruktor
	 * 
	 * @param request Zapytanie na które wysłana została z serwera odpowiedź
	 */
	protected Response(Request request) {
		// Both timers hold start timestamps until a load or setError turns them into durations.
		// For example, built at 1000 ms and loaded at 1250 ms gives timeLoad = 250.
		this.timeLoad = System.currentTimeMillis();
		this.timeParse = System.currentTimeMillis();
		this.request = request;
		this.error = null;
		// A null request leaves id at 0.
		if (request != null) {
			this.id = request.id;
		}
	}

	/**
	 * Stwórz odpowiedź właściwą dla zapytania
	 * 
	 * @param request Obiekt Request
	 * @return Response
	 */
	public static Response getResponse(Request request) {

		Response result = null;

		// This method never returns null. Each failure gives a ResponseError with its own code.
		if (request == null) {
			result = new ResponseError(2005, request);
		} else if (request.getResponseClass() == null) {
			result = new ResponseError(2010, request);
		} else if (!Response.class.isAssignableFrom(request.getResponseClass())) {
			result = new ResponseError(2011, request);
		} else {

			Constructor c;

			try {

				// getConstructor finds only public constructors, so the response class needs a
				// public constructor taking exactly one Request.
				c = request.getResponseClass().getConstructor(Request.class);

			} catch (NoSuchMethodException e) {
				return new ResponseError(2006, request);
			}

			try {

				// Any exception from the constructor, including one it throws itself, ends up as
				// the 2007 error.
				result = (Response) c.newInstance(request);

			} catch (Exception e) {
				return new ResponseError(2007, request);
			}
		}

		return result;
	}

	/**
	 * Wczytaj odpowiedź z JSON
	 * 
	 * @param json Tekst JSON
	 */
	public void loadJson(String json) {

		// Turns the timestamp set in the constructor into the time spent waiting for the response.
		this.timeLoad = System.currentTimeMillis() - timeLoad;
		this.timeParse = System.currentTimeMillis();

		try {

			JSONObject responseJson = new JSONObject(json);

			// Exactly one of result and error must be present. Both or neither is rejected.
			if (!responseJson.has(Response.ERROR)
					&& !responseJson.has(Response.RESULT)) {
				throw new JSONException(
						"Nieprawidłowy format odpowiedzi (brak pola '"
								+ Response.RESULT + "' lub '"
								+ Response.ERROR + "')");
			} else if (responseJson.has(Response.ERROR)
					&& responseJson.has(Response.RESULT)) {
				throw new JSONException(
						"Nieprawidłowy format odpowiedzi (pola '"
								+ Response.RESULT + "' i '"
								+ Response.ERROR
								+ "' nie mogą występować jednocześnie)");
			}

			// id is only checked to be an int. Its value is not stored, and getId still returns
			// the request's id.
			if (responseJson.has(Response.ID)) {
				try {
					responseJson.getInt(Response.ID);
				} catch (JSONException e) {
					throw new JSONException(
							"Nieprawidłowy format odpowiedzi (pole '"
									+ Response.ID + "' musi być typu int)");
				}
			}

			if (responseJson.has(Response.ERROR)) {

				JSONObject err;

				try {

					err = responseJson.getJSONObject(Response.ERROR);

					// code and message are required, because getInt and getString throw when they
					// are missing. field and detail are optional, and optString gives "" when they
					// are absent.
					this.error = new ErrorGoNet(err.getInt(Error.CODE),
							err.getString(Error.MESSAGE),
							err.optString(Error.FIELD),
							err.optString(Error.DETAIL));

				} catch (JSONException e) {
					throw new JSONException("Nieprawidłowy format odpowiedzi (pole '" + Response.ERROR +
							"' musi być obiektem JSON oraz zawierać pola '" + Error.CODE +
							"' typu int oraz '" + Error.MESSAGE + "' typu String)");
				}
			}

			// Because of the check above, this runs only when there is no error field.
			if (responseJson.has(Response.RESULT)) {

				// Tylko gdy poprawne
				resetError();

				// Any exception from loadResult, of any type, is caught below and stored as error
				// 2003 with its message.
				loadResult(responseJson.get(Response.RESULT));
			}

		} catch (Exception localException) {

			// Ustaw wyniki
			error = new ErrorGoNet(2003, localException.getMessage());

			// Loguj blad
			Log.logError(this, "Błąd parsowania: '" + localException.getMessage()
					+ "' JSON: '" + json + "'");

		}

		// After a parse failure, isError is true here, so the failure is logged twice: once with
		// the JSON and once here.
		if (isError()) {
			Log.logError(this, "Błąd w metodzie Response.loadJSON: "
					+ error.getMessage());
		}

		this.timeParse = System.currentTimeMillis() - timeParse;
	}

	/**
	 * Wczytaj odpowiedź z JSON ze strumienia
	 * 
	 * @param json Tekst JSON
	 */
	public void loadJsonStream(InputStream json) {

		this.timeLoad = System.currentTimeMillis() - timeLoad;
		this.timeParse = System.currentTimeMillis();

		boolean hasResult = false;
		boolean hasError = false;

		try {

			// loadResultStream must consume the whole result value and stop on its closing token.
			// Otherwise this loop walks the nested tokens, and the result's END_OBJECT ends the
			// loop early.
			JsonParser responseJson = Utils.getJsonParser(json);

			while (nextTokenOrFail(responseJson) != JsonToken.END_OBJECT) {
				String fieldname = responseJson.getCurrentName();
				if (Response.RESULT.equals(fieldname)) {
					hasResult = true;
					responseJson.nextToken();
					// Tylko gdy poprawne
					resetError();
					loadResultStream(responseJson);
				}
				if (Response.ERROR.equals(fieldname)) {
					hasError = true;
					responseJson.nextToken(); // Zacznij objekt JSON
					// Starts with the default code. Code 0 or a missing message below counts as an
					// incomplete error object.
					this.error = new ErrorGoNet();
					while (nextTokenOrFail(responseJson) != JsonToken.END_OBJECT) {
						String errorFieldname = responseJson.getCurrentName();
						if (Error.CODE.equals(errorFieldname)) {
							responseJson.nextToken(); // Move to value, or
														// START_OBJECT/START_ARRAY
							error.setCode(responseJson.getIntValue());
						}
						if (Error.MESSAGE.equals(errorFieldname)) {
							responseJson.nextToken(); // Move to value, or
														// START_OBJECT/START_ARRAY
							error.setMessage(responseJson.getText());
						}
						if (Error.FIELD.equals(errorFieldname)) {
							responseJson.nextToken(); // Move to value, or
														// START_OBJECT/START_ARRAY
							error.setField(responseJson.getText());
						}
						if (Error.DETAIL.equals(errorFieldname)) {
							responseJson.nextToken(); // Move to value, or
														// START_OBJECT/START_ARRAY
							error.setDetail(responseJson.getText());
						}
					}
					// An explicit code 0 cannot be told apart from a missing code, so it is
					// rejected as well.
					if (error.getCode() == 0 || error.getMessage() == null) {
						throw new JSONException("Nieprawidłowy format odpowiedzi (pole '" + Response.ERROR +
								"' musi być obiektem JSON oraz zawierać pola '" + Error.CODE +
								"' typu int oraz '" + Error.MESSAGE + "' typu String)");
					}
				}
			}

			responseJson.close(); // ensure resources get cleaned up timely and
									// properly

			if (!hasError && !hasResult) {
				// Presence is checked only after the whole stream is read. When both fields are
				// present, loadResultStream has already run before the response is rejected.
				throw new JSONException("Nieprawidłowy format odpowiedzi (brak pola '" +
						Response.RESULT + "' lub '" + Response.ERROR + "')");
			} else if (hasError && hasResult) {
				throw new JSONException("Nieprawidłowy format odpowiedzi (pola '" +
						Response.RESULT + "' i '" + Response.ERROR +
						"' nie mogą występować jednocześnie)");
			}

		} catch (Exception localException) {

			// Ustaw wyniki
			error = new ErrorGoNet(2003, localException.getMessage());

			// Loguj blad
			Log.logError(this, "Błąd parsowania: " + json);

		}

		if (isError()) {
			Log.logError(this, "Błąd w metodzie Response.loadJSONStream: "
					+ error.getMessage());
		}

		this.timeParse = System.currentTimeMillis() - timeParse;
	}

	/**
	 * Pobierz następny token, zgłaszając błąd przy końcu danych
	 */
	private static JsonToken nextTokenOrFail(JsonParser parser)
			throws IOException, JSONException {
		JsonToken token = parser.nextToken();
		if (token == null) {
			throw new JSONException(
					"Nieprawidłowy format odpowiedzi (nieoczekiwany koniec danych)");
		}
		return token;
	}

	/**
	 * Ustaw pozycję błędu
	 * 
	 * @param code Kod błędu
	 * @param message Opis błędu
	 */
	public void setError(int code, String message) {

		// setError closes the timers as a load would. timeParse ends up close to 0.
		this.timeLoad = System.currentTimeMillis() - timeLoad;
		this.timeParse = System.currentTimeMillis();

		// Ustaw wyniki
		error = new ErrorGoNet(code, message);

		this.timeParse = System.currentTimeMillis() - timeParse;
	}

	/**
	 * Ustaw pozycję błędu
	 * 
	 * @param code Kod błędu po którym zidentyfikowany jest tekst
	 */
	public void setError(int code) {

		// Ustawi wyniki
		setError(code, null);

	}

	/* === GETTERS ========================================================== */

	/**
	 * Zwróc objekt informujący o błędnej pozycji JSON
	 * 
	 * @return ErrorGoNet
	 */
	public ErrorGoNet getError() {
		return this.error;
	}

	/**
	 * Zwróć opis błędu lub pusty tekst jeśli poprawne
	 * 
	 * @return Tekst
	 */
	public String getErrorMessage() {
		return this.error == null ? "" : this.error.getMessage();
	}

	/**
	 * Zwróć kod błędu lub 0 jeśli poprawne
	 * 
	 * @return Kod błędu
	 */
	public int getErrorCode() {
		// 0 means no error, which is why the stream parser rejects an error object with code 0.
		return this.error == null ? 0 : this.error.getCode();
	}

	/**
	 * Wczytaj fieldy z valueOfResult
	 * 
	 * @param value Obiekt odpowiedzi
	 * @throws JSONException
	 */
	protected abstract void loadResult(Object value) throws JSONException;

	/**
	 * Wczytaj fieldy ze strumienia JsonParser
	 * 
	 * @param responseJson ResponseJson
	 */
	protected void loadResultStream(JsonParser responseJson)
			throws JsonParseException, IOException {

	}

	/**
	 * Czy odpowiedź jest poprawna?
	 * 
	 * @return true/false
	 */
	public boolean isOK() {
		// isOK and isError are always exact opposites.
		return error == null;
	}

	/**
	 * Czy odpowiedź informuje o błędzie?
	 * 
	 * @return true/false
	 */
	public boolean isError() {
		return error != null;
	}

	/**
	 * Zwróć identyfikator
	 * 
	 * @return Identyfikator zgłoszenia
	 */
	public int getId() {
		return id;
	}

	/**
	 * Resetuj błąd
	 */
	protected void resetError() {
		error = null;
	}

	/**
	 * Zwróć zapytanie na które wysłana została z serwera odpowiedź
	 * 
	 * @return Zapytanie na które wysłana została z serwera odpowiedź
	 */
	public Request getRequest() {
		return request;
	}

	/**
	 * Czy odpowiedz została obsłużona
	 * 
	 * @return true/false
	 */
	public boolean isProcessed() {
		return processed;
	}

	/**
	 * Ustaw wartość informującą, czy odpowiedź została obsłużona
	 * 
	 * @param processed true/false
	 */
	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	/**
	 * Umożliwia przetwarzanie odpowiedzi w sposób strumieniowy (nadpisywane
	 * przez Response które mogą zwrócić dużą objętość danych)
	 * 
	 * @return true/false
	 */
	public boolean isStreamingReady() {
		// A subclass that returns true must also override loadResultStream, because the default
		// one reads nothing.
		return false;
	}

	/**
	 * Zwróć informację o typie odpowiedzi
	 */
	@Override
	public String toString() {
		// getError is non-null here because isError was checked first.
		return getClass().getSimpleName()
				+ (isError() ? ", ERROR: " + getError().toString() : ", OK")
				+ ", load:" + this.timeLoad + "ms, parse: " + this.timeParse;
	}

	/**
	 * Czy odpowiedź dotyczy jednego z podanych zadań
	 * 
	 * @param tasks Identyfikatory jakie należy dopasować
	 */
	public boolean isTask(int... tasks) {

		Boolean reponseTaskMatch = false;

		// A task id of 0 means the request has no task. It never matches, even when 0 is in tasks.
		if (tasks == null || tasks.length == 0 || getRequest() == null ||
				getRequest().getTaskId() == 0) {

			// Brak zadań lub zapytanie bez zadania - brak dopasowania

		} else {

			// Sortuj, aby móc użyć wyszukiwania binarnego
			Arrays.sort(tasks);
			// Arrays.sort reorders the caller's array in place. Example: isTask(7, 3) with task 3
			// sorts to {3, 7}, and binarySearch returns 0, so it matches.
			reponseTaskMatch = Arrays.binarySearch(tasks,
					getRequest().getTaskId()) >= 0;

		}

		return reponseTaskMatch;
	}

}
