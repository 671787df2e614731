/*
 * Adds nothing to ResponseGetParams beyond passing the request on.
 */
package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetGlobalParams extends ResponseGetParams
{
	public ResponseGetGlobalParams(Request request)
	{
		super(request);
	}
}
