/*
 * Holds the PoolEntry list built from ConnectionDesc items, plus a parallel states list with one
 * Integer per entry at the same index. initConnections builds the entries and resets every state
 * to 0. connectAll then gives each connection a timeout and a wake lock, marks it 1 and starts it.
 * Entries later write their own slot through setState (2 connecting, 3 connected, 4 disconnected)
 * and read totals with countState. The methods that read or write states are synchronized on the
 * pool, so concurrent entry callbacks see consistent values.
 */
package socket.pool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import app.archive.Logger2;
import app.prefs.AppPreferences;

import com.dorsaza.app.digistatmobile.R;

import settings.ToastUtils;

import chart2.ArrayUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Connection Pool holds representations of connections.
 */
public final class ConnectionPool {
	// Attributes
	public ArrayList connections = new ArrayList<>();
	/**
	 * ConnectionManager sets this when it creates the pool and clears it on teardown or on full
	 * disconnect. Entries forward events only while it is non-null.
	 */
	public ConnectionManager owner = null;
	/**
	 * Holds the state codes 0 to 4, indexed like connections.
	 */
	public final ArrayList states = new ArrayList<>();
	/**
	 * Holds the first entry that reported connected. ConnectionManager sends only through this
	 * entry.
	 */
	public PoolEntry activeConnection = null;
	public boolean pending = false;

	/**
	 * Set when the pool has more than one entry. On full disconnect it selects the generic pool
	 * error.
	 */
	public boolean multiConnection = false;

	/** @return True if there is an active connection */
    public final synchronized boolean hasActiveConnection() {
        return this.activeConnection != null;
    }

	/**
	 * @param id     The connection id
	 * @param status The new state
	 */
	public final synchronized void setState(int id, int status){
		// setState matches on id, not on list index, and the two can differ when a descriptor
		// yields no entry. Example: if the first of two descriptors is skipped, the remaining
		// entry has id 1 at index 0, so setState(1, 3) updates states[0].
		for(int i = 0; i < this.connections.size(); i++) {
			if(((PoolEntry) this.connections.get(i)).id == id) {
				this.states.set(i, status);
			}
		}
	}

	/**
	 * Initialize all connections
	 *
	 * @param ctx The Context
	 */
	public final void connectAll(final Context ctx) {
		// Fields

		PoolEntry entry;
		PowerManager powerManager;
		PowerManager.WakeLock wakeLock;

        Logger2.verbose("d", String.format(Locale.getDefault(), "connect: pool size: %d", this.connections.size()));

		for (int i = 0; i < this.connections.size(); i++) {
			entry = (PoolEntry) this.connections.get(i);

			if(entry != null) {
				entry.pool = this;

				// WakeLock

				if (ctx != null) {
					// When the preference is enabled, the timeout is 0. Otherwise it is
					// KeepAliveInterval plus 5000 ms, which is 20000 with the default 15000.
					if (ToastUtils.isEnabled(
						ctx.getString(R.string.socket_shared_preferences_disable_socket_timeout)
					)) {
						Logger2.info("d", "connect: INFO: disabled socket timeout");

						// Set connection to no timeout

						entry.connection.setMode(0);
					} else {
						// Keep-alive interval plus a margin

						entry.connection.setMode(
							((SharedPreferences) AppPreferences.getInstance(ctx).holder).getInt("KeepAliveInterval", 15000) +
								5000
						);
					}

					powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
					// Builds a partial wake lock tagged "d:" plus the entry id and hands it to the
					// connection without acquiring it.
					wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "d" + ":" + String.valueOf(entry.id)
					);
					entry.connection.releaseWakeLock(wakeLock);
				}
				else {
					// Without a context, no timeout or wake lock is set, but the connection is
					// still marked and started below.
					Logger2.warn("d", "connect: WARN: cannot create wakeLock! Missing context!");
				}
			}

			// Mark as started

			synchronized (this) {
				// State 1 is written before the start, so any state the entry's callbacks write
				// afterwards replaces it.
				this.states.set(i, 1);
			}

			if (entry.connection != null) {
				entry.connection.isLocked();
			}
		}
	}

	/** @return The number of connections in the given state */
	public final synchronized int countState(int state) {
		// Fields
		
		int counter;
		
		// Initialization
		
		counter = 0;
		
		// PoolEntry uses these counts to detect that every entry is in state 4 and that exactly
		// one entry is in state 2.
		for(int i = 0; i < this.states.size(); i++) {
			if(((Integer) this.states.get(i)).intValue() == state) {
				counter++;
			}
		}
		
		return counter;
	}
	
	/**
	 * Initialize the connections
	 * 
	 * @param connections The ConnectionDesc list
	 */
	public final void initConnections(final ArrayList connections) {
		// Fields

		ConnectionDesc desc;
		PoolEntry entry;

		// Initialization

		this.connections.clear();

		// Read descriptors

		for(int i = 0; i < connections.size(); i++) {
			// Clear

			desc = (ConnectionDesc) connections.get(i);
			entry = null;

			// Null check

			if(desc == null) {
				Logger2.verbose("d", "Error setting up connection: null object");
				continue;
			}

			// Test type

			switch(ArrayUtils.decrementChecked(desc.type)) {
				// One case makes a variant-0 TypedPoolEntry, one a plain PoolEntry, one only logs
				// an API warning, and one a variant-1 TypedPoolEntry. Any other value leaves entry
				// null and is logged below.
				case 1:
					//INFO: Intercept Socket Exclusive
					entry = new TypedPoolEntry(i, desc, 0);
					break;

				case 2:
					entry = new PoolEntry(i, desc);
					break;

				case 3:
					Logger2.warn("d", "Unsupported connection type: API");
					break;

				case 4:
					entry = new TypedPoolEntry(i, desc, 1);
					break;
			}
			
			// Create a connection holder

			if(entry != null) {
				// The entry keeps its descriptor index as id, even though earlier descriptors may
				// have been skipped.
				if(entry.initConnection()) {
					this.connections.add(entry);
				}
				else {
					Logger2.verbose("d", "Error setting up connection: " + desc);
				}
			}
			else {
				int typeValue = desc.type;

				Logger2.verbose("d", "Unsupported type: " + (typeValue == 1 ? "CONNECTION_TYPE_UNKNOWN"
					: typeValue == 2 ? "CONNECTION_TYPE_SOCKET_EXCLUSIVE"
					: typeValue == 3 ? "CONNECTION_TYPE_SOCKET"
					: typeValue == 4 ? "CONNECTION_TYPE_API"
					: typeValue == 5 ? "CONNECTION_TYPE_WEBSOCKET"
					: "null"));
			}
		}
		
		// Connection wait/stop vars

		this.activeConnection = null;
		this.pending          = false;
		// States are rebuilt after the entries, one 0 per kept entry, so the two lists keep equal
		// length.
		this.states.clear();

		// Initial state

		for(int i = 0; i < this.connections.size(); i++) {
			this.states.add(0);
		}

		this.multiConnection = this.connections.size() > 1;
	}
}
