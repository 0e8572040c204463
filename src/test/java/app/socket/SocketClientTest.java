package app.socket;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dataset.details.CallbackHolder;
import socket.pool.ClientConnection;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketClientTest {
    @Test
    public void aConnectionTheServerClosesEndsTheSession() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketClient client = new SocketClient("127.0.0.1", server.getLocalPort());
            client.listener = new CallbackHolder(19, new ClientConnection(8));
            client.start();
            try (Socket accepted = server.accept()) {
                accepted.getOutputStream().write("<MobileMessage/>\n".getBytes());
            }
            client.join(10000);
            try {
                assertFalse(client.isAlive());
            } finally {
                client.stopClient(true);
            }
        }
    }
}
