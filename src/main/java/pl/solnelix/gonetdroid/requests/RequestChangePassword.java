/*
 * Request for the changePassword method that sends the old and new password Base64-encoded through
 * Utils.toBase64 and expects a ResponseBoolean.
 */
package pl.solnelix.gonetdroid.requests;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseBoolean;

public class RequestChangePassword extends RequestWithSessionId
{

	private static final String METHOD = "changePassword";
	private static final String MESSAGE = "Zmiana hasła ...";
	
	private static final String OLDPASSWORD = "oldPassword";
	private static final String NEWPASSWORD = "newPassword";
	
	private String oldPassword;
	private String newPassword;
	
	public RequestChangePassword(String oldPassword, String newPassword)
	{
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}
	
	@Override
	public String getMethodName()
	{
		return METHOD;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException
	{
		// Encoding happens at each params build, so the fields keep the plain text and every
		// toString or log call encodes afresh.
		return super.getParams()
				.put(OLDPASSWORD, Utils.toBase64(this.oldPassword))
				.put(NEWPASSWORD, Utils.toBase64(this.newPassword));
	}
	
	@Override
	public String getWaitMessage()
	{
		return MESSAGE;
	}
	
	@Override
	public String getToastMessage()
	{
		return null;
	}

  @Override
  public Class getResponseClass()
  {
    return ResponseBoolean.class;
  }
  
  @Override
  public String toLogString()
  {
    // Both passwords are masked while the parent builds the log text and restored afterwards. The
    // mask passes through toBase64 too, so the log holds the encoded mask in place of each
    // password.
    String tmpOldPassword = this.oldPassword;
    String tmpNewPassword = this.newPassword;
    this.oldPassword = "**********";
    this.newPassword = "**********";
    String result = super.toLogString();
    this.oldPassword = tmpOldPassword;
    this.newPassword = tmpNewPassword;
    return result;
  }

	@Override
	public String getErrorMessage()
	{
		return "zmiany hasła";
	}
	
}
