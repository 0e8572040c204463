/*
 * A PoolEntry whose type field chooses the connection it builds. Type 1 creates an
 * HttpConnectionHolder for the descriptor host, with this entry as listener. Any other type,
 * including 0, uses the socket client from PoolEntry.
 */
package socket.pool;

public final class TypedPoolEntry extends PoolEntry {
    // Connection variant

    public final int type;

    public TypedPoolEntry(int index, ConnectionDesc desc, int type) {
        super(index, desc);

        this.type = type;
    }

    @Override
    public boolean initConnection() {
        switch (this.type) {
            case 1: {
                if (this.connection != null) {
                    return false;
                }

                HttpConnectionHolder holder = new HttpConnectionHolder(8);
                holder.client = null;
                holder.url = this.desc.host;
                this.connection = holder;
                holder.listener = this;

                return true;
            }

            default:
                return super.initConnection();
        }
    }
}
