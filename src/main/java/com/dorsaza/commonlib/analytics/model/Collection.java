/*
 * Bundles analytics events with device and source strings for serialization. The constructor sets
 * these and derives model by capitalizing the words of Build.MODEL through DeviceUtils.
 */
package com.dorsaza.commonlib.analytics.model;

import app.device.DeviceUtils;

import android.os.Build;

import java.io.Serializable;
import java.util.List;

public class Collection implements Serializable {

    public String version;
    public String sdk;
    public String model;
    public String firmware;

    public List<Event> events;

    public String source;
    public String device;

    public Collection(String device, String source, List<Event> events) {
        this.events = events;
        this.device = device;
        this.source = source;

        this.model = DeviceUtils.capitalizeWords(Build.MODEL);
    }
}
