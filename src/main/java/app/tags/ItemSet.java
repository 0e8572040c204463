package app.tags;

import core.BaseDomainItem;
import core.SimpleDomainItem;

import java.util.ArrayList;
import java.util.Iterator;

import app.diary.model2.ItemEntry;

/**
 * Named set of entries. The raw list holds ItemEntry objects, as the casts below assume.
 */
public final class ItemSet extends BaseDomainItem {
    public String title = "";
    public final ArrayList entries = new ArrayList();

    // Adds an entry unless one with the same name (ignoring case) already exists.
    public final void addEntry(String str) {
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            if (((ItemEntry) it.next()).text.equalsIgnoreCase(str)) {
                return;
            }
        }
        ItemEntry itemEntry = new ItemEntry();
        itemEntry.text = str;
        this.entries.add(itemEntry);
    }

    /**
     * Removes only the first entry whose name matches, ignoring case. Returning right after the
     * remove means the iterator is never advanced after the list has changed.
     */
    public final void removeEntry(String str) {
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            ItemEntry itemEntry = (ItemEntry) it.next();
            if (itemEntry.text.equalsIgnoreCase(str)) {
                this.entries.remove(itemEntry);
                return;
            }
        }
    }

    public ItemSet() {
    }

    public ItemSet(SimpleDomainItem simpleDomainItem) {
        super(simpleDomainItem);
    }
}
