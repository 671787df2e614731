/*
 * Builds the "runAddAction" call for an Action, with a JSON object of field values. getParams
 * extends the parent's parameter object with the action id, the action's table id and the values.
 * The remaining overrides supply the wait text, the error fragment, the response class
 * ResponseRunAddAction and the names of the type and value fields.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.responses.ResponseRunAddAction;

public class RequestRunAddAction extends RequestDataSet {
	private static final String MESSAGE = "Uruchamianie akcji ...";
	private final static String METHOD = "runAddAction";
	private final static String ACTIONID = "actionId";
	private final static String TABLEID = "tableId";
	private final static String VALUES = "values";

	private final Action action;
	/**
	 * Not final because getParams replaces a null here with an empty object and keeps it for later
	 * calls.
	 */
	private JSONObject values;

	public RequestRunAddAction(final Action action, final JSONObject values) {
		super();
		this.action = action;
		this.values = values;
	}

	@Override
	public String getMethodName() {
		return METHOD;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		// JSONObject.put with a null value removes the key, so without this the "values" key would
		// be left out rather than sent as {}.
		if (values == null) {
			values = new JSONObject();
		}
		return (super.getParams()).put(ACTIONID, action.getId()).put(TABLEID,
				action.getTableId())
				.put(VALUES, values);
	}

	public String getWaitMessage() {
		return MESSAGE;
	}

	@Override
	public String getToastMessage() {
		// Null means no toast for this request.
		return null;
	}

	@Override
	public Class getResponseClass() {
		return ResponseRunAddAction.class;
	}

	public Action getAction() {
		return action;
	}

	@Override
	public String getTypeField() {
		return "type";
	}

	@Override
	public String getValueField() {
		return "value";
	}

	@Override
	public String getErrorMessage() {
		return "uruchamiania akcji dodawania";
	}
}
