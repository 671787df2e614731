/*
 * Parses a JSON object that must hold text and html entries. getTextFooter decodes the text entry
 * from Base64 as UTF-8.
 */
package pl.solnelix.gonetdroid.responses;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetFooter extends ResponseJSONObject
{
	public static final String TEXT = "text";
	public static final String HTML = "html";
	
	public ResponseGetFooter(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		super.loadResult((JSONObject)value);
		checkJSONFields(TEXT, HTML);
	}
	
	public String getTextFooter()
	{
		String s = "";
		
		try
		{
			s = new String(Base64.decode(getValue().getString(TEXT), Base64.DEFAULT), "UTF-8");
		}
		catch (Exception e)
		{
		}
		
		return s;
	}
}
