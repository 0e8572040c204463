package com.dorsaza.app.digistatmobile.modules.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import xml.ParsedMessage;
import zaldelia.HighlightHolder;
import zaldelia.SelectionHolder;
import zaldelia.ZoomHolder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DRParserTest {

    /** Hands the parser over as the service does: positioned at the destination module's name. */
    private static ParsedMessage parse(String command, String body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><SourceModule>DiaryManager</SourceModule>"
                + "<DestinationModule>DIARY</DestinationModule><Command>" + command + "</Command>"
                + "<Status>ok</Status><Body>" + body + "</Body></MobileMessage>"));
        while (!"DestinationModule".equals(parser.getName())) parser.next();
        parser.next();
        return new DRParser().parseCommand("DiaryManager", parser.getText(), parser);
    }

    @Test
    public void noteAddedMessageCarriesTheLastNoteInfoOfTheBody() throws Exception {
        ParsedMessage message = parse("DiaryNoteAdded_RQ",
                "<NoteInfo><ID>3</ID><PatientID>P0</PatientID></NoteInfo>"
                + "<NoteInfo><ID>12</ID><PatientID>P7</PatientID><Status>2</Status><Relevant>1</Relevant>"
                + "<ClinicalTS>1700000000000</ClinicalTS></NoteInfo>");

        HighlightHolder added = (HighlightHolder) message;
        assertEquals("DiaryNoteAdded_RQ", added.name);
        assertEquals("DiaryManager", added.source);
        assertEquals("DIARY", added.destination);
        assertEquals(12, added.config.getId());
        assertEquals("P7", added.config.getPatientId());
        assertEquals("2", added.config.getStatus());
        assertTrue(added.config.getRelevant());
        assertEquals(1700000000000L, added.config.getClinicalTs());
    }

    @Test
    public void otherCommandsPickTheirHolderAndUnknownOrBrokenMessagesGiveNothing() throws Exception {
        SelectionHolder deleted = (SelectionHolder) parse("DiaryNoteDeleted_RQ",
                "<NoteInfo><ID>4</ID><Relevant>yes</Relevant></NoteInfo>");
        assertEquals(4, deleted.config.getId());
        assertFalse(deleted.config.getRelevant());
        assertTrue(parse("DiaryConfigurationChange_RQ", "") instanceof ZoomHolder);

        assertNull(parse("DiaryNoteMoved_RQ", "<NoteInfo><ID>4</ID></NoteInfo>"));
        assertNull(parse("DiaryNoteEdited_RQ", "<NoteInfo><ID>four</ID></NoteInfo>"));
    }
}
