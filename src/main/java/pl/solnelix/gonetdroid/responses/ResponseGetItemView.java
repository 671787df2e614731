/*
 * Adds nothing to ResponseRunItemAction beyond passing the request on.
 */
package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetItemView extends ResponseRunItemAction
{
	public ResponseGetItemView(Request request)
	{
		super(request);
	}
}
