/*
 * Rewrites RTSP messages relayed between a client and a server. rewriteRequest maps fromUrl to
 * toUrl, rebuilds OPTIONS and DESCRIBE, renumbers SETUP and PLAY with its own cseq counter and
 * adds Basic or Digest Authorization once a challenge (and, for Digest, a Content-Base uri) has
 * switched that scheme on. rewriteResponse maps reply CSeq values to responseCseq, captures
 * Content-Base, patches SDP and Content-Length, and answers a 401 challenge by sending a retry of
 * lastMethod through listener and returning null. Both directions share the counters, auth flags,
 * uri, realm and nonce, so calls must follow the order in which messages flow.
 */
package app.rtsp;

import app.auth.DigestAuth;
import app.fennelia.ui.CallbackDispatcher;
import app.util.AuthEncoder;

public final class RtspSession {
    /**
     * Next CSeq written into rebuilt requests; incremented after each CSeq line it supplies.
     */
    public int cseq;
    /**
     * Number substituted into replies and used by 401 retries; incremented after each such use.
     */
    public int responseCseq;

    /**
     * The client-facing URL; requests map it to toUrl and the default reply path maps toUrl back
     * to it.
     */
    public String fromUrl;
    public String toUrl;
    public String username;
    public String password;
    /**
     * realm and nonce are parsed from the latest 401 challenge and reused in every Digest header
     * that follows.
     */
    public String realm;
    public String nonce;
    /**
     * Taken from a reply's Content-Base; Digest headers are added to requests only while it is
     * non-empty and digestAuth is set.
     */
    public String uri;
    /**
     * Set once a PLAY request is rewritten; after that a Digest challenge is retried instead of
     * reported as a failure.
     */
    public boolean playing;
    /**
     * Set when a Basic retry is sent; a later Basic challenge is then reported through
     * onProxyAuthFailed.
     */
    public boolean basicAuth;
    /**
     * Set when a Digest retry is sent; a later Digest challenge before PLAY is then reported as a
     * failure.
     */
    public boolean digestAuth;

    /**
     * Receives retries and failure reports; when null, 401 replies still return null but nothing
     * is sent.
     */
    public CallbackDispatcher listener;

    /**
     * Method of the last renumbered request; set only for SETUP, PLAY, OPTIONS and DESCRIBE, and
     * repeated by 401 retries.
     */
    public String lastMethod;

    // Rebuilds the message line by line, recomputing Content-Length from the body after the blank line.
    public static String fixContentLength(String str) {
        // The -1 limit keeps empty strings, so the blank line survives and is re-emitted; e.g.
        // "a\r\n\r\nb" rebuilds as "a\r\n\r\nb\r\n".
        String[] array = str.split("\r\n", -1);
        // Holds only the headers when nothing follows the first blank line; the body then counts as 0.
        String[] array2 = str.split("\r\n\r\n");
        // Length of the text after the first blank line, up to any second one, plus 2 for the CRLF
        // appended after the last line; e.g. body "v=0" gives 5, no body gives 2.
        int concatenated = (array2.length > 1 ? array2[1].length() : 0) + 2;
        String aggregator = "";

        for (String s : array) {
            // A matching line is replaced whole; a message without that header gets none added.
            if (!s.contains("Content-Length: ")) {
                aggregator = aggregator + s + "\r\n";
            } else {
                aggregator = aggregator + "Content-Length: " + concatenated + "\r\n";
            }
        }

        return aggregator;
    }

    // Inserts a header line just before the blank line that ends the headers.
    private static String insertHeader(String message, String headerLine) {
        // end + 2 keeps the last header's CRLF, so "A\r\n\r\n" with "H\r\n" becomes
        // "A\r\nH\r\n\r\n".
        int end = message.indexOf("\r\n\r\n");
        // Without a blank line the header line is simply appended.
        if (end < 0) {
            return message + headerLine;
        }
        return message.substring(0, end + 2) + headerLine + message.substring(end + 2);
    }

