/*
 * Holds one indicator's value, range fields and its option and media items, which
 * EntryDraft.toMeasurement and Indicator.toMeasurement fill. Several string fields double as flags
 * parsed with ToastUtils.parseBool, such as startTime for isOptional and canBeRequestedText in
 * toString.
 */
package app.content.model;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.util.ToastUtils;

import java.util.ArrayList;

/**
 * A Measurement consists of the meta-information about an indicator,
 * a value range with some meta-information, and optional option and media items.
 */
public final class Measurement {
    public static final int KIND_NONE = 0;

    public String typeCode;
    public String id;
    public String label;
    public String sdId;
    public String name;
    public String value;

    //
    public String unit = "";
    public String alias = "";
    public String startTime;
    public String maxValue;
    public String minValue;
    public String canBeRequestedText = "";
    public String rangeText = "";
    public String rangeNote = "";
    public String description;
    public String color;
    public boolean enabled = true;
    public final ArrayList<ChoiceItem> dataItems = new ArrayList<>();
    public final ArrayList<MediaItem> mediaItems = new ArrayList<>();
    public String fallbackText = null;

    public Measurement() {
    }

    /**
     * Items of any other type are still added; the check only logs a warning.
     */
    public void addMediaItem(MediaItem newItem)
    {
        final int mediaType = newItem.mediaType;
        // only audio (2) and image (3) items are expected
        if ((mediaType != 2) && (mediaType != 3)) {
            Logger2.warn("g", "addMediaItem: WARN: check media type! " + newItem);
        }
        mediaItems.add(newItem);
    }

    public boolean hasMediaItems() {
        return (mediaItems != null) && (mediaItems.size() > 0);
    }

    public boolean isSpecialType() {
        // True only when ViewUtils.typeOf maps typeCode to 7 or 8.
        return (ViewUtils.typeOf(typeCode) == 7) || (ViewUtils.typeOf(typeCode) == 8);
    }

    /**
     * An item is optional unless its required flag is set.
     */
    public boolean isOptional() {
        // startTime serves as the required flag here: a value parsed as true makes the item not
        // optional, and anything else makes it optional.
        return !ToastUtils.parseBool(startTime);
    }

    @Override
    public String toString() {
        // The type is shown by name via ViewUtils.typeName.
        return "{" + "ID: " + id + ", " + "name: " + name + ", " + "value: " + value + ", " + "type: " + ViewUtils.typeName(ViewUtils.typeOf(typeCode)) + ", " + "unit: " + unit + ", " + "min: " + minValue + ", " + "max: " + maxValue + ", " + "canBeRequested: " + ToastUtils.parseBool(canBeRequestedText) + "}";
    }
}
