package pl.solnelix.gonetdroid.responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.requests.Request;

/**
 * Shared parser for Add, Copy, Edit and print-out parameter responses: a field dataset plus
 * optional details and lockIds.
 */
public class ResponseRunItemAction extends ResponseDataSet {
	
	/* 
	 * Atrybuty nazwy poszczegolnych pol: 
	 */
	public static final String KEY = "key";
	public static final String CAPTION = "caption";
	public static final String TYPE = "type";
	public static final String SUBTYPE = "subType";
	public static final String MAXLEN = "maxLen";
	/**
	 * FORMAT and VIEWID are absent from DATASET_FIELDS, so a response may omit them.
	 */
	public static final String FORMAT = "format";
	public static final String VALUE = "value";
	public static final String REQUIRE = "require";
	public static final String CATEGORY = "category";
	public static final String VISIBLE = "visible";
	public static final String DICTIONARY = "dictionary";
	public static final String TABLEID = "tableId";
	public static final String SIZE = "size";
	public static final String NEWLINE = "newLine";
	public static final String REGEX = "regEx";
	public static final String READONLY = "readOnly";
	public static final String HINT = "hint";
	public static final String VALIDATEKEYS = "validateKeys";
	public static final String REQUIREKEYS = "requireKeys";
	public static final String PICK = "pick";
	public static final String MODIFIED = "modified";
	public static final String EXTRA = "extra";
	public static final String TEXT = "text";
	public static final String VIEWID = "viewId";
	
	/**
	 * Nazwa pola przed wartoscia - tablica identyfikatorow rekordow obecnych w zadaniu
	 */
	public static final String LOCKIDS = "lockIds";
	
	/**
	 * Nazwa pola przed wartoscia - tablica opisujaca relacje detali
	 */
	public static final String DETAILSDATA = "detailsData";
	/**
	 * Atrybut nazwy struktury opisujacej detal: klucz detala
	 */
	public static final String DETAIL_KEY = "key";
	/**
	 * Atrybut nazwy struktury opisujacej detal: wykaz pol ze zbioru danych, ktore sa przechowywane w tablicy danych
	 */
	public static final String DETAIL_MAPPING = "mapping";
	/**
	 * Atrybut nazwy struktury opisujacej detal: tablica wartosci powiazanych z detalem
	 */
	public static final String DETAIL_DATA = "data";
	/**
	 * Atrybut nazwy struktury opisujacej detal: tablica reprezentująca sumowanie w ramach detalu
	 */
	public static final String DETAIL_SUMMARIES = "summary";
	
	/**
	 * Tablica nazw pol zbioru danych, które musi zawierac dataSet dla tej odpowiedzi (sprawdzana przez checkDataSetFields) 
	 */
	public static final String[] DATASET_FIELDS = new String[] {
			KEY, CAPTION, TYPE, SUBTYPE, MAXLEN, VALUE, REQUIRE,
			CATEGORY, VISIBLE, DICTIONARY, TABLEID, SIZE, NEWLINE,
			REGEX, READONLY, HINT, VALIDATEKEYS, REQUIREKEYS, PICK,
			MODIFIED, EXTRA, TEXT};

	private int[] lockIds;
	private JSONArray detailsData = null;

	/**
	 * Obsluga zapytan dla operacji Add,Copy oraz Edit.
	 * 
	 * @param request zadanie powiazane z ta odpowiedzia
	 */
	protected ResponseRunItemAction(Request request) {
		super(request);
	}
	
	/**
	 * Sprawdza, czy odpowiedz zawiera niepusta tablice detali
	 * @return czy odpowiedz zawiera detale
	 */
	public boolean hasDetailsData() {
		// Null (key absent) and an empty array both count as no details.
		return (this.detailsData != null) && (this.detailsData.length() > 0);
	}
	
	/**
	 * Pobiera tablice detali (w takim samym formacie jak tablica w odpowiedzi z serwera)
	 * @return tablica detali
	 */
	public JSONArray getDetailsData() {
		return this.detailsData;
	}

	/**
	 * Laduje zbior danych i weryfikuje, czy zawiera wszystkie wymagane pola.
	 * @param resultObj Rezultat przekazany dla tej odpowiedzi.
	 */
	@Override
	protected void loadResult(Object resultObj) throws JSONException {
		// Cast before super, so a non-object result fails with ClassCastException before the
		// dataset is loaded.
		JSONObject resultJSONObject = ((JSONObject)resultObj);
		
		//Ladowanie do DataSet pobranych pol:
		super.loadResult((JSONObject)resultObj);

		//Sprawdzenie, czy pola w DataSet sa ok:
		checkDataSetFields(DATASET_FIELDS);
		
		// Optional; when absent detailsData stays null and hasDetailsData returns false.
		if (resultJSONObject.has(DETAILSDATA)) {
			try {
				// Present but not an array is rejected; an empty array is accepted.
				this.detailsData = resultJSONObject.getJSONArray(DETAILSDATA);
			} catch (Exception e) {
				//Element nie jest tablica JSON (bledny format odpowiedzi)
				throw new JSONException("Nieprawidłowy format odpowiedzi (element \""+DETAILSDATA+"\" nie jest tablicą!");
			}
		}
		
		// Optional here, and an empty array is accepted; ResponseRunEditAction adds the non-empty
		// rule.
		if (resultJSONObject.has(LOCKIDS)) {
			try {
				// Any conversion failure rejects the response with one generic message.
				this.lockIds = Utils.JSONArrayToIntArray(resultJSONObject.getJSONArray(LOCKIDS));
			} catch (Exception e) {
				//Element nie jest tablica JSON (bledny format odpowiedzi)
				throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy element "+LOCKIDS+")");
			}
		}
	}
	
	/**
	 * Pobiera tablice identyfikatorow pobranych rekordow.
	 * 
	 * @return tablica identyfikatorow pobranych rekordow lub <code>null</code> jesli odpowiedz nie zawierala tablicy lockIds.
	 */
	public int[] getLockIds() {
		// Null when the response had no lockIds key.
		return lockIds;
	}
}
