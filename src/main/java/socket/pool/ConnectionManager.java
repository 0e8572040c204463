package socket.pool;

import android.content.Context;

import app.archive.Logger2;
import app.dgm.util.DgmDispatcher;
import app.dialog.ContextHolderBase;
import app.error.ErrorInfo;
import app.motion.MotionUtils;

import com.dorsaza.app.digistatmobile.crypto.DGMNativeCryptoDescFactory;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;

/**
 * Helper for handling connections.
 *
 * This class has the responsibility of creating the Connection Pool.
 * It will act as a proxy between the service and the pool.
 */
public final class ConnectionManager extends ContextHolderBase implements ConnectionListener {
    // Attributes
    public  ConnectionPool   pool       	= null;
    public  Context          context    	= null;
    public  ConnectionListener listener 	= null;
    public  DgmDispatcher   codec     	= null;

    // Constants
    public static final int NO_FLAGS = 0x0;

    @Override
    public final void release() {
        // The context is cleared after the base release, and later pools built by this manager get
        // a null context.
        super.release();

        this.context = null;
    }

    /**
     * Constructor
     *
     * @param obj 			The Dgm Service
     * @param ctx           The Context
     * @param useEncryption If it is to encrypt the events
     */
    public ConnectionManager(final DGMService obj, final Context ctx, boolean useEncryption) {
        // Initialization

        // The service itself is the holder that the pools read back.
        super((Object) obj);
        this.context = ctx;
        // The service is the first listener.
        this.setListener(obj);
        // Outgoing and incoming data always pass through the codec, whether encryption is on or
        // off.
        this.codec = new DgmDispatcher(20);
        this.codec.setConfig(
            !useEncryption ?
                null :
                new DGMNativeCryptoDescFactory(10).createDescriptor()
        );
    }

    /**
     * Start the connections
     *
     * Falls back to a single client if the list holds no valid connection.
     *
     * @param single The fallback connection descriptor.
     * @param data 	 The connections JSON string
     */
    public final void createPool(final ConnectionDesc single, final String data) {
        // Fields

        ArrayList list;

        // Initialization

        list = ConnectionDesc.parseList(data);

        // Parse

        if (list.isEmpty()) {
            // An empty, invalid or fully rejected JSON list falls back to the single descriptor.
            Logger2.verbose("c", "createClientConnectionPool: connection descs is empty");
            this.createSingleClient(single);
        }
        else {
            // The old pool is torn down first, so its entries stop reporting to this manager.
            this.destroyPool();
            this.pool = new ConnectionPool();
            this.pool.owner = this;
            // initConnections must run first, because connectAll writes into the states list it
            // sizes.
            this.pool.initConnections(list);

            // The listener is reset to the service only when both context and service exist.
            // Otherwise the current listener stays, which is null after destroySingleClient.
            // It is set before the connections start, so their first events reach it.
            if (this.context != null) {
                if ((DGMService) this.holder != null) {
                    Logger2.debug("c", "createClientConnectionPool: setting listener to service");
                    this.setListener((DGMService) this.holder);
                }
                else {
                    Logger2.debug("c", String.format("createClientConnectionPool: NOT setting listener because no service reference. Current listener: %s", this.listener));
                }
            }
            else {
                Logger2.warn("c", "createClientConnectionPool: WARN: Missing context!");
            }
            this.pool.connectAll(this.context);
        }
    }

    /**
     * Create a new Socket Client in its proper thread
     *
     * @param connection the connection descriptor
     */
    public final void createSingleClient(final ConnectionDesc connection) {
        // Initialization

        this.destroyPool();
        ArrayList list = new ArrayList();
        // A null descriptor is skipped by initConnections and leaves an empty pool.
        list.add(connection);
        this.pool = new ConnectionPool();
        this.pool.owner = this;
        this.pool.initConnections(list);

        // Set before the connection starts, so its first events reach the listener.
        if(this.context != null) {
            if((DGMService) this.holder != null) {
                Logger2.debug("c", "createClientThread: setting listener to service");
                this.setListener((DGMService) this.holder);
            }
            else {
                Logger2.debug("c", String.format("createClientThread: NOT setting listener because no service reference. Current listener: %s", this.listener));
            }
        }
        else {
            Logger2.warn("c", "createClientThread: WARN: Missing context!");
        }
        this.pool.connectAll(this.context);
    }

