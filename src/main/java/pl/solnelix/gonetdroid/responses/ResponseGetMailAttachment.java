package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

/**
 * Mail attachment download; all handling sits in ResponseBaseGetFile.
 */
public class ResponseGetMailAttachment extends ResponseBaseGetFile
{
	public ResponseGetMailAttachment(Request request)
	{
		super(request);
	}
}
