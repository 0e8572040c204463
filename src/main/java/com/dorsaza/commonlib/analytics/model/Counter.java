/*
 * An Event carrying one measure, named after countLabel, set to one.
 */
package com.dorsaza.commonlib.analytics.model;

public class Counter<S extends Enum<S>, T extends Enum<T>> extends Event {
    public Counter(S sourceLabel, T countLabel) {
        super(sourceLabel);
        count(countLabel.name());
    }
}
