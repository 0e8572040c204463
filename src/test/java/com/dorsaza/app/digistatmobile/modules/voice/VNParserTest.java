package com.dorsaza.app.digistatmobile.modules.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.model2.ListNode;
import app.model2.ObjectHolder;
import app.voice.model.VoiceMessage;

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
public class VNParserTest {

    private static ParsedMessage parse(String command, String body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><Command>" + command + "</Command><Body>" + body + "</Body></MobileMessage>"));
        return new VNParser().parseCommand("VoiceManager", "VOICE", parser);
    }

    private static String note(String id, String patient, String isPrivate, String listened) {
        return "<VoiceMessage><vm_ID>" + id + "</vm_ID><PatientID>" + patient + "</PatientID><IsPrivate>" + isPrivate
                + "</IsPrivate><Subject>Therapy</Subject><Duration>42</Duration><Listened>" + listened + "</Listened>"
                + "<AuthorID>u7</AuthorID><AuthorName>Nurse Kay</AuthorName><DateTimeCreatedUTC>1700000000</DateTimeCreatedUTC>"
                + "<FileName>" + id + ".m4a</FileName></VoiceMessage>";
    }

    @Test
    public void messagesListGivesOneNotePerVoiceMessageAndADeletionNamesItsNote() throws Exception {
        ListNode list = (ListNode) parse("GetMessages_RS", note("n1", "p1", "true", "0") + note("n2", "p2", "0", "1"));
        assertEquals(2, list.items.size());
        VoiceMessage first = (VoiceMessage) list.items.get(0);
        VoiceMessage second = (VoiceMessage) list.items.get(1);
        assertEquals("n1", first.id);
        assertEquals("p1", first.patientId);
        assertTrue(first.isPrivate);
        assertFalse(first.listened);
        assertEquals(42, first.duration);
        assertEquals("u7", first.authorId);
        assertEquals(1700000000L, first.dateTimeCreated);
        assertEquals("n1.m4a", first.fileName);
        assertEquals("n2", second.id);
        assertFalse(second.isPrivate);
        assertTrue(second.listened);

        ObjectHolder deleted = (ObjectHolder) parse("VoiceMessageDeleted_RQ", "<vm_ID>n2</vm_ID><PatientID>p2</PatientID>");
        assertEquals("n2", deleted.data.id);
        assertEquals("p2", deleted.data.patientId);

        assertNull(parse("Unknown_RS", "<vm_ID>n3</vm_ID>"));
    }
}
