/*
 * Builds the cacheable "runChooseAction" call for one table. Only tableId is added to the parent's
 * session-based parameters. The same tableId also forms the cache key, so calls for the same table
 * share one cache entry. menuId is stored for the caller but is not sent.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.responses.ResponseRunChooseAction;

public class RequestRunChooseAction extends RequestWithSessionId implements DBCacheableRequest {
	public static final String MESSAGE = "Uruchamianie listy wyboru ...";

	public static final String METHOD = "runChooseAction";
	public final static String TABLEID = "tableId";

	private final int tableId;

	/**
	 * Kept only for the caller through getMenuId; getParams does not send it.
	 */
	private final int menuId;

	public RequestRunChooseAction(final int tableId, final int menuId) {
		super();
		this.tableId = tableId;
		this.menuId = menuId;
	}

	public int getTableId() {
		return tableId;
	}

	@Override
	public String getMethodName() {
		return METHOD;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		return (super.getParams()).put(TABLEID, tableId);
	}

	public String getWaitMessage() {
		return MESSAGE;
	}

	@Override
	public String getToastMessage() {
		return null;
	}

	@Override
	public Class getResponseClass() {
		return ResponseRunChooseAction.class;
	}

	@Override
	public boolean isCacheable() {
		// Read from the app settings on each call, so changing the setting affects requests
		// already built.
		return Utils.getApp().getCacheResponse();
	}

	@Override
	public String getErrorMessage() {
		return "uruchamiania akcji listy wyboru";
	}

	public int getMenuId() {
		return menuId;
	}

	@Override
	public String getKey() {
		// The table id is turned into text for the key, so tableId 12 gives the suffix "12"; the
		// two true flags go to getBaseKey as given.
		return getBaseKey(METHOD, true, true, (getTableId() + ""));
	}
}
