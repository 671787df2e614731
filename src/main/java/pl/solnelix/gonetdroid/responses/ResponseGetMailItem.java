package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Handled exactly as ResponseRunItemAction; only the type differs.
 */
public class ResponseGetMailItem extends ResponseRunItemAction
{
	public ResponseGetMailItem(Request request)
	{
		super(request);
	}
}
