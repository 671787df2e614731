/*
 * Adds nothing to ResponseGetListItems beyond passing the request on.
 */
package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetChooseItems extends ResponseGetListItems
{
	public ResponseGetChooseItems(Request request)
	{
		super(request);
	}
}
