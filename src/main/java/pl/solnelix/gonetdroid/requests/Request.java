/*
 * Base for the app's JSON requests: each instance takes an id from a static counter, and
 * subclasses supply the method name, params, user texts and response class. The same method name
 * and params feed three outputs: a cache key without the id, a JSON object or UTF-8 bytes with the
 * id, and a Jackson stream written by writeToStream. Callbacks, flags, intent and task id are set
 * through chained setters that return this.
 */
package pl.solnelix.gonetdroid.requests;

import android.content.Intent;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.responses.Response;

public abstract class Request
{
	
	// JSON
	private static final String METHOD = "method";
	private static final String ID = "id";
	private static final String PARAMS = "params";
	
	// Source
	private Intent intent;
	
	// Callbacks
	private OnResponseCallback onResponseCallback;
	private OnResponseCallback onResponseThreadCallback;
	
	// Request id
	public int id = 0;

	// Cancellable
	public volatile boolean cancelled   = false;
	private boolean cancellable         = false;
	
	// Quiet
	private boolean quiet               = false;
	
	// Long connection
	private boolean longConnection      = false;
	
	// TaskId
	private int taskId = 0;
	
	// Responses
	private Class responseClass         = Response.class;
	
	// Counter for request ids
	private static volatile int _id = 0;
	public static volatile long lastRequest = 0;
	
	/**
	 * Ids come from the shared counter by post-increment, so the first request gets 0, the next 1,
	 * and so on.
	 */
	public Request()
	{
		id = _id++;
	}
		
	// Params
	protected JSONObject getParams() throws JSONException
	{
		// Returns a fresh object on each call, so subclasses can call super.getParams() and chain
		// put calls onto it.
		return new JSONObject();
	}
		
	public abstract String getMethodName();
	
	public abstract String getWaitMessage();
	
	public abstract String getToastMessage();
	
	public abstract Class getResponseClass();
	
	// Key for caching: method name and params, without the id
	public String toCacheString()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put(METHOD, getMethodName());
			json.put(PARAMS, getParams());
			return json.toString();
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	private JSONObject toJSONObject() throws JSONException
	{
		// Unlike toCacheString this adds the id, so two requests with equal method and params give
		// the same cache key but differ here in the id value.
		JSONObject json = new JSONObject();
		json.put(METHOD, getMethodName());
		json.put(PARAMS, getParams());
		json.put(ID, id);
		return json;
	}
	
	public byte[] getBytes() throws JSONException
	{ 
		try
		{
			return toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{ 
			return null; 
		}
	}	
	
	// Writes the request as JSON directly into the stream
	public void writeToStream(OutputStream outputStream) throws Exception
	{
		
		JsonGenerator jg = Utils.getJsonGenerator(outputStream);
		
		jg.writeStartObject();
		
		jg.writeStringField(METHOD, getMethodName());
		jg.writeNumberField(ID, id);
		
		// The params object is opened and closed here, and getParamsStream only writes fields
		// inside it. By default it writes none, so the streamed params stay empty unless a
		// subclass overrides it, whatever getParams returns.
		jg.writeFieldName(PARAMS);
		jg.writeStartObject();
		
		getParamsStream(jg);
		
		jg.writeEndObject();
		
		jg.writeEndObject();
		
		jg.close();
		
	}
	
	protected void getParamsStream(JsonGenerator jg) throws JsonGenerationException, IOException
	{
		// Subclasses write their params into the stream here
	}
	
	@Override
	public String toString()
	{
		try
		{
			return toJSONObject().toString();
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	// Text for logs; subclasses may mask secret params
	public String toLogString()
	{
		return this.toString();
	}
	
	public boolean isToast()
	{
		// True only when a toast text exists and is not empty; null or "" both give false.
		return (getToastMessage() != null && !getToastMessage().equals(""));
	}
	
	public Request setCancellable(boolean cancellable)
	{
		this.cancellable = cancellable;
		return this;
	}
	
	public boolean getCancellable()
	{
		return cancellable;
	}
	
	public Request asQuiet()
	{
		this.quiet = true;
		return this;
	}
	
	public boolean isQuiet()
	{
		return quiet;
	}
	
	public Request setResponseThreadCallback(OnResponseCallback callback)
	{
		this.onResponseThreadCallback = callback;
		return this;
	}
	
	public Request setOnResponseCallback(OnResponseCallback callback)
	{
		this.onResponseCallback = callback;
		return this;
	}

	/**
	 * Marks the response processed before handing it over, and with no callback set the response
	 * is left untouched. doResponseCallback follows the same rule for the other callback.
	 */
	public void doResponseThreadCallback(Response response)
	{
		if (onResponseThreadCallback != null)
		{
			response.setProcessed(true);
			onResponseThreadCallback.onResponse(response);
		}
	}
	
	public void doResponseCallback(Response response)
	{
		if (onResponseCallback != null)
		{
			response.setProcessed(true);
			onResponseCallback.onResponse(response);
		}
	}
	
	public abstract String getErrorMessage();
	
	public boolean isCacheable()
	{
		return false;
	}
	
	public int getTaskId()
	{
		return this.taskId;
	}
	
	public Request setTaskId(int taskId)
	{
		this.taskId = taskId;
		return this;
	}
	
	public Intent getIntent()
	{
		return this.intent;
	}
	
	public Request setIntent(Intent intent)
	{
		this.intent = intent;
		return this;
	}
	
	public boolean isLongConnection()
	{
		return this.longConnection;
	}
	
	public Request setLongConnection(boolean longConnection)
	{
		this.longConnection = longConnection;
		return this;
	}
	
	// Builds a cache key like method(login,licence,add); null when UI caching is off
	protected String getBaseKey(String methodName, boolean includeLogin, boolean includeLicence, String add)
	{
		// With UI caching off no key is built, so callers get null.
		if (!Utils.getApp().getCacheUI()) return null;

		String key = "";
		// After a switch from a service account the operator's data is kept apart from the account's.
		String login = Utils.getApp().getSession().getLogin() + (Utils.getApp().getSession().getSwitchUserId() > 0 ? ">" + Utils.getApp().getSession().getSwitchUserId() : "");
		if (includeLogin && includeLicence)
			key += login + "," + Utils.getApp().getSession().getLicence();
		else if (includeLogin)
			key += login;
		else if (includeLicence)
			key += Utils.getApp().getSession().getLicence();
		
		// Example: method list with both flags, licence L1 and add x gives list(user>5,L1,x); no
		// flags and an empty add give list(); no flags with add x give list(,x).
		return methodName + "(" + key + (Utils.isEmpty(add) ? ")" : "," + add + ")");      
	}
	
	public boolean isStreamingReady()
	{
		return false;
	}
		
}
