package records;

/**
 * The webcam of a bed: its addresses and log-in, the proxy protocol (-1 for none), the alarm
 * level needed to open it (0 for none), and the stream's protocol, host, port, path, type and
 * format.
 */
public final class CameraConfig {
    public String bedId = "";
    public String bedName = "";
    public String homeUrl = "";
    public String detailUrl = "";
    public String mobileUrl = "";
    public String user = "";
    public String password = "";
    public int proxyProtocol = -1;
    public int priority = 0;
    public String protocol = "";
    public String host = "";
    public int port = 0;
    public String path = "";
    public String streamType = "";
    public String format = "";
}
