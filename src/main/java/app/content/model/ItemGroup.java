package app.content.model;

import app.dataset.ActualDatasetInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The entry list and lookup map start null until assigned.
 */
public final class ItemGroup extends ActualDatasetInfo {
    public String id;
    public String name;
    public String date;
    public String status;
    public String groupKey;
    public HashMap<String, EntryDraft> entryIndex;
    public ArrayList entries;

    public ItemGroup() {
    }

    public ItemGroup(int initialVersion) {
        super(initialVersion);
    }
}
