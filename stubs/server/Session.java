/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. One connected app.
 */
package server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * One app's connection: reads its lines until a whole MobileMessage has come (the app may put line
 * breaks inside one), hands each to the server, and writes the answers and pushes one line each.
 */
public final class Session implements Runnable {

    public final HospitalServer server;
    private final Socket socket;
    private final Writer out;
    /** The device id the app gave in ClientAuthorization_RQ. */
    public String deviceId;
    /** The logged-in user's element of the data file, or null. */
    public Element user;
    /** What the modules keep for this connection, by a key of their own. */
    public final Map<String, Object> values = new HashMap<>();

    Session(HospitalServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    }

    /** Sends one message line. */
    public void send(String message) {
        synchronized (this.out) {
            try {
                this.out.write(message.replace("\r", "&#13;").replace("\n", "&#10;"));
                this.out.write("\n");
                this.out.flush();
                this.server.log("-> " + message);
            } catch (IOException e) {
                close();
            }
        }
    }

    /** The logged-in user's id, or null. */
    public String userId() {
        return this.user == null ? null : this.user.getAttribute("id");
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(),
                StandardCharsets.UTF_8))) {
            StringBuilder pending = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                pending.append(line).append('\n');
                int end = pending.indexOf("</MobileMessage>");
                if (end < 0 && pending.indexOf("<MobileMessage/>") < 0)
                    continue;
                String text = pending.toString();
                pending.setLength(0);
                this.server.log("<- " + text.trim());
                try {
                    this.server.dispatch(this, Message.parse(text));
                } catch (Exception e) {
                    this.server.log("bad message: " + e);
                }
            }
        } catch (IOException ignored) {
        } finally {
            close();
        }
    }

    /** Closes the connection and forgets this session. */
    public void close() {
        this.server.closed(this);
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
    }
}
