/*
 * Single-method listener that receives a Response and has no separate error method.
 */
package pl.solnelix.gonetdroid.interfaces;

import pl.solnelix.gonetdroid.responses.Response;

public interface OnResponseCallback {
	void onResponse(Response response);
}
