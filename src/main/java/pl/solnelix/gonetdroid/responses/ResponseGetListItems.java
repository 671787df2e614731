/*
 * Adds nothing to ResponseDataSet beyond passing the request on.
 */
package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetListItems extends ResponseDataSet
{
	public ResponseGetListItems(Request request)
	{
		super(request);
	}
}
