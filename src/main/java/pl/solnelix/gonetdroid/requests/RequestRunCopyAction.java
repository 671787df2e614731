/*
 * Builds the "runCopyAction" call that copies one record of an action's table. The table id is
 * taken from the action once, at construction. getParams adds the action id, table id and record
 * id to the parent's parameters. The other overrides give the wait text, the error fragment, the
 * response class and the type and value field names.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.responses.ResponseRunCopyAction;

public class RequestRunCopyAction extends RequestDataSet {
	public static final String MESSAGE = "Kopiowanie ...";
	public static final String METHOD = "runCopyAction";
	public static final String ACTIONID = "actionId";
	public static final String TABLEID = "tableId";
	public static final String RECORDID = "recordId";

	private Action action;
	/**
	 * Copied from the action in the constructor, so a later change to the action's table id is not
	 * sent.
	 */
	private final int tableId;
	private final int recordId;

	public RequestRunCopyAction(final Action action, final int recordId) {
		super();
		this.action = action;
		// Dereferences action, so the constructor needs a non-null Action.
		tableId = action.getTableId();
		this.recordId = recordId;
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
		// When action is null the request sends -1 as actionId; tableId always comes from the
		// field captured at construction. For example, action 7 on table 3 with record 42 sends
		// actionId 7, tableId 3 and recordId 42.
		return (super.getParams()).put(ACTIONID, action == null ? -1 : action.getId())
				.put(TABLEID, tableId).put(RECORDID, recordId);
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
		// Null means no toast for this request.
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see pl.solnelix.gonetdroid.requests.Request#getResponseClass()
	 */
	@Override
	public Class getResponseClass() {
		return ResponseRunCopyAction.class;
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
		return "uruchamiania akcji kopiuj";
	}

}
