/*
 * Builds the "testConnection" call, which sends the device id, the version and the database id. It
 * extends plain Request, so it does not use the session-based parent the other requests here have.
 * The wait text has the location name formatted into it. toLogString hides the device and database
 * ids while the parent builds the log text.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseTestConnection;

public class RequestTestConnection extends Request {
	private static final String METHOD = "testConnection";
	private static final String DEVICEID = "deviceId";
	private static final String VERSION = "version";
	private static final String DBID = "dbId";
	private static final String MESSAGE = "Łączenie z lokalizacją \"%s\" ...";

	/**
	 * Not final because toLogString swaps in a mask and then restores it.
	 */
	private String deviceId;
	private final String version;
	private String dbId;
	private final String name;

	public RequestTestConnection(final String deviceId, final String version,
			final String dbId, final String name) {
		super();
		this.deviceId = deviceId;
		this.version = version;
		this.dbId = dbId;
		this.name = name;
	}

	@Override
	public String getMethodName() {
		return METHOD;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		return super.getParams().put(DEVICEID, deviceId)
				.put(VERSION, version).put(DBID, dbId);
	}

	@Override
	public String getWaitMessage() {
		// name fills the %s placeholder, so name "Main" puts Main between the quotes.
		return String.format(MESSAGE, name);
	}

	@Override
	public Class getResponseClass() {
		return ResponseTestConnection.class;
	}

	@Override
	public String getToastMessage() {
		return null;
	}

	@Override
	public String toLogString() {
		// The real values are saved so they can be put back after masking.
		String tmpDeviceId = deviceId;
		String tmpDbId = dbId;
		deviceId = "**********";
		dbId = "**********";
		// The parent builds its log text while both fields hold asterisks, so that text shows the
		// mask rather than the ids.
		String result = super.toLogString();
		// Restored so that later getParams calls send the real ids.
		deviceId = tmpDeviceId;
		dbId = tmpDbId;
		return result;
	}

	@Override
	public String getErrorMessage() {
		return "testowania połączenia";
	}

}
