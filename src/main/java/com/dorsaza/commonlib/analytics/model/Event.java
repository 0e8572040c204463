/*
 * Models one analytics event: an enum label kept as its name, a creation timestamp, and
 * string-keyed maps of measures and tags filled through chained adders. The enum-keyed overloads
 * convert keys and values with name() and delegate to the string versions, so both styles write to
 * the same maps.
 */
package com.dorsaza.commonlib.analytics.model;

import com.dorsaza.commonlib.analytics.schema.Measure;
import com.dorsaza.commonlib.analytics.schema.Tag;

import app.ui.util2.FileUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Event<TS extends Enum<TS>> implements Serializable {
    public Map<String, Object> measures;
    public Map<String, String> tags;

    public final String label;
    public final long timestamp;

    /**
     * Transient, so Java serialization drops it and toLabel returns null on a deserialized copy,
     * while label keeps the name.
     */
    private final transient TS mobjEnuVal;

    public Event(TS label) {
        this.measures = new HashMap<>();
        this.tags = new HashMap<>();
        this.timestamp = FileUtils.currentTime();

        this.label = label.name();
        this.mobjEnuVal = label;
    }

    public Event addMeasure(String key, Object value) {
        this.measures.put(key, value);
        return this;
    }

    /**
     * putAll overwrites existing keys with the incoming values.
     */
    public Event addMeasures(Map<String, Object> measures) {
        this.measures.putAll(measures);
        return this;
    }

    public Event addTag(String key, String value) {
        this.tags.put(key, value);
        return this;
    }

    public Event addTags(Map<String, String> tags) {
        this.tags.putAll(tags);
        return this;
    }

    /**
     * Stores 1 and overwrites any earlier value, so counting the same key twice still gives 1, not
     * 2.
     */
    public Event count(String key) {
        this.measures.put(key, 1);
        return this;
    }

    public String getTag(String key) {
        return tags.get(key);
    }

    public boolean hasTag(String key) {
        return tags.containsKey(key);
    }

    public TS toLabel() {
        return this.mobjEnuVal;
    }

    public Event trigger() {
        return this;
    }

    /*
    Schema-specific methods
     */
    public Event addMeasure(Measure key, Object value) {
        return this.addMeasure(key.name(), value);
    }

    public Event addTag(Tag key, String value) {
        return this.addTag(key.name(), value);
    }

    public <T extends Enum<T>> Event addTag(Tag key, T value) {
        return this.addTag(key.name(), value.name());
    }

    public <T extends Enum<T>> Event addTag(T key, String value) {
        return this.addTag(key.name(), value);
    }

    public <T extends Enum<T>, V extends Enum<V>> Event addTag(T key, V value) {
        return this.addTag(key.name(), value.name());
    }
}
