/*
 * Receives the outcome of an OkHttp call: an I/O failure, or a response.
 */
package http;

import java.io.IOException;
import okhttp3.Call;
import okhttp3.Response;

public abstract interface Callback {
	public abstract void onFailure(Call req, IOException err);
	public abstract void onResponse(Call req, Response res);
}
