package socket.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionDescTest {
    @Test
    public void serverAddressIsReadAsSocketOrWebAddressAndBadPortsAreRefused() {
        ConnectionDesc tcp = ConnectionDesc.parseUrl("tcp://ward-server:5000");
        assertEquals("ward-server", tcp.host);
        assertEquals(5000, tcp.port);
        assertEquals(2, tcp.type);
        assertEquals("ward-server:5000", tcp.getAddress());
        ConnectionDesc plain = ConnectionDesc.parseUrl("ward-server:5001");
        assertEquals("ward-server:5001", plain.getAddress());

        ConnectionDesc web = ConnectionDesc.parseUrl("wss://ward-server.local/mobile");
        assertEquals(5, web.type);
        assertEquals(-1, web.port);
        assertEquals("wss://ward-server.local/mobile", web.getAddress());

        assertNull(ConnectionDesc.parseUrl("ward-server:abc"));
        assertNull(ConnectionDesc.parseUrl("tcp://ward-server:0"));
        assertNull(ConnectionDesc.parseUrl(""));
    }
}
