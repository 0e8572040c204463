/*
 * Parser module for domain status messages that never builds a message: parseCommand returns null
 * for every input.
 */
package com.dorsaza.app.digistatmobile.modules.domainstatus;

import xml.ParsedMessage;

import app.modules2.DataModule;

import org.xmlpull.v1.XmlPullParser;

public class DomainStatusParser extends DataModule {
	@Override
	public final ParsedMessage parseCommand(String namespace, String version, XmlPullParser input) {
		return null;
	}
}
