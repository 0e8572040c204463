package http;

import okhttp3.Response;

/**
 * Turns a raw OkHttp response into the one its caller reads.
 */
public interface ResponseConverter {
	public Response convert(Response origin);
}
