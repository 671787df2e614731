/*
 * Checks a connection-test reply for its three required keys. When the reply also carries a
 * positive serverTime and the app object exists, it passes that time to Totp.setServerTime. The
 * values of the required keys are not kept by this class.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Totp;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseTestConnection extends ResponseJSONObject {
	public static final String CORRECT = "correct";
	public static final String FLUSHCACHE = "flushCache";
	public static final String VERSION = "version";
	public static final String SERVERVERSION = "serverVersion";
	
	public ResponseTestConnection(Request request) {
		super(request);
	}

	@Override
	protected void loadResult(Object data) throws JSONException {
		super.loadResult((JSONObject)data);

		checkJSONFields(CORRECT, FLUSHCACHE, VERSION);

		long serverTime = getValue().optLong("serverTime",0);

		if (serverTime > 0 && Utils.getApp() != null)
			Totp.setServerTime(Utils.getApp(), serverTime);
	}
}