    /**
     * Destroy all client threads
     */
    public final void destroySingleClient() {
        Logger2.debug("c", "destroyClientThread");
        this.destroyPool();
        // Later events are then logged and dropped.
        this.listener = null;
    }

    /**
     * Clean the connection pool
     */
    public final void destroyPool() {
        // Fields

        ConnectionPool c;

        // Initialization

        Logger2.verbose("c", "destroyConnectionPool");

        c = this.pool;

        if (c != null) {
            // The owner is cleared first, so entry callbacks check it and stop forwarding to this
            // manager.
            c.owner = null;

            // Tear down every connection of the pool

            Logger2.verbose("d", "tearDown");
            c.owner = null;

            ArrayList list = c.connections;

            for (Object item : list) {
                PoolEntry entry = (PoolEntry) item;
                MotionUtils connection = entry.connection;

                if (connection != null) {
                    // Detaches the connection from its entry before stopping it.
                    connection.applySettings(null);
                    entry.connection.setActive(false);
                    entry.connection = null;
                }
            }

            list.clear();
            c.states.clear();
            c.activeConnection = null;
            c.pending = false;
            this.pool = null;
        }
        else {
            Logger2.verbose("c", "destroyConnectionPool: no connection pool");
        }
    }

    /** @return True if it is set up */
    public final boolean hasConnections () {
        return this.pool != null &&
              !this.pool.connections.isEmpty();
    }

    /** @return True if it is already connected */
    public final boolean isPoolConnected () {
        if (this.pool != null &&
            this.pool.activeConnection != null) {
            // Ready only if the active entry's connection reports connected.
            return this.pool.activeConnection.connection.isReady();
        }

        return false;
    }

    /**
     * Send an encrypted message
     *
     * @param data 		The data to send
     */
    public final boolean sendMessage (final String data) {
        // Length check

        if (data.length() < 1) {
            Logger2.warn("c", "sendMessageAsync: WARN: data to send is empty");
            return false;
        }

        if(this.pool == null || this.pool.connections.isEmpty()) {
            Logger2.warn("c", "sendMessageAsync: WARN: null client thread!");
            return false;
        }
        else {
            ConnectionPool c = this.pool;
            // The whole message is encrypted once before the active connection is checked.
            String encrypted = this.codec.encrypt(data);

            // Only the active connection sends

            if (c.hasActiveConnection()) {
                // Only the first entry to connect sends. True only means the send was started.
                return c.activeConnection.connection.isBlockedName(encrypted);
            }

            return false;
        }
    }

    /**
     * Set a new callback. Unset if NULL.
     *
     * @param listener The new listener or NULL to stop all events
     */
    public final void setListener(final ConnectionListener listener) {
        // Set listener

        this.listener = listener;

        // Logging

        Logger2.debug("c", "setListener: " + (listener == null ? "null" : listener.getClass().getSimpleName()));
    }

    /*
    **********************************************************************************
    **********************************************************************************
    The next methods are proxies for the active connection.
    Decryption takes place here.

    **********************************************************************************
    **********************************************************************************
     */

    @Override
    public final void onMessage (String data) {
        // Null check

        if (this.listener == null) {
            Logger2.warn("c", "messageReceived: WARN: no listener attached to the event");
            return;
        }

        // The listener always receives the decrypted text.
        this.listener.onMessage(this.codec.decrypt(data));
    }

    @Override
    public final void onConnecting() {
        // Null check

        if (this.listener == null) {
            Logger2.warn("c", "onConnecting: WARN: no listener attached to the event");
            return;
        }

        this.listener.onConnecting();
    }

    @Override
    public final void onDisconnected (ErrorInfo err) {
        // Null check

        if (this.listener == null) {
            Logger2.warn("c", "onDisconnected: WARN: no listener attached to the event");
            return;
        }

        // err may be the pool error built by PoolEntry instead of the connection's own error.
        this.listener.onDisconnected(err);
    }

    @Override
    public final void onConnected() {
        // Null check

        if (this.listener == null) {
            Logger2.warn("c", "onConnected: WARN: no listener attached to the event");
            return;
        }

        this.listener.onConnected();
    }
}
