/*
 * Builds the cacheable "runListAction" call that opens an action's list. Only the action id and
 * its table id go into the parameters. menuId and filterValues are held for the caller and are not
 * sent. The cache key combines the table id and the action id, so different list actions on one
 * table are cached separately.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseRunListAction;

public class RequestRunListAction extends RequestWithSessionId implements DBCacheableRequest {
	public final static String MESSAGE = "Uruchamianie listy ...";
	public final static String METHOD = "runListAction";
	public final static String ACTIONID = "actionId";
	public final static String TABLEID = "tableId";

	private final Action action;

	/**
	 * Not part of the request payload; kept for the caller.
	 */
	private final int menuId;

	/**
	 * Kept for the caller only; getParams does not send filters.
	 */
	private final FilterValues filterValues;

	public RequestRunListAction(final Action action, final int menuId,
			final FilterValues filterValues) {
		super();
		this.action = action;
		this.menuId = menuId;
		this.filterValues = filterValues;
	}

	@Override
	public String getMethodName() {
		return METHOD;
	}

	public int getTableId() {
		// Returns -1 when there is no action, so the cache key can still be formed.
		return action != null ? action.getTableId() : -1;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		// Unlike getTableId, this dereferences action directly, so building parameters needs a
		// non-null action.
		return (super.getParams()).put(ACTIONID, action.getId()).put(TABLEID,
				action.getTableId());
	}

	@Override
	public String getWaitMessage() {
		return MESSAGE;
	}

	@Override
	public String getToastMessage() {
		return null;
	}

	@Override
	public Class getResponseClass() {
		return ResponseRunListAction.class;
	}

	public Action getAction() {
		return action;
	}

	@Override
	public boolean isCacheable() {
		// Reads the app-wide cache setting each time it is asked.
		return Utils.getApp().getCacheResponse();
	}

	@Override
	public String getErrorMessage() {
		return "uruchamiania akcji listy";
	}

	@Override
	public String getKey() {
		// For table 5 and action 17 the suffix is "5,17"; getAction().getId() needs a non-null
		// action even though getTableId tolerates null.
		return getBaseKey(METHOD, true, true, getTableId() + ","
				+ getAction().getId());
	}

	public int getMenuId() {
		return menuId;
	}

	public FilterValues getFilterValues() {
		return filterValues;
	}
}
