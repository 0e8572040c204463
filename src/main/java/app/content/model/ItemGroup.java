package app.content.model;

import app.dataset.ActualDatasetInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The entry list and lookup map start null until assigned.
 */
public final class ItemGroup extends ActualDatasetInfo {
    public HashMap entryIndex;
    public ArrayList entries;

    public ItemGroup(int initialVersion) {
        super(initialVersion);
    }
}
