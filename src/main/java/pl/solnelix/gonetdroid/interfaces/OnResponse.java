/*
 * Listener for Response success and error, plus a setter for a per-key processing flag.
 */
package pl.solnelix.gonetdroid.interfaces;

import pl.solnelix.gonetdroid.responses.Response;

public interface OnResponse {
	void onResponse(Response response);
	void onResponseError(Response response);
	void setProcessing(String key, boolean processing);
}
