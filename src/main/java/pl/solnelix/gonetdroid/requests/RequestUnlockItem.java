/*
 * Builds the "unlockItem" call, which releases locks given by their ids. The int array is
 * converted to a JSON array and added to the parent's session parameters. The response is parsed
 * as ResponseBoolean, and no wait or toast text is given.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseBoolean;

public class RequestUnlockItem extends RequestWithSessionId {
	private static final String METHOD = "unlockItem";
	private static final String LOCKIDS = "lockIds";

	private final int[] lockIds;

	public RequestUnlockItem(final int[] lockIds) {
		super();
		// The array is kept by reference, so changes made to it before sending are included.
		this.lockIds = lockIds;
	}

	@Override
	public String getMethodName() {
		return METHOD;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		// Utils.intArrayToJSONArray turns the ids into the JSON array sent as lockIds.
		return super.getParams().put(RequestUnlockItem.LOCKIDS,
				Utils.intArrayToJSONArray(lockIds));
	}

	@Override
	public String getWaitMessage() {
		// Null means no wait text for this call.
		return null;
	}

	@Override
	public Class getResponseClass() {
		return ResponseBoolean.class;
	}

	@Override
	public String getToastMessage() {
		return null;
	}
	
	@Override
	public String getErrorMessage() {
		return "zdejmowania blokady";
	}
}
