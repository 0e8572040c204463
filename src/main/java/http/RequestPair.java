package http;

/**
 * Holds the two references as given; neither can be reassigned later.
 */
public final class RequestPair
{
	public final BaseItemHolder request;
	public final FileBody payload;

	public RequestPair(BaseItemHolder request, FileBody payload)
	{
		this.request = request;
		this.payload = payload;
	}
}
