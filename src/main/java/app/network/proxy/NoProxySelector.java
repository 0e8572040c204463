/*
 * ProxySelector that sends every connection direct, with a shared INSTANCE and no state.
 */
package app.network.proxy;

import app.motion.MotionUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {

    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override // java.net.ProxySelector
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException error) {
    }

    @Override // java.net.ProxySelector
    public List<Proxy> select(URI uri) {
        if (uri != null) {
            List<Proxy> listOf = MotionUtils.singletonListOf(Proxy.NO_PROXY);
            return listOf;
        }
        throw new IllegalArgumentException("uri must not be null");
    }
}
