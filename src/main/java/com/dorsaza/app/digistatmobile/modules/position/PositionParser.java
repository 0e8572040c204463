/*
 * Reads a Position module XML message into one of four response objects, chosen by the text of its
 * Command element. Presence elements become Session entries, and each Position child fills a
 * SheetSettleHelper that is attached to the current Session. The response is returned when the
 * Body end tag is reached. Parse errors, or a document that ends without closing Body, return
 * null.
 */
package com.dorsaza.app.digistatmobile.modules.position;

import app.modules2.DataModule;
import xml.ParsedMessage;
import app.record.Session;
import app.ui.util.SheetSettleHelper;

import model.data.EntryList;
import model.data.ItemConfig;
import model.data.ItemList;
import model.data.SettingsState;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PositionParser extends DataModule {

	@Override
	public ParsedMessage parseCommand(String source, String destination, XmlPullParser mXPP) {
		// These hold state across pull events: si is the Presence being read and pd is the
		// Position inside it.
		ParsedMessage rsp = null;
		Session si = null;
		SheetSettleHelper pd = null;

		int type = 0;

		try {

			type = mXPP.getEventType();

			while(type != XmlPullParser.END_DOCUMENT) {

				String name = mXPP.getName();

				switch(type) {

					case XmlPullParser.START_TAG:

						// Once a response exists it gets the first chance to consume each start
						// tag; only tags it declines are handled below.
						if(rsp == null || !rsp.parseElement(mXPP, name)) {

							if(name.equalsIgnoreCase("Command")) {
								mXPP.next();
								String value = mXPP.getText();
								// UpdatePresenceFromCode_RS gives ItemConfig, GetPresences_RS
								// gives ItemList, UpdatePresences_RQ gives EntryList and
								// GetPositionFromCode_RS gives SettingsState; any other command
								// leaves rsp null.
								if(value.equalsIgnoreCase("UpdatePresenceFromCode_RS")) {
									rsp = new ItemConfig();
									((ItemConfig) rsp).settings = new Session();
								}
								else if(value.equalsIgnoreCase("GetPresences_RS")) {
									rsp = new ItemList();
									((ItemList) rsp).items = new ArrayList<>();
								}
								else if(value.equalsIgnoreCase("UpdatePresences_RQ")) {
									rsp = new EntryList();
									((EntryList) rsp).entries = new ArrayList<>();
								}
								else if(value.equalsIgnoreCase("GetPositionFromCode_RS")) {
									rsp = new SettingsState();
									new ArrayList<>();
								}
								if(rsp != null) {
									rsp.name = value;
									rsp.source = source;
									rsp.destination = destination;
								}
							}

							if(rsp instanceof ItemConfig || rsp instanceof EntryList || rsp instanceof ItemList || rsp instanceof SettingsState) {
								if(name.equalsIgnoreCase("Presence")) {
									si = new Session();
								}
								if(name.equalsIgnoreCase("Position")) {
									pd = new SheetSettleHelper();
								}
								else if(name.equalsIgnoreCase("PositionCode")) {
									mXPP.next();
									pd.settleCallback = mXPP.getText();
								}
								else if(name.equalsIgnoreCase("Lost")) {
									mXPP.next();
									pd.settlePosted = mXPP.getText().equalsIgnoreCase("true");
								}
								else if(name.equalsIgnoreCase("UUID")) {
									mXPP.next();
									// A non-integer UUID throws NumberFormatException, which only
									// the two parser exception types below do not catch.
									pd.targetState = Integer.valueOf(mXPP.getText());
								}
								else if(name.equalsIgnoreCase("Beds")) {
									mXPP.next();
									String pts = mXPP.getText();
									// Example: "B1;B2" adds two bed ids, while an empty string
									// adds one empty id.
									String[] beds = pts.split(";");
									for (int i = 0; i < beds.length; i++) {
										((ArrayList<String>) pd.sheet).add(beds[i]);
									}
								}
								else if(name.equalsIgnoreCase("Count")) {
									mXPP.next();
									si.count = Integer.valueOf(mXPP.getText());
								}
							}

						}

						break;

					case XmlPullParser.END_TAG:

						// Returning at the Body end ignores anything after it in the document.
						if(name.equalsIgnoreCase("Body")) {
							return rsp;
						}

						// The Position end attaches pd to si and the Presence end stores si, so
						// Position must sit inside Presence.
						if(rsp instanceof ItemList) {
							if(name.equalsIgnoreCase("Presence")) {
								((ItemList) rsp).items.add(si);
							}
							else if(name.equalsIgnoreCase("Position")) {
								si.details = pd;
							}
						}
						else if(rsp instanceof EntryList) {
							if(name.equalsIgnoreCase("Presence")) {
								((EntryList) rsp).entries.add(si);
							}
							else if(name.equalsIgnoreCase("Position")) {
								si.details = pd;
							}
						}
						else if(rsp instanceof ItemConfig) {
							if(name.equalsIgnoreCase("Presence")) {
								((ItemConfig) rsp).settings = si;
							}
							else if(name.equalsIgnoreCase("Position")) {
								si.details = pd;
							}
						}
						else if(rsp instanceof SettingsState) {
							if(name.equalsIgnoreCase("Position")) {
								// the parsed position is not stored in this response
							}
						}

						break;

				}

				type = mXPP.next();

			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

}
