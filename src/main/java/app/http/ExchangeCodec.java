/*
 * Declares the operations for sending an OnlineChartRequest over a connection and reading the
 * reply. Writing headers, opening a body sink, flushing and finishing cover the request side.
 * Reading response headers, getting the reported length and opening the body source cover the
 * response side. Implementations also report whether the connection can be reused, and which
 * connection and exchange they belong to.
 */
package app.http;

import app.velrarel.OnlineChartRequest;

import okhttp3.Connection;
import okhttp3.Response;

import java.io.IOException;

import okio.Sink;
import okio.Source;

public interface ExchangeCodec
{
    void flushRequest();

    void writeRequestHeaders(final OnlineChartRequest req) throws IOException;

    void finishRequest();

    void cancel();

    Response.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    long reportedContentLength(final Response response);

    Source openResponseBody(final Response response);

    Sink createRequestBody(final OnlineChartRequest req, final long len);

    boolean isReusable();

//----------------------------------------------------------------------------------------------------------------------
    Connection getConnection();

    Exchange getExchange();
}
