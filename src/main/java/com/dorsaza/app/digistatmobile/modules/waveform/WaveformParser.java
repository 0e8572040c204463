/*
 * Turns one waveform message from a positioned XML pull parser into a CommandResponse. The
 * <Command> text picks one of four types: a config reply that collects BedCount entries, start and
 * stop replies that keep nothing, and a waveform data message that collects WaveformInfo samples.
 * Each entry is created on its opening tag, filled from its child elements and added at its
 * closing tag. The result is returned at </Body>. Null comes back for an unrecognised first
 * command, a document without </Body> or a parse error.
 */
package com.dorsaza.app.digistatmobile.modules.waveform;

import app.data.catalog.CategoryList;
import app.data.catalog.EmptyResponse;
import app.data.catalog.EmptyResult;
import app.data.catalog.ProductList;
import xml.CommandResponse;
import xml.ParsedMessage;
import app.modules2.DataModule;
import app.scan2.BedCount;
import app.scan2.WaveformInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no fields; all state lives in the locals of parseCommand.
 */
public class WaveformParser extends DataModule {

    @Override
    public final ParsedMessage parseCommand(String sourceModule, String destinationModule, XmlPullParser xpp) {
        try {
            BedCount bedCount = null;
            WaveformInfo waveformData = null;
            // Typed as CommandResponse so that name, source and destination can be set in one
            // place once the command is known.
            CommandResponse data = null;

            int ev = xpp.getEventType();
            for (; ev != XmlPullParser.END_DOCUMENT; ev = xpp.next()) {
                String tagName = xpp.getName();
                switch (ev) {
                    case XmlPullParser.START_TAG:

                        // The result object gets first chance at each element, and true skips the
                        // matching below.
                        if (data != null && data.parseElement(xpp, tagName)) {
                            // Response-specific data handled
                            break;
                        }

                        if (tagName.equalsIgnoreCase("Command")) {
                            xpp.next();
                            String commandText = xpp.getText();

                            // Matched case-insensitively. An unknown command leaves data
                            // unchanged, which the null check below guards.
                            if (commandText.equalsIgnoreCase("GetWaveformsStatus_RS")) {
                                CategoryList codeCatRS = new CategoryList();
                                // Created here and again at <WaveformConfigList>, so a reply
                                // without that element still has an empty list to add to.
                                codeCatRS.children = new ArrayList();
                                data = codeCatRS;
                            } else if (commandText.equalsIgnoreCase("WaveformStart_RS")) {
                                EmptyResult response = new EmptyResult();
                                data = response;
                            } else if (commandText.equalsIgnoreCase("WaveformStop_RS")) {
                                EmptyResponse waveStopResponse = new EmptyResponse();
                                data = waveStopResponse;
                            } else if (commandText.equalsIgnoreCase("WaveformData_RQ")) {
                                ProductList codeProdRQ = new ProductList();
                                codeProdRQ.products = new ArrayList();
                                data = codeProdRQ;
                            }

                            if (data != null) {
                                data.name = commandText;
                                data.source = sourceModule;
                                data.destination = destinationModule;
                            }
                        }

                        if (data instanceof CategoryList) {
                            if (tagName.equalsIgnoreCase("WaveformConfigList")) {
                                ((CategoryList) data).children = new ArrayList();
                            } else if (tagName.equalsIgnoreCase("WaveformConfig")) {
                                // These defaults mean a config without BedId or Count still
                                // carries "" and 0.
                                bedCount = new BedCount();
                                bedCount.bedId = "";
                                bedCount.count = 0;
                            } else if (tagName.equalsIgnoreCase("BedId")) {
                                // Without an open config the tag is ignored. The break leaves the
                                // switch, not the loop.
                                if (bedCount == null) break;
                                xpp.next();
                                bedCount.bedId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Count")) {
                                if (bedCount == null) break;
                                xpp.next();
                                // Integer.valueOf throws NumberFormatException on non-numeric
                                // text. It is not among the caught exceptions, so it reaches the
                                // caller. Frequency, Multiplier and AcquisitionTime behave the
                                // same way.
                                bedCount.count = Integer.valueOf(xpp.getText());
                            }

                        } else if (data instanceof EmptyResult) {
                            // The ID text is read but not stored, so start and stop replies carry
                            // only the command fields.
                            if (tagName.equalsIgnoreCase("ID")) {
                                xpp.next();
                                xpp.getText();
                            }
                        } else if (data instanceof EmptyResponse) {
                            if (tagName.equalsIgnoreCase("ID")) {
                                xpp.next();
                                xpp.getText();
                            }
                        } else if (data instanceof ProductList) {
                            if (tagName.equalsIgnoreCase("WaveformList")) {
                                ((ProductList) data).products = new ArrayList();
                            } else if (tagName.equalsIgnoreCase("Waveform")) {
                                // Each <Waveform> starts a new object; the previous one was added
                                // at its closing tag.
                                waveformData = new WaveformInfo();
                            } else if (tagName.equalsIgnoreCase("BedID")) {
                                if (waveformData == null) break;
                                xpp.next();
                                String id = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Name")) {
                                if (waveformData == null) break;
                                xpp.next();
                                waveformData.name = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Unit")) {
                                if (waveformData == null) break;
                                xpp.next();
                                waveformData.unit = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("UnitID")) {
                                if (waveformData == null) break;
                                xpp.next();
                                waveformData.unitId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("DeviceID")) {
                                if (waveformData == null) break;
                                xpp.next();
                                waveformData.deviceId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Frequency")) {
                                if (waveformData == null) break;
                                xpp.next();
                                waveformData.frequency = Integer.valueOf(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("Multiplier")) {
                                if (waveformData == null) break;
                                xpp.next();
                                waveformData.multiplier = Float.valueOf(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("AcquisitionTime")) {
                                if (waveformData == null) break;
                                xpp.next();
                                waveformData.acquisitionTime = Long.valueOf(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("ParamID")) {
                                if (waveformData == null) break;
                                xpp.next();
                                waveformData.paramId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Data")) {
                                if (waveformData == null) break;
                                xpp.next();
                                String dataText = xpp.getText();
                                // Comma separated samples become floats in order. For example,
                                // "1.5,2,-0.25" gives {1.5, 2.0, -0.25}.
                                String[] values = dataText.split(",");
                                if (values.length > 0) {
                                    waveformData.data = new float[values.length];
                                    for (int i = 0; i < values.length; i++) {
                                        waveformData.data[i] = Float.valueOf(values[i]);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Checked first, so </Body> returns the result before any type branch runs
                        // and reading stops.
                        if (tagName.equalsIgnoreCase("Body")) {
                            return data;
                        }

                        else if (data instanceof CategoryList) {
                            // Added only at </WaveformConfig>, after BedId and Count have been
                            // read.
                            if (tagName.equalsIgnoreCase("WaveformConfig")) {
                                ((CategoryList) data).children.add(bedCount);
                            }
                        }

                        else if (tagName.equalsIgnoreCase("Waveform")) {
                            // Reached only when data is not a CategoryList, because of the else
                            // chain. The WaveformInfo added is the one the last <Waveform>
                            // created.
                            if (data instanceof ProductList) {
                                ((ProductList) data).products.add(waveformData);
                            }
                        }

                        break;
                }
            }
        } catch (XmlPullParserException e) {
            // Parse and read errors are printed and fall through to return null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
