/*
 * Keeps the waveform state the display needs and forwards every change to subscribers. System
 * options arrive through onDataUpdated, where a format string XML, a comma separated sort list and
 * a theme XML are each parsed into a fresh collection. That collection is copied into a final
 * field and pushed to the listener4 view of every subscriber. Server messages arrive through
 * receive: a CategoryList refreshes the bed configuration map and attaches it to each subscriber's
 * beds, and a ProductList passes waveform data straight through. Every subscriber is cast to
 * SCMModule, so each one must be one.
 */
package com.dorsaza.app.digistatmobile.modules.waveform;

import app.archive.Logger2;
import device.Bed;
import app.data.catalog.CategoryList;
import app.data.catalog.EmptyResponse;
import app.data.catalog.EmptyResult;
import app.data.catalog.ProductList;
import app.error.ErrorInfo;
import logging.LogHelper;
import xml.ParsedMessage;
import listeners.ModuleListener;
import app.modules2.ModuleBase;
import app.scan2.BedCount;
import app.scan2.DisplayStyle;
import app.scan2.TypedParams;
import app.settings2.PropertyEntry;
import app.tasks.FenneLiaView;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds waveform configuration and display options, and pushes each change to the FenneLiaView
 * of subscribed SCMModule instances.
 */
public class WaveformModule extends ModuleBase {

    /**
     * Keyed by BedCount.bedId. It is cleared and refilled only when a status reply is OK, and a
     * repeated bed id keeps the last entry.
     */
    public final HashMap bedCounts = new HashMap<>(); // Waveform config per bed id
    /**
     * Holds one TypedParams per DeviceWaveformFormatString element, in document order, and is
     * replaced in place on each format option update.
     */
    public final ArrayList paramFormats = new ArrayList<>(); // Waveform param formats per device type
    /**
     * Maps a waveform id to its position in the comma separated list. For example, "ECG,SpO2"
     * gives ECG→0 and SpO2→1.
     */
    public final HashMap sortOrder = new HashMap<>(); // Sort order for display
    /**
     * Keyed by DisplayStyle.id. When several themes share an id, the first one parsed is kept.
     */
    public final HashMap displayStyles = new HashMap<>(); // Waveform themes per id

