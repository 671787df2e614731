/*
 * Adds nothing to ResponseBaseGetFile; it only passes the request to the inherited constructor.
 */
package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetApk extends ResponseBaseGetFile
{
	public ResponseGetApk(Request request)
	{
		super(request);
	}
}
