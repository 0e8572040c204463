package app.collections;

import java.util.ArrayList;

/**
 * A list of pending items with a running count, such as the configurations, statuses and commands
 * that a module has asked for and not yet received.
 */
public final class ConfigBuffer {
    public final int kind;
    public ArrayList items = new ArrayList();
    public int count;

    public ConfigBuffer(int kind) {
        this.kind = kind;
    }
}
