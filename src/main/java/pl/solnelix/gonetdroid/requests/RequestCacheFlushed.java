/*
 * Request for the cacheFlushed method that carries only a deviceId and expects a ResponseBoolean.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseBoolean;

/**
 * Extends Request directly rather than RequestWithSessionId, so its params start empty and hold
 * only deviceId, e.g. params {"deviceId":"abc"}.
 */
public class RequestCacheFlushed extends Request
{
	
	private static final String METHOD = "cacheFlushed";
	private static final String MESSAGE = "Potwierdzanie opróżnienia cache'u ...";
	
	private static final String ERRORMESSAGE = "potwierdzania opróżnienia cache'u";

	private static final String DEVICEID = "deviceId";
	
	private final String deviceId;
	
	public RequestCacheFlushed(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	@Override
	public String getMethodName()
	{
		return METHOD;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException
	{
		return super.getParams()
				.put(DEVICEID, this.deviceId);
	}
	
	@Override
	public String getWaitMessage()
	{
		return MESSAGE;
	}
	
	@Override
	public String getToastMessage()
	{
		// Null here makes isToast false, so no toast follows success.
		return null;
	}
	
	@Override
	public Class getResponseClass()
	{
		return ResponseBoolean.class;
	}

	@Override
	public String getErrorMessage()
	{
		return ERRORMESSAGE;
	}
	
}
