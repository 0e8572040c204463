package app.content.model;

import app.style.Style;

/**
 * Pair of an ItemGroup and a Style
 */
public final class ItemPair {
    /**
     * Both fields start null; nothing in this class sets them.
     */
    public ItemGroup entry;
    public Style history;
}
