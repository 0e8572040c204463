package socket.pool;

import app.collections.ViewUtils;
import chart2.ArrayUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describes one configured endpoint. Port -1 means no port, for example for websocket URLs.
 */
public final class ConnectionDesc {
    // Attributes
    public String host = "";
    public int    port = -1;
    // 1 unknown, 2 socket exclusive, 3 socket, 4 API, 5 websocket
    public int    type = 1;

    // Constants
    public static final int UNSET = 0x0;

    /**
     * @return The address text for this descriptor
     */
    public final String getAddress() {
        // Fields

        String out;

        // Initialization

        out = "Unknown";

        // Results 0-2 give "host:port", for example "box:5000". Results 3-4 give the bare host,
        // and anything else gives "Unknown".
        switch(ArrayUtils.decrementChecked(this.type)) {
            case 0:
            case 1:
            case 2:
                out = String.format("%s:%d", this.host, this.port);
                break;

            case 3:
            case 4:
                out = this.host;
                break;
        }

        return out;
    }

    /**
     * Parse the string to create a list with the valid connection configs
     *
     * @param str the String representation to parse
     * @return the connection list created
     */
    public static ArrayList parseList(String str) {
        // Fields

        ArrayList list;
        JSONArray array;

        // Initialization

        list = new ArrayList<>();

        // Null or empty input gives an empty list, never null.
        if (str == null || str.isEmpty()) {
            return list;
        }

        // Attempt to parse the JSON array

        try {
            // Invalid JSON is caught below and leaves the list empty. A non-object element ends
            // parsing, keeping the entries read before it.
            array = new JSONArray(str);

            // Parse each entry

            for (int i = 0; i < array.length(); i++) {
                // Fields

                JSONObject obj;
                ConnectionDesc desc;
                int type;
                String host;
                int port;

                // Initialization

                desc = null;
                obj  = array.getJSONObject(i);

                // A bad entry, for example a missing key or a non-integer port, is skipped and
                // later entries are still read.
                try {
                    host = obj.getString("host");
                    port = obj.getInt("port");
                    type = ViewUtils.toConnectionType(obj.getInt("type"));

                    // For type 1 the host is parsed as a URL and the port is ignored. A null
                    // result drops the entry.
                    if (type == 1) {
                        desc = ConnectionDesc.parseUrl(host);
                    }
                    else {
                        desc = new ConnectionDesc(host, port, type);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                if (desc != null) {
                    list.add(desc);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * @return A copy of this descriptor
     */
    @Override
    public final Object clone() {
        // Builds a new instance directly instead of calling super.clone().
        return new ConnectionDesc(this.host, this.port, this.type);
    }

    /**
     * @param obj The connection descriptor
     * @return A String representation of the descriptor
     */
    public static String describe(final ConnectionDesc obj) {
        // obj must not be null.
        if (ViewUtils.fromConnectionType(obj.type) == 3) {
            return obj.host;
        }
        else {
            return obj.host + ":" + obj.port + " T:" + ViewUtils.fromConnectionType(obj.type);
        }
    }

    /**
     * @param list The connection descriptors
     * @return A JSON array representation of the list
     */
    public static String toJsonArray (ArrayList list) {
        // Fields

        JSONObject obj;
        JSONArray array;

        // Null check

        if (list == null || list.isEmpty()) {
            // Returns "" rather than "[]" for null or empty input; parseList turns "" back into an
            // empty list.
            return "";
        }

        // Initialization

        array = new JSONArray();

        // Convert all the connections to JSON

        for(final Object item : list) {
            ConnectionDesc desc = (ConnectionDesc) item;

            obj = new JSONObject();

            try {
                obj.put("host", desc.host);
                obj.put("port", desc.port);
                // parseList reads this back through toConnectionType, so a saved type round-trips
                // only if the two conversions match.
                obj.put("type", ViewUtils.fromConnectionType(desc.type));
            }
            catch(Exception e) {
                // An entry that fails to serialize is left out of the array.
                obj = null;

                e.printStackTrace();
            }

            if (obj != null) {
                array.put(obj);
            }
        }

        return  array.toString();
    }

    /**
     * Test the URL.
     *
     * @param url The config url passed
     * @return The ConnectionDesc object parsed from the URL, or NULL if not valid
     */
    public static ConnectionDesc parseUrl (String url) {
        // Fields

        int             index;
        boolean         test;
        boolean         tcpParsed;
        String          host;
        int             port;
        Matcher         filterMatcher;

        // Initialization

        index       = 0;
        test        = false;
        tcpParsed   = false;
        host        = "";
        port        = -1;

        // Fix empty input

        if(url == null || url.isEmpty()) {
            return null;
        }

        // Init pattern

        try {
            filterMatcher = Pattern.compile("([\\d\\w-.]+)[^:+]*", Pattern.CASE_INSENSITIVE).matcher(url);

            // Parse

            while(filterMatcher.find() && !test) {
                String data= filterMatcher.group();

                // Only the first token is checked for a scheme.
                if(index == 0) {
                    if (data.equalsIgnoreCase("tcp")) {
                        tcpParsed = true;
                    }
                    else if (data.equalsIgnoreCase("wss") || data.equalsIgnoreCase("ws") ||
                             data.equalsIgnoreCase("http") || data.equalsIgnoreCase("https")) {
                        test = true;
                    }
                }

                if(tcpParsed) {
                    switch (index) {
                        case 1:
                            host = data;
                            break;
                        case 2:
                            // The whole match is parsed, so trailing text such as "5000/x" throws
                            // and the method returns null.
                            port = Integer.parseInt(data);
                            test = true;
                            break;
                    }
                }
                else if (!test) {
                    // Plain "host:port" is handled like the tcp form
                    switch (index) {
                        case 0:
                            host = data;
                            break;
                        case 1:
                            port = Integer.parseInt(data);
                            test = true;
                            tcpParsed = true;
                            break;
                    }
                }

                index++;
            }

            // Check for generic URL

            if(!tcpParsed) {
                // No tcp or host:port form was found. An http(s) or ws(s) URL becomes type 5 with
                // the full text as host, and anything else becomes type 1.
                return Pattern.compile("^(?:https?|wss?):\\/?\\/?[a-z0-9A-Z]+(?:[-.a-z0-9A-Z]+)*(?::[0-9]{1,5})?(?:\\/[^\\/\\r\\n]+)*(?:[?#]\\S*)?$", Pattern.CASE_INSENSITIVE).matcher(url).find() ?
                    new ConnectionDesc(
                        url,
                        -1,
                        5
                    ) :
                    new ConnectionDesc(
                        url,
                        -1,
                        1
                    );
            }
            else if(port > 0) {
                return new ConnectionDesc(host, port, 2);
            }
        }
        catch(Exception e) {
            // A port that is not a number ends up here.
            return null;
        }

        return null;
    }

    /**
     * Constructor
     */
    public ConnectionDesc () {}

    /**
     * Constructor
     *
     * @param host The host
     * @param port The port
     * @param type The type
     */
    public ConnectionDesc (String host, int port, int type) {
        // Set attributes

        this.host = host;
        this.port = port;
        this.type = type;
    }

    /**
     * Two-Step Parser.
     * First, checks if the data is an url. Secondly, falls back to host and port.
     *
     * @param port The port.
     * @param host The host
     * @param data The config string passed
     * @return the parsed descriptor, or the host/port descriptor if parsing gave no known type
     */
    public static ConnectionDesc createWithFallback(int port, String host, String data) {
        // Fields

        ConnectionDesc desc;

        // Test for URL. If this is the format, parse accordingly and skip the rest

        desc = ConnectionDesc.parseUrl(data);

        // Null check

        if (desc == null || desc.type == 1) {
            // We have to create a connection anyway, and we have to make a decision for that

            desc = new ConnectionDesc(
                host,
                port,
                2
            );
        }

        // Only a null or type-1 result is replaced. A URL result such as type 5 is kept, and the
        // given host and port are ignored.
        return desc;
    }
}