    /** Requests the waveform status of all beds once bootstrap completed without error */
    @Override
    public final void onBootstrapCompleted(ErrorInfo error) {
        super.onBootstrapCompleted(error);
        // Sent only when bootstrap succeeded. sendMessageAsync takes the complete message envelope
        // as text, with an empty Body.
        if (error == null) {
            ((DGMService) serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Waveform</SourceModule><DestinationModule>WaveformManager</DestinationModule><Command>GetWaveformsStatus_RQ</Command><Body /></MobileMessage>");
        }
    }

    /** Applies the waveform related system options */
    @Override
    public final void onDataUpdated(PropertyEntry data) {

        // Option names are matched case-insensitively. Any other name is ignored without touching
        // state or listeners.
        if (data.name.equalsIgnoreCase("WaveformsFormatString")) {
            ArrayList beds = new ArrayList<>();

            // A null or empty value leaves beds empty, so the stored formats are cleared and
            // subscribers receive an empty list.
            if (!(data.value == null || data.value.isEmpty())) {
                String sysopt = data.value;
                beds = new ArrayList<>();
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser xpp = xmlFactoryObject.newPullParser();
                    xpp.setInput(new StringReader(sysopt));
                    TypedParams formats = null;
                    ArrayList params = null;

                    int ev = xpp.getEventType();
                    do {
                        String tagName = xpp.getName();
                        switch (ev) {
                            case XmlPullParser.START_TAG:
                                // Each device element starts fresh lists, and its Type attribute
                                // is read with no namespace.
                                if (tagName.equalsIgnoreCase("DeviceWaveformFormatString")) {
                                    formats = new TypedParams();
                                    formats.params = new ArrayList<>();
                                    params = new ArrayList<>();
                                    formats.typeName = xpp.getAttributeValue(null, "Type");
                                }
                                else if (tagName.equalsIgnoreCase("ParamId")) {
                                    // A ParamId outside any device element is skipped. This break
                                    // leaves only the switch, so the loop goes on.
                                    if (formats == null) break;
                                    xpp.next();
                                    params.add(xpp.getText());
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (tagName.equalsIgnoreCase("DeviceWaveformFormatString")) {
                                    if (formats == null) break;
                                    // Ids are copied into the TypedParams only at the closing tag.
                                    // For example, Type "X" with ParamId A and B gives typeName
                                    // "X" and params [A, B].
                                    formats.params.addAll(params);
                                    beds.add(formats);
                                }
                                break;
                        }
                    }
                    while ((ev = xpp.next()) != XmlPullParser.END_DOCUMENT);
                } catch (Exception e) {
                    // Any exception ends parsing, but device elements completed before it stay in
                    // beds and are still published below.
                    e.printStackTrace();
                }
            }
            else {
                LogHelper.logConcat("Empty sysopt: ", data.name, "WaveformModule");
            }

            // Clearing and refilling the final list keeps the same object, so the view receives
            // the same reference each time.
            paramFormats.clear();
            paramFormats.addAll(beds);
            for (ModuleListener modeListener : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
                SCMModule listener = (SCMModule) modeListener;
                Logger2.info("SCMModule", "onWaveformsParamsFormatString");
                if (listener.listener4 != null) {
                    ((FenneLiaView) listener.listener4).showReadings(paramFormats);
                }
            }
        }
        // Comma separated waveform ids giving the display order
        else if (data.name.equalsIgnoreCase("WaveformsSortingList")) {

            HashMap orderList = new HashMap<>();
            if (!(data.value == null || data.value.isEmpty())) {
                String sysopt = data.value;
                orderList = new HashMap<>();
                if (sysopt != null && !sysopt.isEmpty()) {
                    // The index counts positions in the raw split, blanks included. For "ECG,
                    // ,SpO2,ECG" the map becomes ECG→0 and SpO2→2: the blank at 1 is skipped and
                    // the second ECG keeps the first index.
                    String[] ids = sysopt.split("\\,");
                    for (int index = 0; index < ids.length; index++) {
                        String id = ids[index].trim();
                        if (id.isEmpty()) continue;
                        if(orderList.containsKey(id)) continue;
                        orderList.put(id, Integer.valueOf(index));
                    }
                }
            }

            // The same map object is refilled each time. A null or empty option leaves it empty.
            sortOrder.clear();
            sortOrder.putAll(orderList);
            for (ModuleListener modeListener : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
                SCMModule listener = (SCMModule) modeListener;
                Logger2.info("SCMModule", "onWaveformsParamsFormatString");
                if (listener.listener4 != null) {
                    ((FenneLiaView) listener.listener4).showDataMap(sortOrder);
                }
            }
        }
        else if (data.name.equalsIgnoreCase("WaveformsTheme")) {
            ArrayList styles = new ArrayList<>();
            if (!(data.value == null || data.value.isEmpty())) {
                String sysopt = data.value;
                styles = new ArrayList<>();
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser xpp = xmlFactoryObject.newPullParser();
                    xpp.setInput(new StringReader(sysopt));
                    DisplayStyle style = null;

                    int ev = xpp.getEventType();
                    do {
                        String tagName = xpp.getName();
                        switch (ev) {
                            case XmlPullParser.START_TAG:

                                // Required
                                if (tagName.equalsIgnoreCase("Waveform")) {
                                    // Child tags are read only after a <Waveform> has opened.
                                    // Before that, style is null and they are ignored.
                                    style = new DisplayStyle();
                                } else if (style != null) { // Optional
                                    if (tagName.equalsIgnoreCase("Id")) {
                                        xpp.next();
                                        String text = xpp.getText();
                                        // A null text falls back to id "0", so all such styles
                                        // share one key in displayStyles.
                                        if (text != null)
                                            style.id = text;
                                        else
                                            style.id = "0";
                                    } else if (tagName.equalsIgnoreCase("ForeColor")) {
                                        xpp.next();
                                        style.foreColor = xpp.getText();
                                    } else if (tagName.equalsIgnoreCase("BackColor")) {
                                        xpp.next();
                                        style.backColor = xpp.getText();
                                    } else if (tagName.equalsIgnoreCase("FontColor")) {
                                        xpp.next();
                                        style.fontColor = xpp.getText();
                                    } else if (tagName.equalsIgnoreCase("CursorColor")) {
                                        xpp.next();
                                        style.cursorColor = xpp.getText();
                                    } else if (tagName.equalsIgnoreCase("PenSize")) {
                                        xpp.next();
                                        String text = xpp.getText();
                                        // Integer.valueOf throws NumberFormatException on
                                        // non-numeric text. The catch below then ends parsing,
                                        // keeping the styles already closed.
                                        if (text != null)
                                            style.penSize = Integer.valueOf(text);
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (tagName.equalsIgnoreCase("Waveform")) {
                                    if (style == null) break;
                                    // A style is added only at </Waveform>, after its children
                                    // have been read.
                                    styles.add(style);
                                }
                                break;
                        }
                    }
                    while ((ev = xpp.next()) != XmlPullParser.END_DOCUMENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Rebuilt from scratch each time. The containsKey check keeps the first style for a
            // repeated id, so of two styles with Id "1" the earlier one stays.
            displayStyles.clear();
            for (Object o : styles) {
                DisplayStyle style = (DisplayStyle) o;
                if (!displayStyles.containsKey(style.id))
                    displayStyles.put(style.id, style);
            }

            for (ModuleListener modeListener : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
                SCMModule listener = (SCMModule) modeListener;
                Logger2.info("SCMModule", "onWaveformTheme");
                if (listener.listener4 != null) {
                    ((FenneLiaView) listener.listener4).showVitalsMap(displayStyles);
                }
            }

        }
    }

    /** Returns true when the message was handled */
    @Override
    public final boolean receive(ParsedMessage commandData) {

        // commandData must not be null, because its class name is logged before any check.
        Logger2.verbose("WaveformModule", "onCommandReceived: " + commandData.getClass().getSimpleName());

        if (commandData instanceof CategoryList) { // WaveformConfig bed List
            CategoryList codeData = (CategoryList)commandData;
            ErrorInfo error = null;
            // On failure, bedCounts is left as it was and the error is built from the reply.
            if (codeData.isOk()) {
                bedCounts.clear();
                // Add array of bedID\Count pairs
                for (BedCount c : (ArrayList<BedCount>) codeData.children) {
                    // A bed id seen twice keeps the later BedCount.
                    bedCounts.put(c.bedId, c);
                }
            } else {
                error = new ErrorInfo(codeData);
            }
            for (ModuleListener modeListener : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
                SCMModule listener = (SCMModule) modeListener;

                // A fresh list for each subscriber, filled only from that subscriber's own beds.
                ArrayList beds = new ArrayList<>();
                if (error != null) {
                    Logger2.verbose("SCMModule", String.format("onWaveformsConfig: error=%s", error));
                    if (listener.listener4 != null) {
                        ((FenneLiaView) listener.listener4).updateDevices(error, beds);
                    }
                    // On error, each subscriber gets the error with an empty list and the bed
                    // matching is skipped.
                    continue;
                }

                Logger2.verbose("SCMModule", String.format("onWaveformsConfig: config=%s", bedCounts));
                Logger2.verbose("SCMModule", "onWaveformsConfig: beds=" + listener.bedList.size());
                // Each bed gets its BedCount or null, so a bed missing from the reply loses older
                // data. With bedList [B1, B2] and only B2 in bedCounts, B1.patientInfo becomes
                // null and beds holds B2's count.
                for (Bed bed : (ArrayList<Bed>) listener.bedList) {
                    if (bedCounts.containsKey(bed.getBedId())) {
                        bed.patientInfo = (BedCount) bedCounts.get(bed.getBedId());
                        beds.add(bed.patientInfo);
                    }
                    else {
                        bed.patientInfo = null;
                    }
                }

                Logger2.verbose("SCMModule", "onWaveformsConfig: arrWaveformConfigs=" + beds.size() + ", listener: " + (listener.listener4 == null ? "null" : listener.listener4.getClass().getSimpleName()));
                // Nothing is pushed when none of the subscriber's beds has a config.
                if (beds.size() > 0) {
                    if (listener.listener4 != null) {
                        ((FenneLiaView) listener.listener4).updateDevices(error, beds);

                    }
                }

            }
        }
        else if (commandData instanceof EmptyResult) {
            // Start responses carry nothing for the listeners
            for (ModuleListener modeListener : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
            }
        }
        else if (commandData instanceof EmptyResponse) {
            // Stop responses carry nothing for the listeners
            for (ModuleListener modeListener : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
            }
        }
        else if (commandData instanceof ProductList) {
            ProductList codeData = (ProductList) commandData;
            for (ModuleListener modeListener : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
                // Every subscriber gets the same list object taken from the message.
                ArrayList data = codeData.products;
                SCMModule listener = (SCMModule) modeListener;
                Logger2.debug("SCMModule", String.format(Locale.getDefault(), "onWaveforms: %d", Integer.valueOf(data.size())));
                // An empty waveform list is not pushed.
                if (data.size() > 0) {
                    if (listener.listener4 != null) {
                        ((FenneLiaView) listener.listener4).showNotes(data);
                    }
                }
            }
        }
        else {
            // False reports the message as unhandled. Every matched type returns true, even when
            // no listener is called.
            return false;
        }
        return true;
    }

}
