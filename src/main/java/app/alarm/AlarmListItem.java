package app.alarm;

import java.util.ArrayList;

import core.DomainItem;
import core.DomainItemContainer;
import storage.FileEntry;

/**
 * A bed and its patient with the indications that the server holds for the patient, and the count
 * text its row shows.
 */
public final class AlarmListItem extends DomainItemContainer {

    public final ArrayList<FileEntry> indications = new ArrayList<>();

    public String countText = "";

    public AlarmListItem() {
    }

    public AlarmListItem(DomainItem item) {
        super(item);
    }

    public final int getAlarmCount() {
        return this.indications.size();
    }
}
