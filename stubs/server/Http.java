/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. Web service helpers.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

/** Reading web service requests and writing their answers. */
public final class Http {

    private Http() {
    }

    /** The query parameters of the request, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The request's path split at its slashes, without empty parts. */
    public static String[] path(HttpExchange exchange) {
        return exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/+");
    }

    /** The request's body bytes. */
    public static byte[] bytes(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The request's body as UTF-8 text. */
    public static String body(HttpExchange exchange) throws IOException {
        return new String(bytes(exchange), StandardCharsets.UTF_8);
    }

    /**
     * Whether the request carries the web services' user (the data file's {@code <webUser>}) in Basic
     * authentication; if not, answers 401 with the Basic challenge, to which the app's client answers.
     */
    public static boolean authorized(HttpExchange exchange, Hospital hospital) throws IOException {
        Element user = hospital.section("webUser");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user.getAttribute("name") + ":" + user.getAttribute("password")).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            return true;
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"hospital\"");
        send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /** Answers with the value written as JSON. */
    public static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with the bytes given. */
    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
