/*
 * Turns one XML message, read event by event from a pull parser, into a typed ParsedMessage. The
 * text of the Command element picks the message class. Later Bed, patient, PatientSearchResult and
 * TagDecodeResult start tags open a fresh record, child tags copy their text into it, and the
 * matching end tag attaches that record to the message. The message itself gets first chance at
 * each start tag through parseElement. Parsing stops and returns the message at the closing Body
 * tag; reaching the document end, or a parser or I/O error, yields null.
 */
package com.dorsaza.app.digistatmobile.modules.domain;

import app.xml.BedsRequest;
import app.xml.CommandRequest;
import xml.IdHostView;
import app.xml.PatientSearchParams;
import app.xml.PatientSearchDetails;
import app.xml.PayloadHolder;
import app.xml.PlainRequest;
import app.xml.DeviceListRequest;
import app.xml.ValueRequest;
import app.xml.ResultListRequest;
import app.xml.ItemListHolder;
import app.xml.QueryHolder;
import app.xml.TextHolder;
import app.xml.ParamsHolder;
import app.xml.DualTextHolder;
import app.xml.PingRequest;
import app.xml.HeartbeatRequest;
import app.xml.TextRequest;
import app.xml.ItemsRequest;
import app.xml.FlagRequest;
import app.xml.CloseRequest;

import xml.ParsedMessage;

import app.modules2.DataModule;

import util.ToastUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Only parseCommand is overridden; namespace and version are not checked here, only copied onto
 * the message as its source and destination.
 */
