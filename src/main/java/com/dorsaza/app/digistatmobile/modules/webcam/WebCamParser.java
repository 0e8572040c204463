/*
 * Builds one holder from a WebCamManager message, choosing its type by the text of the Command
 * element. UpdateCameraPrivacyStatus_RQ gives a PayloadHolder, GetCameraPrivacyStatus_RS an
 * ItemListHolder, GetSingleCameraPrivacyStatus_RS a ResponseHolder and SetCameraPrivacyStatus_RS a
 * DataHolder. CameraPrivacyStatus tags then create DataRecords, whose BedId, ActivationDate and
 * Duration children fill label, timestamp and count. The holder is returned at the Body end tag.
 * Any other command text leaves it null, and null is also returned when the document ends first or
 * on a parse or number error.
 */
package com.dorsaza.app.digistatmobile.modules.webcam;

import xml.ParsedMessage;
import app.modules2.DataModule;
import app.payload.DataHolder;
import app.payload.ItemListHolder;
import app.payload.PayloadHolder;
import app.payload.ResponseHolder;
import records.DataRecord;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebCamParser extends DataModule {

	@Override
	public final ParsedMessage parseCommand(String sourceModule, String destinationModule, XmlPullParser parser) {
		try{
			int current = parser.getEventType();
			ParsedMessage command = null;
			DataRecord data = null;

			while(current != XmlPullParser.END_DOCUMENT){
				ParsedMessage payload = null;
				String name = parser.getName();

				switch(current){
					case XmlPullParser.START_TAG:
						// Once a holder exists, its parseElement gets each start tag first, and
						// this code handles the tag only when that returns false.
						if((command == null) || (command.parseElement(parser, name) != true)){
							if(name.equalsIgnoreCase("Command") == true){
								parser.next();

								String text = parser.getText();

								if(text.equalsIgnoreCase("UpdateCameraPrivacyStatus_RQ") == true){
									PayloadHolder update = new PayloadHolder();
									command = update;
									update.data = null;
								} else if(text.equalsIgnoreCase("GetCameraPrivacyStatus_RS") == true){
									ItemListHolder list = new ItemListHolder();
									command = list;
									list.items = new ArrayList();
								} else if(text.equalsIgnoreCase("GetSingleCameraPrivacyStatus_RS") == true){
									ResponseHolder single = new ResponseHolder();
									command = single;
									single.data = null;
								} else if(text.equalsIgnoreCase("SetCameraPrivacyStatus_RS") == true){
									DataHolder set = new DataHolder();
									command = set;
									set.payload = null;
								}

								// Source and destination come from the caller's arguments, not
								// from the body.
								if(command != null){
									command.name = text;
									command.source = sourceModule;
									command.destination = destinationModule;
								}
							}

							if(command instanceof PayloadHolder){
								payload = (PayloadHolder)command;

								// BedId, ActivationDate and Duration are written into the record
								// made by the preceding CameraPrivacyStatus tag.
								if(name.equalsIgnoreCase("CameraPrivacyStatus") == true)
									((PayloadHolder)payload).data = new DataRecord();
								else if(name.equalsIgnoreCase("BedId") == true){
									parser.next();
									((PayloadHolder)payload).data.label = parser.getText();
								} else if(name.equalsIgnoreCase("ActivationDate") == true){
									// ActivationDate must be an integer that fits a long. Text
									// like "12:30" throws NumberFormatException, which is caught
									// below, and the whole message becomes null.
									parser.next();
									((PayloadHolder)payload).data.timestamp = Long.valueOf(parser.getText());
								} else if(name.equalsIgnoreCase("Duration") == true){
									parser.next();
									((PayloadHolder)payload).data.count = Integer.valueOf(parser.getText());
								}
							} else if(command instanceof ItemListHolder){
								payload = (ItemListHolder)command;

								// In a list reply, each CameraPrivacyStatus starts a fresh record
								// in data, and children seen before the first record are skipped.
								if(name.equalsIgnoreCase("CameraPrivacyStatusList") == true)
									((ItemListHolder)payload).items = new ArrayList();
								else if(name.equalsIgnoreCase("CameraPrivacyStatus") == true)
									data = new DataRecord();
								else if((name.equalsIgnoreCase("BedId") == true) && (data != null)){
									parser.next();
									data.label = parser.getText();
								} else if((name.equalsIgnoreCase("ActivationDate") == true) && (data != null)){
									parser.next();
									data.timestamp = Long.valueOf(parser.getText());
								} else if((name.equalsIgnoreCase("Duration") == true) && (data != null)){
									parser.next();
									data.count = Integer.valueOf(parser.getText());
								}
							} else if(command instanceof DataHolder){
								payload = (DataHolder)command;

								if(name.equalsIgnoreCase("CameraPrivacyStatus") == true)
									((DataHolder)payload).payload = new DataRecord();
								else if(name.equalsIgnoreCase("BedId") == true){
									parser.next();
									((DataHolder)payload).payload.label = parser.getText();
								} else if(name.equalsIgnoreCase("ActivationDate") == true){
									parser.next();
									((DataHolder)payload).payload.timestamp = Long.valueOf(parser.getText());
								} else if(name.equalsIgnoreCase("Duration") == true){
									parser.next();
									((DataHolder)payload).payload.count = Integer.valueOf(parser.getText());
								}
							} else if(command instanceof ResponseHolder){
								payload = (ResponseHolder)command;

								if(name.equalsIgnoreCase("CameraPrivacyStatus") == true)
									((ResponseHolder)payload).data = new DataRecord();
								else if(name.equalsIgnoreCase("BedId") == true){
									parser.next();
									((ResponseHolder)payload).data.label = parser.getText();
								} else if(name.equalsIgnoreCase("ActivationDate") == true){
									parser.next();
									((ResponseHolder)payload).data.timestamp = Long.valueOf(parser.getText());
								} else if(name.equalsIgnoreCase("Duration") == true){
									parser.next();
									((ResponseHolder)payload).data.count = Integer.valueOf(parser.getText());
								}
							}
						}

						break;
					case XmlPullParser.END_TAG:
						// Returning at the Body end tag leaves anything after Body unread.
						if(name.equalsIgnoreCase("Body") == true) return command;

						// A list record is appended when its CameraPrivacyStatus element closes,
						// so a status without that end tag is lost.
						if(command instanceof ItemListHolder){
							if(name.equalsIgnoreCase("CameraPrivacyStatus") == true)
								((ItemListHolder)command).items.add(data);
						}

						break;
					default:
						break;
				}

				current = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Reached when the document ends without a Body end tag, or after a caught exception.
		return null;
	}
}
