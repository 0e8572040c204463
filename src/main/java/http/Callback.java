package http;

import java.io.IOException;
import app.callbacks3.NetworkRequest;

/**
 * Both methods get the request, so one callback can serve several requests.
 */
public abstract interface Callback {
	public abstract void onFailure(NetworkRequest req, IOException err);
	public abstract void onResponse(NetworkRequest req, NetworkResponse res);
}