public class DomainParser extends DataModule {
	@Override
	public final ParsedMessage parseCommand(String namespace, String version, XmlPullParser input) {
		try {
			// out stays null until a recognised Command arrives; bed and ptData hold the record
			// being filled and are replaced, not cleared, when the next opening tag of their kind
			// is seen.
			ParsedMessage out = null;
			PatientSearchParams ptData = null;
			IdHostView bed = null;

			// Starts from whatever event the parser is already on, so the caller may hand over a
			// parser that is already partway through the document.
			int eventType = input.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = input.getName();
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Once a message exists it may consume an element itself; when
						// parseElement returns true, none of the generic handling below runs for
						// that tag.
						if (out != null && out.parseElement(input, name)) break;

						if (name.equalsIgnoreCase("Command")) {
							// Steps onto the element content so that getText returns the command
							// name.
							input.next();
							String cmd = input.getText();
							// Matching ignores case; an unlisted command leaves out null, so every
							// later type check fails and the loop only scans on to Body, where
							// null is returned.
							if (cmd.equalsIgnoreCase("GetDomain_RS")) out = new DeviceListRequest();
							else if (cmd.equalsIgnoreCase("GetPatients_RS")) out = new ResultListRequest();
							else if (cmd.equalsIgnoreCase("DomainUpdate_RQ")) out = new PlainRequest();
							else if (cmd.equalsIgnoreCase("BedUpdate_RQ")) out = new PayloadHolder();
							else if (cmd.equalsIgnoreCase("PatientEdited_RQ")) out = new ParamsHolder();
							else if (cmd.equalsIgnoreCase("PatientDismissed_RQ")) out = new TextHolder();
							else if (cmd.equalsIgnoreCase("PatientMoved_RQ")) out = new DualTextHolder();
							else if (cmd.equalsIgnoreCase("PatientAdmitted_RQ")) out = new QueryHolder();
							else if (cmd.equalsIgnoreCase("GetMyBedsStatus_RS")) out = new ValueRequest();
							else if (cmd.equalsIgnoreCase("SetMyBedsStatus_RS")) out = new CloseRequest();
							else if (cmd.equalsIgnoreCase("SetAvailability_RS")) out = new FlagRequest();
							else if (cmd.equalsIgnoreCase("AddMyBed_RS")) out = new CommandRequest();
							else if (cmd.equalsIgnoreCase("RemoveMyBed_RS")) out = new HeartbeatRequest();
							else if (cmd.equalsIgnoreCase("MyBedsUpdate_RQ")) out = new ItemListHolder();
							else if (cmd.equalsIgnoreCase("AddAllBeds_RS")) out = new BedsRequest();
							else if (cmd.equalsIgnoreCase("RemoveAllBeds_RS")) out = new PingRequest();
							else if (cmd.equalsIgnoreCase("Search_RS")) out = new ItemsRequest();
							else if (cmd.equalsIgnoreCase("ResolvePatientCode_RS")) out = new TextRequest();

							// Stamps the new message with the command name and the two strings
							// passed in by the caller.
							if (out != null) {
								out.name = cmd;
								out.source = namespace;
								out.destination = version;
							}
						}
						else if (name.equalsIgnoreCase("Bed")) {
							// A Bed record is created only for the four message kinds that later
							// store one; for any other kind bed keeps its previous value.
							if (out instanceof DeviceListRequest) bed = new IdHostView();
							if (out instanceof PayloadHolder) bed = new IdHostView();
							if (out instanceof ItemListHolder) bed = new IdHostView();
							if (out instanceof ItemsRequest) bed = new IdHostView();
						}
						else if (name.equalsIgnoreCase("patient")) {
							// Plain patient records are opened for the four kinds that take a
							// Patient element.
							if (out instanceof ResultListRequest) ptData = new PatientSearchParams();
							else if (out instanceof ParamsHolder) ptData = new PatientSearchParams();
							else if (out instanceof QueryHolder) ptData = new PatientSearchParams();
							else if (out instanceof DualTextHolder) ptData = new PatientSearchParams();
						}
						else if (name.equalsIgnoreCase("PatientSearchResult")) {
							// Search results use PatientSearchDetails so that a Bed nested inside
							// the result can later be attached to it as details.
							if (out instanceof ItemsRequest) ptData = new PatientSearchDetails();
						}
						else if (name.equalsIgnoreCase("TagDecodeResult")) {
							if (out instanceof TextRequest) ptData = new PatientSearchDetails();
						}

						// The IsAvailable text is turned into a boolean through
						// ToastUtils.toBoolean.
						if (out instanceof FlagRequest) {
							FlagRequest sar = (FlagRequest) out;
							if (name.equalsIgnoreCase("IsAvailable")) {
								input.next();
								sar.enabled = ToastUtils.toBoolean(input.getText());
							}
						}

						// Bed fields are copied only while a bed-carrying message is active, and
						// each value is read by stepping one event forward; a field that appears
						// before any Bed has been opened is dropped because bed is still null.
						if (out instanceof DeviceListRequest || out instanceof PayloadHolder || out instanceof ItemListHolder || out instanceof ItemsRequest) {
							if (name.equalsIgnoreCase("IDBed")) {
								input.next();
								if (bed != null) bed.bedId = input.getText();
							}
							else if (name.equalsIgnoreCase("IsMine")) {
								input.next();
								if (bed != null) bed.isMine = input.getText();
							}
							else if (name.equalsIgnoreCase("IsInCharge")) {
								input.next();
								if (bed != null) bed.isInCharge = input.getText();
							}
							else if (name.equalsIgnoreCase("IsInChargeDisconnected")) {
								input.next();
								if (bed != null) bed.isInChargeDisconnected = input.getText();
							}
							else if (name.equalsIgnoreCase("BedIndex")) {
								input.next();
								if (bed != null) bed.bedIndex = input.getText();
							}
							else if (name.equalsIgnoreCase("BedName")) {
								input.next();
								if (bed != null) bed.bedName = input.getText();
							}
							else if (name.equalsIgnoreCase("LocationRef")) {
								input.next();
								if (bed != null) bed.locationRef = input.getText();
							}
							else if (name.equalsIgnoreCase("LocationName")) {
								input.next();
								if (bed != null) bed.locationName = input.getText();
							}
							else if (name.equalsIgnoreCase("LocationCode")) {
								input.next();
								if (bed != null) bed.locationCode = input.getText();
							}
							else if (name.equalsIgnoreCase("PatientRef")) {
								input.next();
								if (bed != null) bed.patientRef = input.getText();
							}
							else if (name.equalsIgnoreCase("BedCode")) {
								input.next();
								if (bed != null) bed.bedCode = input.getText();
							}
							else if (name.equalsIgnoreCase("UniteCode")) {
								input.next();
								if (bed != null) bed.uniteCode = input.getText();
							}
							else if (name.equalsIgnoreCase("IsActive")) {
								input.next();
								if (bed != null) bed.active = input.getText();
							}
							else if (name.equalsIgnoreCase("IsMyBedsEnabled")) {
								input.next();
								// IsMyBedsEnabled is stored on the message itself rather than on
								// the bed, and only for DeviceListRequest.
								if (out instanceof DeviceListRequest) ((DeviceListRequest) out).setDeviceId(input.getText());
							}
						}

						// ItemsRequest belongs to both this patient group and the bed group, so a
						// PatientRef tag inside a search result sets both bed.patientRef and
						// ptData.ward when both records exist.
						if (out instanceof ResultListRequest || out instanceof ParamsHolder || out instanceof QueryHolder
								|| out instanceof DualTextHolder || out instanceof ItemsRequest || out instanceof TextRequest) {
							if (name.equalsIgnoreCase("ID")) {
								input.next();
								if (ptData != null) ptData.facility = input.getText();
							}
							else if (name.equalsIgnoreCase("PatientRef")) {
								input.next();
								if (ptData != null) ptData.ward = input.getText();
							}
							else if (name.equalsIgnoreCase("PatientCode")) {
								input.next();
								if (ptData != null) ptData.room = input.getText();
							}
							else if (name.equalsIgnoreCase("FamilyName")) {
								input.next();
								if (ptData != null) ptData.givenName = input.getText();
							}
							else if (name.equalsIgnoreCase("GivenName")) {
								input.next();
								if (ptData != null) ptData.bed = input.getText();
							}
							else if (name.equalsIgnoreCase("MiddleInitial")) {
								input.next();
								if (ptData != null) ptData.code = input.getText();
							}
							else if (name.equalsIgnoreCase("Sex")) {
								input.next();
								if (ptData != null) ptData.familyName = input.getText();
							}
							else if (name.equalsIgnoreCase("Age")) {
								input.next();
								if (ptData != null) ptData.birthdate = input.getText();
							}
							else if (name.equalsIgnoreCase("Birthdate")) {
								input.next();
								if (ptData != null) ptData.gender = input.getText();
							}
							else if (name.equalsIgnoreCase("DateTimeLocked")) {
								input.next();
								if (ptData != null) ptData.nationality = input.getText();
							}
							else if (name.equalsIgnoreCase("AdmissionCode")) {
								input.next();
								if (ptData != null) ptData.addressLine = input.getText();
							}
							else if (name.equalsIgnoreCase("DismissionDate")) {
								input.next();
								if (ptData != null) ptData.city = input.getText();
							}
							else if (name.equalsIgnoreCase("HasPicture")) {
								input.next();
								// HasPicture is the one patient field converted to a boolean;
								// every other field keeps the raw element text.
								if (ptData != null) ptData.urgent = ToastUtils.toBoolean(input.getText());
							}
						}

						// These kinds also carry bed identifiers, which are read straight onto the
						// message and not onto a record.
						if (out instanceof QueryHolder) {
							if (name.equalsIgnoreCase("BedID")) {
								input.next();
								((QueryHolder) out).text = input.getText();
							}
						}
						else if (out instanceof DualTextHolder) {
							if (name.equalsIgnoreCase("SourceBedID")) {
								input.next();
								if (out != null) ((DualTextHolder) out).first = input.getText();
							}
							else if (name.equalsIgnoreCase("DestinationBedID")) {
								input.next();
								if (out != null) ((DualTextHolder) out).second = input.getText();
							}
						}

						// TextHolder is outside the patient group, so its PatientRef text goes
						// onto the message and no patient record is involved.
						if (out instanceof TextHolder) {
							if (name.equalsIgnoreCase("PatientRef")) {
								input.next();
								if (out != null) ((TextHolder) out).text = input.getText();
							}
						}

						// For ValueRequest, IsMyBedsEnabled becomes the message value and is kept
						// as raw text.
						if (out instanceof ValueRequest) {
							if (name.equalsIgnoreCase("IsMyBedsEnabled")) {
								input.next();
								if (out != null) {
									((ValueRequest) out).value = input.getText();
								}
							}
						}

						break;
					case XmlPullParser.END_TAG:
						// On each closing Bed tag the current record is appended to a list
						// message, replaces the single payload of PayloadHolder, or becomes the
						// details of the enclosing search result.
						if (name.equalsIgnoreCase("Bed")) {
							if (out instanceof DeviceListRequest) ((DeviceListRequest) out).items.add(bed);
							if (out instanceof PayloadHolder) ((PayloadHolder) out).payload = bed;
							if (out instanceof ItemListHolder) ((ItemListHolder) out).items.add(bed);
							// Here ptData must be the PatientSearchDetails opened by the
							// surrounding PatientSearchResult tag.
							if (out instanceof ItemsRequest) ((PatientSearchDetails) ptData).details = bed;
						}

						// A closing Patient tag appends the record to the entries of
						// ResultListRequest, or sets params for the three single-patient kinds.
						if (name.equalsIgnoreCase("Patient")) {
							if (out instanceof ResultListRequest) ((ResultListRequest) out).entries.add(ptData);
							else if (out instanceof ParamsHolder) ((ParamsHolder) out).params = ptData;
							else if (out instanceof QueryHolder) ((QueryHolder) out).params = ptData;
							else if (out instanceof DualTextHolder) ((DualTextHolder) out).params = ptData;
						}

						// Each finished search result, with any Bed attached to it, is added to
						// the message's items.
						if (name.equalsIgnoreCase("PatientSearchResult") && out instanceof ItemsRequest) {
							((ItemsRequest) out).items.add((PatientSearchDetails) ptData);
						}

						// Only the room field of the decoded record becomes the message text; room
						// was filled from the PatientCode tag.
						if (name.equalsIgnoreCase("TagDecodeResult")) {
							if (out instanceof TextRequest) {
								((TextRequest) out).text = ((PatientSearchDetails) ptData).room;
							}
						}
						else if (name.equalsIgnoreCase("Body")) {
							// The closing Body tag ends parsing, leaving the parser positioned on
							// that end tag.
							return out;
						}
						break;
				}
				// Text and other events that are not tags are passed over here; they are only read
				// when a tag handler steps onto them.
				eventType = input.next();
			}

			// Reaching the document end without a closing Body yields null, even if a message was
			// built.
			return null;
		}
		catch (XmlPullParserException e) {
			// Both parser and I/O errors print the stack trace and return null, the same result as
			// an unrecognised command.
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
