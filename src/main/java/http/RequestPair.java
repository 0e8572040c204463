/*
 * Pairs request headers with the file body sent under them; neither reference changes after
 * construction.
 */
package http;

import okhttp3.Headers;

public final class RequestPair
{
	public final Headers request;
	public final FileBody payload;

	public RequestPair(Headers request, FileBody payload)
	{
		this.request = request;
		this.payload = payload;
	}
}
