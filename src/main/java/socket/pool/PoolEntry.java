/*
 * Pairs one ConnectionDesc with its connection object and acts as that connection's listener,
 * turning its events into pool state. onConnecting marks state 2 and reports to the owner only for
 * the first connecting entry while none is active. onConnected marks state 3, force-closes entries
 * still in states 0 to 2 and makes the first connected entry active. onDisconnected marks state 4
 * and reports only when every entry is in state 4. pool is null until connectAll assigns it, and
 * each callback returns early before then.
 */
package socket.pool;

import app.archive.Logger2;
import app.dataset.details.CallbackHolder;
import app.error.ErrorInfo;
import app.motion.MotionUtils;
import app.socket.SocketClient;

import java.util.ArrayList;
import java.util.Locale;

public class PoolEntry implements ConnectionListener {
	// Attributes
	public final ConnectionDesc desc;
	/**
	 * Holds the descriptor's index in the list given to initConnections, which is not always the
	 * entry's position in the pool.
	 */
	public final int id;
	/**
	 * Set by initConnection, and cleared to null by ConnectionManager.destroyPool.
	 */
	public MotionUtils connection;
	public ConnectionPool pool;

	/**
	 * Constructor
	 *
	 * @param index 	Index in the pool
	 * @param desc 	The descriptor
	 */
	public PoolEntry(int index, ConnectionDesc desc) {
		// Fields

		this.pool       = null;
		this.id         = index;
		this.desc       = desc;
		this.connection = null;
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public final void onDisconnected(final ErrorInfo err) {
		// Null check
		
		if(this.pool == null) {
			return;
		}
		
		// Fields
		
		ConnectionPool c;
		PoolEntry con;
		boolean gotConnection;
		int id;
		
		// Initialization
		
		c  			   = this.pool;
		con			   = null;
		gotConnection  = false;
		id             = this.id;
		
		// Iterate connections
		
		for(Object i : c.connections) {
			// con stays null if the entry is no longer in the list, for example after destroyPool
			// cleared it.
			if(((PoolEntry) i).id == id) {
				gotConnection = true;
				con = (PoolEntry) i;
				
				// Update
				
				c.setState(id, 4);
				break;
			}
		}

		// A full disconnect needs every state to be 4. With states [4, 4, 2], the count is 2 of 3,
		// so the event is only logged.
		if(this.pool.countState(4) == this.pool.states.size()) {
			// Handle disconnect
			
			c.pending = false;
			ErrorInfo reported = err;
			
			// Set the flags

			if (c.activeConnection == null && c.multiConnection) {
				// In a multi-entry pool where no entry ever became active, the caller's error
				// becomes the generic pool error with code 100. Otherwise the active entry is
				// cleared and err passes through unchanged.
				reported = new ErrorInfo(
					"Cannot connect to Connection Pool",
					100
				);
			}
			else {
				c.activeConnection = null;
			}
			
			// Log

			if(con != null) {
				Logger2.verbose("d", String.format(Locale.getDefault(), "onDisconnected: FULL DISCONNECTION id: %d connection info: %s error: %s",
	            id, ConnectionDesc.describe(con.desc), err != null ? err.formatMessage() : "forced disconnection by connection pool"));
			}
			else {
				Logger2.verbose("d", String.format("onDisconnected: FULL DISCONNECTION id: %d connection info: unknown! error: %s",
	            id, err != null ? err.formatMessage() : "forced disconnection by connection pool"));
			}
			
			// Detach the owner's pool before reporting
			
			if(c.owner != null) {
				ConnectionManager owner = c.owner;
				// The manager's current pool loses its owner before the report, so later callbacks
				// from its entries are no longer forwarded.
				owner.pool.owner = null;
				owner.onDisconnected(reported);
			}
		}
		else {
			// Log
			
			if(gotConnection) {
				Logger2.verbose("d", String.format(Locale.getDefault(), "onDisconnected: id: %d connection info: %s error: %s",
                id, ConnectionDesc.describe(con.desc), err != null ? err.formatMessage() : "forced disconnection by connection pool"));
			}
			else {
				Logger2.verbose("d", String.format("onDisconnected: id: %d connection info: unknown! error: %s",
                id, err != null ? err.formatMessage() : "forced disconnection by connection pool"));
			}
		}
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public final void onConnected() {
		// Null check
		
		if(this.pool == null) {
			return;
		}
		
		// Initialization
		
		this.pool.pending = false;
		int id = this.id;
		// The caller's own slot becomes 3, so the loop below never closes this entry.
		this.pool.setState(id, 3);
		
		ArrayList list           = this.pool.connections;
		
		Logger2.verbose("d", String.format(Locale.getDefault(), "stopPendingConnections: pool size: %d", list.size()));
		
		for(int i = 0; i < list.size(); i++) {
			// Fields

			PoolEntry entry;
			
			// Initialization
			
			entry = (PoolEntry) list.get(i);
			
			// Null check
			
			if(entry == null || entry.connection == null) {
				continue;
			}
			
			// Check if unfinished
			
			if(((Integer) pool.states.get(i)).intValue() != 3 && ((Integer) pool.states.get(i)).intValue() != 4) {
				Logger2.verbose("d", String.format(Locale.getDefault(), "stopPendingConnections: stopping: %d", i));
				// States 0, 1 and 2 are closed, so the first connection to succeed wins and the
				// others stop trying.
				entry.connection.refresh();
			}
		}
		
		// Check if we are connected
		
		synchronized (this.pool) {
		// The check and the assignment run under the pool lock, so only one entry can become
		// active even when several connect at once.
		if(this.pool.owner != null && !this.pool.hasActiveConnection()) {
			for(Object i : list) {
				// Find our connection and set active
				
				if(((PoolEntry) i).id == id) {
					// Log
					
					ConnectionDesc desc = ((PoolEntry) i).desc;

					Logger2.verbose("d", String.format(Locale.getDefault(), "onConnected: id: %d connection info: %s",
	                	id, ConnectionDesc.describe(desc)));

					this.pool.activeConnection = (PoolEntry) i;
					this.pool.owner.onConnected();
					return;
				}
			}
		}
		}

		// This is reached when the owner is null, another entry is already active, or the id is
		// not in the list.
		Logger2.verbose("d", String.format(Locale.getDefault(), "onConnected: id: %d connection info: cannot find connection!", id));
	}

	public boolean initConnection() {
		if(this.connection == null) {
			ClientConnection client = new ClientConnection(8);
			client.poolEntry = null;
			client.socketClient = null;
			// Builds the socket client from the descriptor's host and port, and registers a
			// CallbackHolder with code 19 that wraps the new client.
			client.socketClient = new SocketClient(this.desc.host, this.desc.port);
			client.socketClient.listener = new CallbackHolder(19, client);
			this.connection = client;
			client.poolEntry = this;
			return true;
		}

		// False means a connection already exists, and initConnections then drops the entry.
		return false;
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public final void onConnecting() {
		// Null check
		
		if(this.pool == null) {
			return;
		}
		
		if(!this.pool.pending) {
			this.pool.pending = true;
		}
		
		// Fields
		
		ConnectionPool c;
		PoolEntry con;
		int id;
		
		// Initialization
		
		c  = this.pool;
		con= null;
		id = this.id;
		
		// Iterate connections
		
		for(Object i : c.connections) {
			if(((PoolEntry) i).id == id) {
				con = (PoolEntry) i;
				break;
			}
		}
		
		// Log
		
		if(con != null) {
			final ConnectionDesc desc = con.desc;
			
			Logger2.verbose("d", String.format(Locale.getDefault(), "onConnecting: id: %d connection info: %s", id, ConnectionDesc.describe(desc)));
		}
		else {
			Logger2.verbose("d", String.format(Locale.getDefault(), "onConnecting: id: %d connection info: unavailable!", id));
		}
		
		// While an entry is active, a later connecting entry leaves its own state unchanged.
		if(c.hasActiveConnection()) {
			return;
		}
		
		c.setState(id, 2);
		
		// Only the first connecting entry reports
		
		if(c.countState(2) != 1 || c.hasActiveConnection()) {
			// Example: the first entry to start connecting sees a count of 1 and reports, while a
			// second sees 2 and stays silent.
			return;
		}
		
		if(c.owner != null) {
			c.owner.onConnecting();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public final void onMessage(final String data) {
        if ((this.pool != null &&
			this.pool.owner != null)) {

			// Fields

			ConnectionPool c;
			boolean got;
			int id;

			// Initialization

			c = this.pool;
			got = false;
			id = this.id;

			// Iterate connections

			for (Object i : c.connections) {
				// Match?

				if (((PoolEntry) i).id == id) {
					got = true;
					break;
				}
			}

			// Messages from an entry no longer in the list are dropped.
			if(!got) {
				return;
			}

            // ConnectionManager.onMessage decrypts the text before passing it to its listener.
            c.owner.onMessage(data);
        }
    }
}
