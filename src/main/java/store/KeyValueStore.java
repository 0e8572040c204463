package store;

import java.util.HashMap;

/**
 * A labelled map of pending entries that the service keeps, such as the requests still waiting
 * for an answer.
 */
public final class KeyValueStore {
    public final int kind;
    public final boolean ordered;
    public HashMap<Object, Object> entries = new HashMap<>();
    public String label = "";

    public KeyValueStore(int kind, boolean ordered) {
        this.kind = kind;
        this.ordered = ordered;
    }
}
