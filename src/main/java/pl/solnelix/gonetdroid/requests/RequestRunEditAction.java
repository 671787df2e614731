/*
 * Builds the "runEditAction" call for one record, with optional field values. The constructor
 * captures the table id from the action. getParams puts the action id, table id, record id and a
 * values object into the parent's parameters. A null values is replaced with an empty object, so
 * the key is always present. The other overrides supply the wait text, the error fragment, the
 * response class and the type and value field names.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.responses.ResponseRunEditAction;

public class RequestRunEditAction extends RequestDataSet {
	public static final String MESSAGE = "Uruchamianie edycji ...";
	public static final String METHOD = "runEditAction";
	public static final String ACTIONID = "actionId";
	public static final String TABLEID = "tableId";
	public static final String RECORDID = "recordId";
	private static final String VALUES = "values";

	private Action action;
	/**
	 * Captured from the action at construction and sent as is, even if action is later reassigned.
	 */
	private final int tableId;
	private final int recordId;
	/**
	 * Mutable because getParams replaces null with an empty object and keeps it.
	 */
	private JSONObject values;

	public RequestRunEditAction(final Action action, final int recordId, final JSONObject values) {
		super();
		this.action = action;
		// Requires a non-null action; a null here throws before any parameters are built.
		tableId = action.getTableId();
		this.recordId = recordId;
		this.values = values;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see pl.solnelix.gonetdroid.requests.Request#getMethodName()
	 */
	@Override
	public String getMethodName() {
		return METHOD;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see pl.solnelix.gonetdroid.requests.Request#getParams()
	 */
	@Override
	protected JSONObject getParams() throws JSONException {
		// JSONObject.put drops a key whose value is null, so an empty object is put here to keep
		// "values" in the payload as {}.
		if (values == null) {
			values = new JSONObject();
		}
		// When action is null, -1 is sent as actionId. Record 42 of table 3 under action 7 gives
		// actionId 7, tableId 3, recordId 42 and the values object.
		return (super.getParams()).put(ACTIONID, action == null ? -1 : action.getId())
				.put(TABLEID, tableId).put(RECORDID, recordId).put(VALUES, values);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see pl.solnelix.gonetdroid.requests.Request#getWaitMessage()
	 */
	public String getWaitMessage() {
		return MESSAGE;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see pl.solnelix.gonetdroid.requests.Request#getToastMessage()
	 */
	@Override
	public String getToastMessage() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see pl.solnelix.gonetdroid.requests.Request#getResponseClass()
	 */
	@Override
	public Class getResponseClass() {
		return ResponseRunEditAction.class;
	}

	/**
	 * @return the action
	 */
	public Action getAction() {
		return action;
	}

	/**
	 * @return the recordId
	 */
	public int getRecordId() {
		return recordId;
	}

	/**
	 * @return the type field name
	 */
	@Override
	public String getTypeField() {
		return "type";
	}

	/***
	 * @return the value field name
	 */
	@Override
	public String getValueField() {
		return "value";
	}

	@Override
	public String getErrorMessage() {
		return "uruchamiania akcji edycji";
	}
}
