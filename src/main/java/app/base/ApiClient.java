/*
 * Base for API clients that keeps basic-auth credentials, timeouts in seconds and extra request
 * headers, and builds an HttpClient for a gate address. Credentials given to the constructor are
 * applied by initHttpClient. setUserCredential applies new credentials at once only when a client
 * already exists; otherwise they wait for the next initHttpClient call.
 */
package app.base;

import app.archive.Logger2;
import app.collections.ViewUtils;

import com.dorsaza.commonlib.network.http.HttpClient;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public  abstract class ApiClient {


    public String tag = ApiClient.class.getSimpleName();
    public HttpClient client = null;

    public String userName = null;
    public String password = null;
    /**
     * Timeouts are in seconds and are read only by initHttpClient, so a change takes effect on its
     * next call.
     */
    public int connectTimeout = 30;
    public int readTimeout = 30;
    public int writeTimeout = 120;

    public final HashMap<String, String> headers = new HashMap<>();


    /**
     * Empty keys and null values are ignored, and a repeated key replaces the old value. A null
     * key throws NullPointerException at isEmpty.
     */
    public final void addHeader(final String key, final String value) {
        if (key.isEmpty() != true) {
            boolean hasValue = value != null;
            if (hasValue) {
                headers.put(key, value);
            }
        }
    }

    public ApiClient(final String username, final String password) {
        this.userName = username;
        this.password = password;
    }

    public final void initHttpClient( final String gate) {

        Logger2.verbose(tag, "initHttpClient");

        this.client = new HttpClient(gate);

        // Replaces the static HttpClient.httpClient, so these timeouts apply to every client built
        // on it, not only this one.
        OkHttpClient.Builder builder = HttpClient.httpClient.newBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(connectTimeout, unit);
        builder.readTimeout(readTimeout, unit);
        builder.writeTimeout(writeTimeout, unit);
        HttpClient.httpClient = builder.build();

        // Basic auth is set only when user name and password are both non-null and non-empty; e.g.
        // a user name with an empty password leaves the new client without basic auth.
        boolean hasUser = userName != null;

        if (hasUser==true) {
            boolean hasPassword = password != null;
            if (hasPassword==true) {
                boolean userNotEmpty = userName.isEmpty() != true;

                if (userNotEmpty==true) {
                    boolean passwordNotEmpty = password.isEmpty() != true;
                    if (passwordNotEmpty==true) {
                        client.setBasicAuth(userName, password);
                    }
                }
            }
        }
    }


    /**
     * Unlike initHttpClient, the values reach the client without any null or empty check.
     */
    public final void setUserCredential( final String userId, final String passWord) {
        ViewUtils.logMessage("setUserCredential: user: ", userId, tag);

        this.userName = userId;
        this.password = passWord;
        boolean hasClient = client != null;

        if (hasClient==true) {
            client.setBasicAuth(userName, password);
        }
    }
}
