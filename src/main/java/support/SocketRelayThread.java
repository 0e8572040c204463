/*
 * Relays one direction of a connection on its own thread. It reads up to 4096 bytes at a time,
 * decodes each chunk as text, passes it through the RtspSession rewrite for that direction and
 * writes the result out. Direction 0 uses rewriteRequest with UTF-8, and any other value uses
 * rewriteResponse with ISO-8859-1. The loop ends at end of stream or on any exception, and then
 * both sockets and both streams are closed. An exception also reports an error to the configured
 * activity unless its closed flag is set.
 */
package support;

import app.archive.Logger2;
import app.rtsp.RtspSession;
import app.rtsp.WebCamProxy;

import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;
import com.dorsaza.commonlib.exception.UMSError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketRelayThread extends Thread {

    /**
     * run takes the client-to-server path only for 0, but the thread name uses C2S for every value
     * except 1, so only 0 and 1 give a matching name and behaviour.
     */
    public int direction;

    /**
     * Only the five-argument constructor sets this. run reads its activity and closed fields on
     * failure, so it must be non-null before start.
     */
    public WebCamProxy config;
    /**
     * Both directions read from clientSocket and write to serverSocket. The constructor's argument
     * order, not the direction, decides which end is which.
     */
    public final Socket clientSocket;
    public final Socket serverSocket;
    public final InputStream inputStream;
    public final OutputStream outputStream;
    public final RtspSession transformer;


    public SocketRelayThread(Socket clientSocket, Socket serverSocket, RtspSession transformer) throws IOException {
        this.clientSocket = clientSocket;
        this.serverSocket = serverSocket;
        // The streams are fetched here, so an unconnected or closed socket makes construction
        // throw IOException.
        this.inputStream = clientSocket.getInputStream();
        this.outputStream = serverSocket.getOutputStream();
        this.transformer = transformer;
    }

    public SocketRelayThread(WebCamProxy config, Socket clientSocket, Socket serverSocket, RtspSession transformer, int t) throws IOException {
        this(clientSocket, serverSocket, transformer);
        this.direction = t;
        this.config = config;
        switch(t) {
            default:
                this.setName(config.state + "-C2S");
                break;
            case 1:
                this.setName(config.state + "-S2C");
        }
    }

    /**
     * Each close sits in its own try, so one failure cannot skip the others. Closing a socket also
     * closes its streams, so the stream closes normally have nothing left to do.
     */
    public final void closeSockets() {
        if (this.clientSocket != null) {
            try {
                this.clientSocket.close();
            } catch (Exception ignored) {
            }
        }
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (Exception ignored) {
            }
        }

        try {
            this.inputStream.close();
        } catch (Exception ignored) {
        }

        try {
            this.outputStream.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void run() {
        WebCamProxy config = this.config;
        OutputStream output = outputStream;
        InputStream input = inputStream;
        RtspSession transformer = this.transformer;

        switch (this.direction) {
            // Local to server
            case 0: {
                int bytesRead;
                // Throws NullPointerException before any reading if transformer is null.
                transformer.getClass();
                String data;
                byte[] buffer = new byte[4096];

                while (true) {
                    try {
                        bytesRead = input.read(buffer);
                        // read returns -1 at end of stream, which ends the loop without any error
                        // report.
                        if (bytesRead <= 0) {
                            break;
                        }

                        // Each chunk is converted and rewritten on its own, so a message split
                        // across two reads reaches rewriteRequest in two pieces.
                        data = new String(buffer, 0, bytesRead, "UTF-8");
                        Logger2.verbose("b", "Received from client: " + data);
                        String dataTransformed = transformer.rewriteRequest(data);
                        // If the rewrite returns null, nothing is sent for this chunk and the read
                        // loop continues.
                        if (dataTransformed != null) {
                            Logger2.verbose("b", "Transformed from client: " + dataTransformed);
                            output.write(dataTransformed.getBytes("UTF-8"));
                        } else {
                            Logger2.verbose("b", "Skipped from client.");
                        }
                    } catch (Exception e) {
                        // Any exception, whether from reading, rewriting or writing, is treated as
                        // a dropped connection.
                        Logger2.warn("b", "Local connection dropped");
                        WebCamActivity activity = config.activity;
                        if (activity != null) {
                            if (!config.closed) {
                                activity.showError(new UMSError("Connection dropped"));
                            }
                        }
                        break;
                    }

                }
                // Closing both sockets also makes any read blocked on either of them in another
                // thread fail.
                this.closeSockets();
                break;
            }
            default: {
                int bytesRead;
                transformer.getClass();
                String data;
                byte[] buffer = new byte[4096];

                while (true) {
                    try {
                        bytesRead = input.read(buffer);
                        if (bytesRead <= 0) {
                            break;
                        }

                        // ISO-8859-1 maps each byte to one char and back, so bytes the rewrite
                        // leaves alone reach the output unchanged.
                        data = new String(buffer, 0, bytesRead, "ISO-8859-1");
                        Logger2.verbose("b", "Received from server: " + data);
                        String dataTransformed = transformer.rewriteResponse(data);
                        if (dataTransformed != null) {
                            Logger2.verbose("b", "Transformed from server: " + dataTransformed);
                            output.write(dataTransformed.getBytes("ISO-8859-1"));
                        } else {
                            Logger2.verbose("b", "Skipped from server.");
                        }
                    } catch (Exception e) {
                        Logger2.warn("b", "Remote connection dropped");
                        WebCamActivity activity = config.activity;
                        if (activity != null) {
                            if (!config.closed) {
                                activity.showError(new UMSError("Remote connection dropped: " + e.getMessage()));
                            }
                        }
                        break;
                    }

                }
                this.closeSockets();
            }
        }
    }
}
