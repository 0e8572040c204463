package http;

import httpchain.HttpResponse;

/**
 * Turns a raw HttpResponse into this package's NetworkResponse.
 */
public interface ResponseConverter {
	public NetworkResponse convert(HttpResponse origin);
}
