/*
 * Builds one typed reply object for ResourceModule.receive from a resource-module XML message. The
 * text of the Command element selects the type: GetResource_RS gives a ModuleHeader, Upload_RS or
 * UploadLogFile_RS a DataMessage, Download_RS a FileRequest and GetThumbnail_RS a FileInfoRequest.
 * Later elements fill that object's fields, and the closing Body tag returns it. Parser errors, an
 * unknown command or a document that ends without a closing Body give null.
 */
package com.dorsaza.app.digistatmobile.modules.resource;

import app.media.WidgetConfig;

import app.messages.DataMessage;
import app.messages.FileInfoRequest;
import app.messages.FileRequest;
import app.messages.ModuleHeader;

import xml.CommandResponse;
import xml.ParsedMessage;

import app.modules2.DataModule;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class ResourceParser extends DataModule {
    @Override
    public final ParsedMessage parseCommand(String sourceModule, String destinationModule, XmlPullParser parser) {

        try {
            // cmdIn is the reply under construction. resourceHeader points to the same object only
            // for GetResource_RS, so its two fields can be set without casts.
            CommandResponse cmdIn = null;
            ModuleHeader resourceHeader = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Once a reply exists, its own parseElement gets the first chance at each
                        // element; when it reports the element as consumed, the type-specific
                        // checks below are skipped.
                        if (cmdIn != null && cmdIn.parseElement(parser, name)) {
                            break;
                        }
                        if (name.equalsIgnoreCase("Command")) {
                            // Moving one event forward lands on the element's text, so getText
                            // returns the value between the tags.
                            parser.next();
                            String command = parser.getText();

                            if (command.equalsIgnoreCase("GetResource_RS")) {
                                resourceHeader = new ModuleHeader();
                                cmdIn = resourceHeader;
                                // Blank defaults mean that receive gets empty strings rather than
                                // null when ID or Resource is missing.
                                resourceHeader.source = "";
                                resourceHeader.destination = "";
                            } else if (command.equalsIgnoreCase("Upload_RS")) {
                                cmdIn = new DataMessage();
                            } else if (command.equalsIgnoreCase("UploadLogFile_RS")) {
                                cmdIn = new DataMessage();
                            } else if (command.equalsIgnoreCase("Download_RS")) {
                                cmdIn = new FileRequest();
                                ((FileRequest) cmdIn).file = new WidgetConfig(0);
                            } else if (command.equalsIgnoreCase("GetThumbnail_RS")) {
                                cmdIn = new FileInfoRequest();
                                ((FileInfoRequest) cmdIn).fileInfo = new WidgetConfig(0);
                            }
                            // For an unknown command cmdIn stays null, every later field is
                            // ignored, and the closing Body returns null.
                            if (cmdIn != null) {
                                cmdIn.name = command;
                                cmdIn.source = sourceModule;
                                cmdIn.destination = destinationModule;
                            }
                        }
                        if (resourceHeader != null) {
                            if (name.equalsIgnoreCase("ID")) {
                                parser.next();
                                resourceHeader.source = parser.getText();
                            } else if (name.equalsIgnoreCase("Resource")) {
                                parser.next();
                                resourceHeader.destination = parser.getText();
                            }
                        } else if (cmdIn instanceof DataMessage) {
                            if (name.equalsIgnoreCase("FileID")) {
                                parser.next();
                                ((DataMessage) cmdIn).data = parser.getText();
                            } else if (name.equalsIgnoreCase("FileName")) {
                                // The file name is read but not stored
                                parser.next();
                                parser.getText();
                            }
                        } else if (cmdIn instanceof FileRequest) {
                            // Chunk fields map onto WidgetConfig as follows: FileID to
                            // backgroundColorLight, Sequence to height, Total to width, Frame
                            // (Base64 text) to dataSource, and Extension to backgroundColorDark.
                            // ResourceModule reads them back under the same names.
                            if (name.equalsIgnoreCase("FileID")) {
                                parser.next();
                                ((FileRequest) cmdIn).file.backgroundColorLight = parser.getText();
                            } else if (name.equalsIgnoreCase("Sequence")) {
                                parser.next();
                                ((FileRequest) cmdIn).file.height = Integer.valueOf(parser.getText());
                            } else if (name.equalsIgnoreCase("Total")) {
                                parser.next();
                                ((FileRequest) cmdIn).file.width = Integer.valueOf(parser.getText());
                            } else if (name.equalsIgnoreCase("Frame")) {
                                parser.next();
                                ((FileRequest) cmdIn).file.dataSource = parser.getText();
                            } else if (name.equalsIgnoreCase("Extension")) {
                                parser.next();
                                ((FileRequest) cmdIn).file.backgroundColorDark = parser.getText();
                            }
                        } else if (cmdIn instanceof FileInfoRequest) {
                            if (name.equalsIgnoreCase("FileID")) {
                                parser.next();
                                ((FileInfoRequest) cmdIn).fileInfo.backgroundColorLight = parser.getText();
                            } else if (name.equalsIgnoreCase("Sequence")) {
                                parser.next();
                                ((FileInfoRequest) cmdIn).fileInfo.height = Integer.valueOf(parser.getText());
                            } else if (name.equalsIgnoreCase("Total")) {
                                parser.next();
                                ((FileInfoRequest) cmdIn).fileInfo.width = Integer.valueOf(parser.getText());
                            } else if (name.equalsIgnoreCase("Frame")) {
                                parser.next();
                                ((FileInfoRequest) cmdIn).fileInfo.dataSource = parser.getText();
                            } else if (name.equalsIgnoreCase("Extension")) {
                                parser.next();
                                ((FileInfoRequest) cmdIn).fileInfo.backgroundColorDark = parser.getText();
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // Parsing stops at the end of Body, so no content after it is read.
                        if (name.equalsIgnoreCase("Body")) {
                            return cmdIn;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    default:
                        break;
                }

                // Advances to the next event; the field branches above have already moved past the
                // text of the elements they read.
                eventType = parser.next();
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            // Both parser and I/O failures discard any partly built reply and return null.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Reached only when the document ends without a closing Body element.
        return null;
    }
}
