/*
 * Contract for an HTTP exchange: expose its request, release or cancel it, and receive an I/O
 * failure.
 */
package app.http;

import okhttp3.Call;
import okhttp3.Request;

import java.io.IOException;

public interface Exchange
{
    void release();

    void cancel();

    void onFailure(final Call request, final IOException ex);

    Request getRequest();
}