    // Returns the header lines after the request line, except CSeq, followed by the blank line.
    private static String remainingHeaders(String[] lines) {
        StringBuilder sb = new StringBuilder();
        // Index 0 is skipped because callers write the request line themselves, and the loop stops
        // at the first empty line, so nothing after the headers is copied.
        for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
            // Case-insensitive test of the first five characters, so "cseq: 4" is dropped too and
            // the caller's new CSeq is the only one.
            if (!lines[i].regionMatches(true, 0, "CSeq:", 0, 5)) {
                sb.append(lines[i]).append("\r\n");
            }
        }
        return sb.append("\r\n").toString();
    }

    /**
     * DESCRIBE and OPTIONS are checked first on the original text; otherwise Digest applies when
     * uri is non-empty and digestAuth is set, else Basic when basicAuth is set, else no auth, and
     * in each case SETUP and PLAY get a fresh CSeq.
     */
    public final String rewriteRequest(String str) {
        // Plain text replace of every fromUrl occurrence; the DESCRIBE and OPTIONS branches
        // discard this result.
        String rewUrl = str.replace(fromUrl, toUrl);
        if (!str.contains("DESCRIBE ")) {
            if (!str.contains("OPTIONS ")) {
                if (this.uri != null && !(this.uri.isEmpty()) && this.digestAuth) {
                    if (rewUrl.contains("SETUP ")) {
                        // The -1 limit keeps the empty line that remainingHeaders uses to find the
                        // end of the headers.
                        String[] splitText = rewUrl.split("\r\n", -1);
                        // The request line is kept and followed by the new CSeq, e.g. cseq 4
                        // writes "CSeq: 4" and leaves cseq at 5.
                        String header = splitText[0] + "\r\n" + "CSeq: " + this.cseq + "\r\n";
                        this.cseq++;
                        // Digest over method SETUP, the Content-Base uri and the realm and nonce
                        // from the last challenge.
                        String digest = DigestAuth.computeDigest(this.username, this.password, "SETUP", this.realm, this.uri, this.nonce);
                        rewUrl = header
                                + "Authorization: Digest username=\"" + this.username
                                + "\", realm=\"" + this.realm
                                + "\", nonce=\"" + this.nonce
                                + "\", uri=\"" + this.uri
                                + "\", response=\"" + digest + "\"\r\n"
                                + remainingHeaders(splitText);
                        // Recorded so that a 401 reply to this request is retried with the same
                        // method.
                        this.lastMethod = "SETUP";
                    } else if (rewUrl.contains("PLAY ")) {
                        // From here on a Digest challenge leads to a retry rather than
                        // onProxyAuthFailed.
                        this.playing = true;
                        String[] splitText = rewUrl.split("\r\n", -1);
                        String header = splitText[0] + "\r\n" + "CSeq: " + this.cseq + "\r\n";
                        this.cseq++;
                        String digest = DigestAuth.computeDigest(this.username, this.password, "PLAY", this.realm, this.uri, this.nonce);
                        rewUrl = header
                                + "Authorization: Digest username=\"" + this.username
                                + "\", realm=\"" + this.realm
                                + "\", nonce=\"" + this.nonce
                                + "\", uri=\"" + this.uri
                                + "\", response=\"" + digest + "\"\r\n"
                                + remainingHeaders(splitText);
                        this.lastMethod = "PLAY";
                    } else {
                        // Any other method gets the header added at the end of its headers. Its
                        // digest is computed with the request's own method name.
                        String digest = DigestAuth.computeDigest(this.username, this.password, rewUrl.split(" ", 2)[0], this.realm, this.uri, this.nonce);
                        rewUrl = insertHeader(rewUrl, "Authorization: Digest username=\"" + this.username
                                + "\", realm=\"" + this.realm
                                + "\", nonce=\"" + this.nonce
                                + "\", uri=\"" + this.uri
                                + "\", response=\"" + digest + "\"\r\n");
                    }
                } else if (this.basicAuth) {
                    // Basic is used only when Digest is not, i.e. uri is empty or digestAuth is
                    // unset.
                    if (rewUrl.contains("SETUP ")) {
                        String[] splitText = rewUrl.split("\r\n", -1);
                        String header = splitText[0] + "\r\n" + "CSeq: " + this.cseq + "\r\n";
                        this.cseq++;
                        rewUrl = header
                                + "Authorization: Basic " + AuthEncoder.encodeCredentials(this.username, this.password) + "\r\n"
                                + remainingHeaders(splitText);
                        this.lastMethod = "SETUP";
                    } else if (rewUrl.contains("PLAY ")) {
                        this.playing = true;
                        String[] splitText = rewUrl.split("\r\n", -1);
                        String header = splitText[0] + "\r\n" + "CSeq: " + this.cseq + "\r\n";
                        this.cseq++;
                        rewUrl = header
                                + "Authorization: Basic " + AuthEncoder.encodeCredentials(this.username, this.password) + "\r\n"
                                + remainingHeaders(splitText);
                        this.lastMethod = "PLAY";
                    } else {
                        // Any other method gets the Basic header added at the end of its headers.
                        rewUrl = insertHeader(rewUrl, "Authorization: Basic " + AuthEncoder.encodeCredentials(this.username, this.password) + "\r\n");
                    }
                } else if (rewUrl.contains("SETUP ")) {
                    // With no auth flag, SETUP and PLAY are still renumbered and cut to their
                    // headers, while other methods pass through with only the URL replaced.
                    String[] splitText = rewUrl.split("\r\n", -1);
                    String header = splitText[0] + "\r\n" + "CSeq: " + this.cseq + "\r\n";
                    this.cseq++;
                    rewUrl = header
                            + remainingHeaders(splitText);
                    this.lastMethod = "SETUP";
                } else if (rewUrl.contains("PLAY ")) {
                    this.playing = true;
                    String[] splitText = rewUrl.split("\r\n", -1);
                    String header = splitText[0] + "\r\n" + "CSeq: " + this.cseq + "\r\n";
                    this.cseq++;
                    rewUrl = header
                            + remainingHeaders(splitText);
                    this.lastMethod = "PLAY";
                }
            } else {
                // OPTIONS is rebuilt on toUrl with a new CSeq and fixed User-Agent and Accept
                // headers; the client's own headers are dropped and no Authorization is added.
                rewUrl = ("OPTIONS " + this.toUrl + " RTSP/1.0\r\n");
                rewUrl = rewUrl + "CSeq: ";
                int i = this.cseq;
                rewUrl = rewUrl + i + "\r\n";
                this.cseq = i + 1;
                rewUrl = rewUrl + "User-Agent: LibVLC/3.0.3 (LIVE555 Streaming Media v2016.11.28)\r\n";
                rewUrl = rewUrl + "Accept: application/sdp\r\n\r\n";
                this.lastMethod = "OPTIONS";
            }
        } else {
            // DESCRIBE is rebuilt the same way as OPTIONS, also without Authorization.
            rewUrl = ("DESCRIBE " + this.toUrl + " RTSP/1.0\r\n");
            rewUrl = rewUrl + "CSeq: ";
            int i = this.cseq;
            rewUrl = rewUrl + i + "\r\n";
            this.cseq = i + 1;
            rewUrl = rewUrl + "User-Agent: LibVLC/3.0.3 (LIVE555 Streaming Media v2016.11.28)\r\n";
            rewUrl = rewUrl + "Accept: application/sdp\r\n\r\n";
            this.lastMethod = "DESCRIBE";
        }
        return rewUrl;
    }

    /**
     * Returns the rewritten reply, or null for any 401 reply carrying a Digest or Basic challenge.
     */
    public final String rewriteResponse(String str) {
        String response = str;
        String[] lines = response.split("\r\n", -1);
        if (lines.length != 0) {
            String[] statusParts = lines[0].split(" ", -1);
            int length = statusParts.length;
            int index = 0;
            while (index < length) {
                String token = statusParts[index];
                if (token.equalsIgnoreCase("401")) {
                }
                if (token.equalsIgnoreCase("Unauthorized")) {
                }
                if (token.contains("rtsp://")) {
                }
                index++;
            }
            if (!statusParts[0].contains("RTSP/")) {
                String statusLine = statusParts[0];
            }
        }

        // Digest is tested before Basic, so a reply offering both is handled as Digest.
        boolean bl = response.contains("401 Unauthorized") && str.contains("WWW-Authenticate: Digest");

        int charIndex;

        if (bl) {
            // A Digest challenge after a Digest retry and before PLAY counts as a failure;
            // otherwise the challenge is parsed and a retry built.
            if (this.digestAuth && !this.playing) {
                CallbackDispatcher callbackDispatcher = this.listener;
                if (callbackDispatcher != null) {
                    callbackDispatcher.onProxyAuthFailed();
                    return null;
                }
            } else {
                // The text after "nonce=" starts at the opening quote, so copying starts at index
                // 1 and stops at the closing quote; e.g. nonce="ab12" gives ab12.
                String[] nonceParts = response.split("nonce=", -1);
                this.nonce = "";
                charIndex = 1;
                while (charIndex < nonceParts[1].length() && !String.valueOf(nonceParts[1].charAt(charIndex)).equals("\"")) {

                    this.nonce += nonceParts[1].charAt(charIndex);
                    charIndex++;
                }
                // Same scan for the first "realm=" in the reply.
                String[] realmParts = response.split("realm=", -1);
                this.realm = "";
                charIndex = 1;
                while (charIndex < realmParts[1].length() && !String.valueOf(realmParts[1].charAt(charIndex)).equals("\"")) {

                    this.realm += realmParts[1].charAt(charIndex);
                    charIndex++;
                }
                // The retry repeats lastMethod on toUrl and is numbered with responseCseq, not
                // cseq. Its digest uses lastMethod and toUrl instead of the stored uri.
                if (this.listener != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(lastMethod);
                    sb.append(" ");
                    String request = ((sb.toString()) + this.toUrl + " RTSP/1.0\r\n");
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append("CSeq: ");
                    request = sb.toString();
                    int sequence = this.responseCseq;
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append(sequence);
                    sb.append("\r\n");
                    request = sb.toString();
                    // The retry consumes a responseCseq number, just as a rewritten reply does.
                    this.responseCseq = sequence + 1;
                    String digest = DigestAuth.computeDigest(this.username, this.password, lastMethod, this.realm, this.toUrl, this.nonce);
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append("Authorization: Digest username=\"");
                    sb.append(this.username);
                    sb.append("\", realm=\"");
                    sb.append(this.realm);
                    sb.append("\", nonce=\"");
                    sb.append(this.nonce);
                    sb.append("\", uri=\"");
                    sb.append(this.toUrl);
                    sb.append("\", response=\"");
                    sb.append(digest);
                    sb.append("\"\r\n");
                    request = sb.toString();
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append("User-Agent: LibVLC/3.0.3 (LIVE555 Streaming Media v2016.11.28)\r\n");
                    request = sb.toString();
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append("Accept: application/sdp\r\n\r\n");
                    request = sb.toString();
                    // Switches Digest on, so later SETUP and PLAY requests carry Digest headers
                    // once uri is known.
                    digestAuth = true;
                    this.listener.sendToServer(request);
                }
            }
            // Every Digest challenge ends here, whether it was retried, reported or dropped for
            // lack of a listener.
            return null;
        }
        // Reached only without a Digest challenge, since that case has already returned.
        if (str.contains("401 Unauthorized")) {
            bl = response.contains("WWW-Authenticate: Basic");
        } else {
            bl = false;
        }
        if (bl) {
            // Unlike Digest, there is no exception for playing: any Basic challenge after a Basic
            // retry is reported.
            if (this.basicAuth) {
                CallbackDispatcher callbackDispatcher2 = this.listener;
                if (callbackDispatcher2 != null) {
                    callbackDispatcher2.onProxyAuthFailed();
                    return null;
                }
            } else {
                // Only the realm is read here; nonce keeps its earlier value.
                String[] realmParts = response.split("realm=", -1);
                this.realm = "";
                charIndex = 1;
                while (charIndex < realmParts[1].length() && !String.valueOf(realmParts[1].charAt(charIndex)).equals("\"")) {
                    this.realm = this.realm + realmParts[1].charAt(charIndex);
                    charIndex++;
                }
                if (this.listener != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(lastMethod);
                    sb.append(' ');
                    String request = ((sb.toString()) + this.toUrl + " RTSP/1.0\r\n");
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append("CSeq: ");
                    request = sb.toString();
                    int sequence = this.responseCseq;
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append(sequence);
                    sb.append("\r\n");
                    request = sb.toString();
                    this.responseCseq = sequence + 1;
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append("Authorization: Basic ");
                    String encodedCredentials = AuthEncoder.encodeCredentials(this.username, this.password);
                    StringBuilder credentialsLine = new StringBuilder();
                    credentialsLine.append(encodedCredentials);
                    credentialsLine.append("\r\n");
                    sb.append(credentialsLine.toString());
                    request = sb.toString();
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append("User-Agent: LibVLC/3.0.3 (LIVE555 Streaming Media v2016.11.28)\r\n");
                    request = sb.toString();
                    sb = new StringBuilder();
                    sb.append(request);
                    sb.append("Accept: application/sdp\r\n\r\n");
                    request = sb.toString();
                    // Later requests without Digest now get Basic headers from rewriteRequest.
                    this.basicAuth = true;
                    this.listener.sendToServer(request);
                }
            }
            return null;
        }
        String result;
        // Either capitalization of Content-Base goes to the SDP handling at the end; otherwise
        // RTP-Info, then Session, then the default rewrite is chosen.
        if (!response.contains("Content-Base: ")) {
            if (!response.contains("Content-base: ")) {
                if (response.contains("RTP-Info: ")) {
                    // When rtptime is missing it is appended to the RTP-Info line from the current
                    // time in seconds, e.g. ";rtptime=12" at 12345 milliseconds.
                    if (!response.contains("rtptime=")) {
                        String[] responseLines = response.split("\r\n", -1);
                        int lineIndex = 0;
                        result = "";
                        // Every line gets CRLF, including the empty one split -1 leaves after a
                        // final CRLF, so such a reply gains one more CRLF.
                        while (lineIndex < responseLines.length) {
                            String line = responseLines[lineIndex];
                            if (line.contains("RTP-Info: ")) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(line);
                                sb.append(";rtptime=");
                                sb.append(System.currentTimeMillis() / ((long) 1000));
                                line = sb.toString();
                            }
                            StringBuilder sb = new StringBuilder();
                            sb.append(result);
                            sb.append(line);
                            sb.append("\r\n");
                            result = sb.toString();
                            lineIndex++;
                        }
                    } else {
                        result = response;
                    }
                    // On this path URLs are not mapped back and Content-Length is not recomputed.
                    result = result.replace(".sdp//", ".sdp/").replace("CSeq: " + this.cseq, "CSeq: " + this.responseCseq);
                    this.responseCseq++;
                    return result;
                }
                // Replies with a Session header only get their CSeq mapped.
                if (str.contains("Session: ")) {
                    String cseqPrefix = "CSeq: ";
                    String replace = response.replace(cseqPrefix + this.cseq, cseqPrefix + this.responseCseq);
                    this.responseCseq++;
                    return replace;
                }
                // Everything else maps toUrl back to fromUrl and recomputes Content-Length.
                return fixContentLength(response.replace(toUrl, fromUrl));
            }
        }

        // The -1 split yields a single part when the exact "Content-Base: " is absent, which
        // selects the lowercase variant.
        String[] contentBaseParts = response.split("Content-Base: ", -1);
        if (contentBaseParts.length == 1) {
            contentBaseParts = response.split("Content-base: ", -1);
        }
        // uri is the rest of that header line and is what the later Digest headers on SETUP and
        // PLAY use.
        this.uri = contentBaseParts[1].split("\r\n", -1)[0];
        // Unlike the default path, toUrl is not mapped back to fromUrl here.
        result = response.replace("CSeq: " + this.cseq, "CSeq: " + this.responseCseq);
        this.responseCseq++;
        // Adds a frame size attribute when the SDP carries neither one nor sprop-parameter-sets.
        if (!result.contains("a=framesize") && !result.contains("sprop-parameter-sets=") && result.contains("a=rtpmap:")) {
            // The first rtpmap entry supplies the payload type, e.g. "a=rtpmap:96 H264/90000"
            // gives "96".
            String[] rtpmapParts = result.split("rtpmap:");
            if (rtpmapParts.length > 1) {
                String[] rtpmapTokens = rtpmapParts[1].split(" ", -1);
                if (rtpmapTokens.length > 1) {
                    String payloadType = rtpmapTokens[0];
                    String[] headerAndBody = result.split("\r\n\r\n", -1);
                    // Without a blank line the attribute is not added, but Content-Length is still
                    // recomputed below.
                    if (headerAndBody.length >= 2) {
                        headerAndBody[1] = headerAndBody[1] + "a=framesize:" + payloadType + " 1920-1080";
                        // Only the first two parts are rejoined, with a CRLF closing the new
                        // attribute line.
                        result = headerAndBody[0] + "\r\n\r\n" + headerAndBody[1] + "\r\n";
                    }
                    result = fixContentLength(result);
                }
            }
        }
        return result;
    }
}
