/*
 * Adds nothing to ResponseBaseGetFile; it only passes the request on.
 */
package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetFile extends ResponseBaseGetFile
{
	public ResponseGetFile(Request request)
	{
		super(request);
	}
}
