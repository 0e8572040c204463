package com.dorsaza.app.digistatmobile.modules.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.error.ServerError;
import app.messages2.GetPatientByCodeRs;
import app.ui.dispatch.PatientRecord;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import xml.ParsedMessage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IDParserTest {

    private static ParsedMessage parse(String reply) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><SourceModule>IdentityManager</SourceModule>"
                + "<DestinationModule>IDENTITY</DestinationModule><Command>GetPatientByCode_RS</Command>" + reply + "</MobileMessage>"));
        // As the service does, the module's parser reads on from the destination module's name.
        while (!"DestinationModule".equals(parser.getName())) parser.next();
        parser.next();
        return new IDParser().parseCommand("IdentityManager", "IDENTITY", parser);
    }

    @Test
    public void patientByCodeReplyGivesThePatientAndBedOrTheServerError() throws Exception {
        ParsedMessage found = parse("<Status>OK</Status><Body><ID>314</ID><PatientCode>PC-0099</PatientCode>"
                + "<FamilyName>Rossi</FamilyName><GivenName>Anna</GivenName><Sex>F</Sex><IsMine>true</IsMine>"
                + "<IDBed>12</IDBed><BedName>Bed 12</BedName></Body>");
        assertTrue(found instanceof GetPatientByCodeRs);
        assertNull(IDModule.toResult(found));
        PatientRecord record = ((GetPatientByCodeRs) found).getRecord();
        assertEquals("314", record.patient.id);
        assertEquals("PC-0099", record.patient.codeText);
        assertEquals("Rossi", record.patient.suffix);
        assertEquals("Anna", record.patient.lastName);
        assertEquals("F", record.patient.sex);
        assertEquals("12", record.bed.id);
        assertEquals("Bed 12", record.bed.name);
        assertTrue(record.bed.isAssignedToMe());

        ServerError error = IDModule.toResult(parse("<Status>KO</Status><Desc>Code not found</Desc><Code>1101</Code><Body/>"));
        assertEquals(1101, error.code);
    }
}
