/*
 * Converts a draft entry into a Measurement, turning each ItemOption into a ChoiceItem and each
 * MediaEntry into a MediaItem that is added through Measurement.addMediaItem.
 */
package app.content.model;

import app.archive.Logger2;
import chart2.ArrayUtils;
import app.util.ToastUtils;

import java.util.ArrayList;

/**
 * Draft of an entry that can be turned into a Measurement
 */
public final class EntryDraft {
    public String id;
    public String paId;
    public String sdId;
    public String name;
    public String value;
    public String unit;

    public String maxValue;
    public String minValue;
    public String expireText;
    public String startTime;
    public String interval;
    public String description;
    public ArrayList optionItems;
    public ArrayList mediaItems;

    /**
     * Both optionItems and mediaItems must be non-null, with elements of type ItemOption and
     * MediaEntry, since each loop calls size() and casts every element.
     */
    public Measurement toMeasurement() {
        Measurement result = new Measurement();
        result.id = this.id;
        result.name = name;
        result.label = interval;
        result.sdId = sdId;
        result.typeCode = paId;
        result.value = value;
        result.unit = unit;
        result.startTime = startTime;
        result.maxValue = maxValue;
        result.minValue = minValue;
        result.description = description;
        for (int i = 0; i < optionItems.size(); ++i) {
            ItemOption oi = (ItemOption) optionItems.get(i);
            ChoiceItem ci = new ChoiceItem();
            ci.id = oi.id;
            ci.label = oi.label;
            ci.scoreText = oi.value;
            // The option's color string is parsed as the checked flag, while its scoreText becomes
            // the item's color.
            ci.setChecked(ToastUtils.parseBool(oi.color));
            ci.color = oi.scoreText;
            result.dataItems.add(ci);
        } // for
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaEntry b = (MediaEntry) mediaItems.get(i);
            // A decrementChecked result of 2 gives a type 3 item and 1 gives type 2; any other
            // result gives type 1 and logs a warning.
            int xx = ArrayUtils.decrementChecked(b.mediaType);
            MediaItem vi;
            if (xx == 2) {
                vi = new MediaItem(3);
            } else if (xx == 1) {
                vi = new MediaItem(2);
            } else {
                vi = new MediaItem(1);
                Logger2.warn("c", "toVSEditableDatasetMediaItem: WARN: no type specified");
            }
            vi.durationCode = b.first;
            vi.mediaId = null;
            vi.filename = b.second;
            vi.durationSeconds = b.third;
            // Overwrites the type chosen above with the entry's raw value, so addMediaItem checks
            // that value.
            vi.mediaType = b.mediaType;
            result.addMediaItem(vi);
        } // for
        return result;
    }
}
