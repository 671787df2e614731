package pl.solnelix.gonetdroid.responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MappingsWithData;
import pl.solnelix.gonetdroid.entities.Summaries;
import pl.solnelix.gonetdroid.entities.ViewDefinition;
import pl.solnelix.gonetdroid.requests.Request;

/**
 * Parses a list view: non-empty mappings with data, filters, summaries, the view definition and
 * summary identifiers.
 */
public class ResponseRunListAction extends ResponseJSONObject {

	/**
	 * Nazwy pola przed wartoscia rezultatu
	 */
	public final static String VIEW = "view";
	/**
	 * Private keys are consumed only inside loadResult and not read by callers.
	 */
	private final static String MAPPING = "mapping";
	public final static String MAPPING_DATA = "data";
	
	
	/**
	 * Pola zwracane przez mapping
	 */	
	public final static String MAPPING_LAYOUTID = "layoutId";
	public final static String MAPPING_MAPPINGID = "mappingId";
	public final static String MAPPING_CAPTION = "caption";
	
	/**
	 * Pola zwracane dla defFilter
	 */
	private final static String DEFFILTER = "defFilter";
	public final static String DEFFILTER_CONDITION = "condition";
	public final static String DEFFILTER_FIELDKEY = "fieldKey";
	public final static String DEFFILTER_ACTIVE = "active";
	public final static String DEFFILTER_SEARCH = "search";
	public final static String DEFFILTER_VALUES = "values";
	public final static String DEFFILTER_READONLY = "readOnly";
	public final static String VIEWID = "viewId";
	private final static String GROUP = "group";
	private final static String GROUPSUMMARYID = "groupSummaryId";
	private final static String SUMMARYID = "summaryId";
	public final static String SUMMARIES = "summary";
	//Pola dodatkowe:
	
	/**
	 * zbior danych
	 */
	private MappingsWithData mappingsWithData;
	
	/**
	 * Obiekt na filtry okresla mozliwosci filtrowania w danej liscie (widoku)
	 */
	private FilterValues defaultFilterValues;
	
	
	private int viewId;
	/**
	 * Both summary ids stay at -1 until a successful load overwrites them.
	 */
	private int groupSummaryId = -1;
	private int summaryId = -1;
	private String group = "";
	private Summaries summaries;
	private ViewDefinition viewDefinition;
	
	/**
	 * Odpowiedz dla zapytania ddRunListAction, ktora zwraca zawartosc zestawienia.
	 * Odpowiedz jest obiektem zawierajacym: mapowania z danymi (mapping), domyslne filtry (defFilter),
	 * identyfikator widoku (viewId), definicje widoku (view), sumowania (summary)
	 * oraz identyfikatory sumowan (summaryId, groupSummaryId).
	 * 
	 * @param request zadanie
	 */
	public ResponseRunListAction(Request request) {
		super(request);
	}
	
	@Override
	protected void loadResult(Object resultJSON) throws JSONException {
		super.loadResult((JSONObject)resultJSON);
		JSONObject resultObj = (JSONObject) resultJSON;
		JSONArray jsonArray;

		// All seven keys are required up front; group is not, and falls back to "" below.
		checkJSONFields(MAPPING, DEFFILTER, VIEWID, VIEW, SUMMARIES, SUMMARYID, GROUPSUMMARYID);
		
		try {
			// mapping must be a JSON array; any other type is rejected.
			jsonArray = resultObj.getJSONArray(MAPPING);
		} catch (Exception nie) {
			throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy typ elementu: mapping)");
		}	
		// An empty mapping array is rejected, unlike the summary array below.
		if (jsonArray.length() == 0)
			throw new JSONException("Nieprawidłowy format odpowiedzi (pusty element: mapping)");
		mappingsWithData = new MappingsWithData(jsonArray);
		
		// defFilter is already required above, so defaultFilterValues is set whenever loading
		// succeeds.
		if(resultObj.has(DEFFILTER)) {
			// getJSONArray throws JSONException here if defFilter is not an array.
			jsonArray = resultObj.getJSONArray(DEFFILTER);
			defaultFilterValues = new FilterValues(jsonArray);
		}
		
		try {
			jsonArray = resultObj.getJSONArray(SUMMARIES);
		} catch (Exception nie) {
			throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy typ elementu: summary)");
		}
		//even if this array is empty, it's still OK
		summaries = new Summaries(jsonArray);
		// optString yields "" when group is absent.
		group = resultObj.optString(GROUP);
		// getInt throws JSONException for a value that is not numeric, aborting the load.
		groupSummaryId = resultObj.getInt(GROUPSUMMARYID);
		summaryId = resultObj.getInt(SUMMARYID);
		viewId = resultObj.getInt(VIEWID);
		JSONObject jsonObject;
		
		try {
			// view must be a JSON object; it is wrapped in a DataSet for ViewDefinition.
			jsonObject = resultObj.getJSONObject(VIEW);
		} catch (Exception e) {
			throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy typ elementu: view)");
		}
		viewDefinition = new ViewDefinition(new DataSet(jsonObject));
	}
	
	/**
	 * Pobiera zbior danych
	 * @return zbior danych
	 */
	public MappingsWithData getMappingsWithData() {
		return mappingsWithData;
	}
	
	
	/**
	 * Pobiera domyslne wartosci filtrow zestawienia
	 * @return element filtrow
	 */
	public FilterValues getDefaultFilterValues() {
		return defaultFilterValues;
	}
	
	/**
	 * Pobiera identyfikator widoku
	 * @return identyfikator widoku
	 */
	public int getViewId() {
		return viewId;
	}
	
	/**
	 * Pobiera identyfikator sumowania dla grup
	 * @return identyfikator sumowania dla grup
	 */
	public int getGroupSummaryId() {
		return groupSummaryId;
	}
	
	/**
	 * Pobiera identyfikator sumowania
	 * @return identyfikator sumowania
	 */
	public int getSummaryId() {
		return summaryId;
	}

	/**
	 * Pobiera nazwe pola, ktore jest uzywane przy grupowaniu
	 * @return nazwa pola, ktore jest uzywane przy grupowaniu
	 */
	public String getGroup() {
		return group;
	}
	
	public Summaries getSummaries() {
		return summaries;
	}
	
	public void setSummaries(Summaries summaries) {
		this.summaries = summaries;
	}
	
	public ViewDefinition getViewDefinition() {
		return viewDefinition;
	}
	
	public void setViewDefinition(ViewDefinition view) {
		this.viewDefinition = view;
	}
}
