/*
 * Builds a response that carries an error supplied by the caller, from an ErrorGoNet or from a
 * code with optional details.
 */
package pl.solnelix.gonetdroid.responses;

import org.json.JSONException;

import pl.solnelix.gonetdroid.entities.ErrorGoNet;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseError extends Response
{
	public ResponseError(ErrorGoNet error, Request request)
	{
		super(request);
		
		this.error = error;
	}

	public ResponseError(int code, Request request)
	{
		this(new ErrorGoNet(code), request);
	}

	public ResponseError(int code, String details, Request request)
	{
		this(new ErrorGoNet(code, details), request);
	}

	/**
	 * Empty on purpose here: an error response has no payload to parse.
	 */
	@Override
	protected void loadResult(Object value) throws JSONException
	{
	}
}
