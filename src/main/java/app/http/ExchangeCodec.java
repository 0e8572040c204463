package app.http;

import app.velrarel.OnlineChartRequest;

import http.NetworkResponse;
import http.ResponseBuilder;

import java.io.IOException;

import stream.BodySink;
import stream.BodySource;
import stream.Connection;

/**
 * Only writeRequestHeaders and readResponseHeaders declare IOException; the other methods throw no
 * checked exceptions.
 */
public interface ExchangeCodec
{
    void flushRequest();

    void writeRequestHeaders(final OnlineChartRequest req) throws IOException;

    void finishRequest();

    void cancel();

    ResponseBuilder readResponseHeaders(boolean expectContinue) throws IOException;

    /**
     * The length is a long, so values beyond the int range fit.
     */
    long reportedContentLength(final NetworkResponse response);

    BodySource openResponseBody(final OnlineChartRequest req, final long len);

    BodySink createRequestBody(final NetworkResponse response);

    boolean isReusable();

//----------------------------------------------------------------------------------------------------------------------
    Connection getConnection();

    Exchange getExchange();
}
