/*
 * Request for the authorize method that sends the given authCode alongside whatever params
 * RequestWithSessionId adds, shows no toast and expects a ResponseAuthorize.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseAuthorize;

public class RequestAuthorize extends RequestWithSessionId
{

	private static final String METHOD = "authorize";
	private static final String MESSAGE = "Autoryzacja ...";
	
	private static final String AUTHCODE = "authCode";
	
	private String authCode;
	
	public RequestAuthorize(String authCode)
	{
		this.authCode = authCode;
	}
	
	@Override
	public String getMethodName()
	{
		return METHOD;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException
	{
		// Chains the code onto the parent's params object.
		return super.getParams()
				.put(AUTHCODE, this.authCode);
	}
	
	@Override
	public String getWaitMessage()
	{
		return MESSAGE;
	}
	
	@Override
	public Class getResponseClass()
	{
		return ResponseAuthorize.class;
	}
	
	@Override
	public String getToastMessage()
	{
		return null;
	}
	
	@Override
	public String toLogString()
	{
    // The code is swapped for a mask only while the parent builds the log text, then restored, so
    // the real code is still sent.
    String tmpAuthCode = this.authCode; this.authCode = "**********";
    String result = super.toLogString();
    this.authCode = tmpAuthCode;
    return result;
	}
	@Override
	public String getErrorMessage()
	{
		return "weryfikacji kodu";
	}
	
}
