package app.messages3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsaza.app.digistatmobile.modules.collect.CLParser;

import device.DeviceParam;
import devices.DeviceInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.timing.TimingSchedule;
import recordingstatus.RecordingStatus;
import xml.ParsedMessage;

/** The collect and alarm-statistics messages: the server's messages parsed into the model, and the requests built from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectMessagesTest {
    /** Parses a message as the service does: the module's parser takes over after DestinationModule. */
    private static ParsedMessage parse(String command, String head, String body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><SourceModule>CollectManager</SourceModule><DestinationModule>Collect</DestinationModule>"
                + "<Command>" + command + "</Command>" + head + "<Body>" + body + "</Body></MobileMessage>"));
        while (!"DestinationModule".equals(parser.getName())) parser.next();
        parser.next();
        return new CLParser().parseCommand("CollectManager", "Collect", parser);
    }

    @Test
    public void acquisitionRequestFillsTheBufferWithBedPatientAndTheDeviceTheParamsFollow() throws Exception {
        MessageBuffer message = (MessageBuffer) parse("Acquisition_RQ", "<Status>KO</Status><Code>4</Code>",
                "<BedID>B3</BedID><PatientID>P7</PatientID><Device><Name>Monitor</Name><Serial>SN9</Serial><Number>2</Number></Device>"
                + "<Params><Param><Code>HR</Code><Name>Heart rate</Name><Value>72</Value><Unit>bpm</Unit></Param>"
                + "<Param><Code>SPO2</Code><Name>Saturation</Name><Value>98</Value><Unit>%</Unit></Param></Params>");
        assertEquals("Collect", message.destination);
        assertFalse(message.isSuccess());
        assertEquals(4, message.code);
        assertEquals("B3", message.buffer.third);
        assertEquals("P7", message.buffer.second);
        DeviceInfo device = (DeviceInfo) message.buffer.first;
        assertEquals("Monitor", device.title);
        assertEquals("SN9", device.serialNumber);
        assertEquals(2, device.index);
        assertEquals(2, device.params.size());
        DeviceParam second = device.params.get(1);
        assertEquals(Arrays.asList("SPO2", "Saturation", "98", "%"), Arrays.asList(second.code, second.name, second.value, second.unit));
    }

    @Test
    public void collectStatusListKeepsEveryStatusAndSingleStatusKeepsTheLast() throws Exception {
        String statuses = "<CollectStatus><CollectStatusID><PatientRef>11</PatientRef><BedRef>3</BedRef><LocationRef>1</LocationRef></CollectStatusID>"
                + "<SamplingSeconds>60</SamplingSeconds><StartDateTimeUTC>1000</StartDateTimeUTC><EndDateTimeUTC>2000</EndDateTimeUTC></CollectStatus>"
                + "<CollectStatus><CollectStatusID><PatientRef>12</PatientRef><BedRef>4</BedRef><LocationRef>1</LocationRef></CollectStatusID>"
                + "<IsRecording>true</IsRecording></CollectStatus>";
        EntryList list = (EntryList) parse("GetCollectStatus_RS", "<Status>OK</Status>", statuses);
        assertTrue(list.isSuccess());
        assertEquals(2, list.items.size());
        RecordingStatus first = (RecordingStatus) list.items.get(0);
        assertEquals(11, first.counters.startCount);
        assertEquals(3, first.counters.stopCount);
        assertEquals(60, first.sequence);
        assertEquals(2000L, first.stopTime);
        assertTrue(((RecordingStatus) list.items.get(1)).status.isRecording);

        CollectHolder single = (CollectHolder) parse("GetPatientCollectStatus_RS", "<Status>OK</Status>", statuses);
        assertEquals(12, single.collect.counters.startCount);
    }

    @Test
    public void eventsFilterEscapesPatientsAndLeavesOpenLimitsEmpty() {
        ArrayList<Object> patients = new ArrayList<>(Arrays.asList("a<b&c", "7"));
        ArrayList<Object> types = new ArrayList<>(Arrays.asList(50, 60.9));
        String xml = new RequestMessage(new TimingSchedule(patients, types, -1L, 5000L)).toXml();
        assertTrue(xml.contains("<Command>GetPatientsDevicesEvents_RQ</Command>"));
        assertTrue(xml.contains("<PatientRefs><paRef>a&lt;b&amp;c</paRef><paRef>7</paRef></PatientRefs>"
                + "<StarDateTime></StarDateTime><EndDateTime>5000</EndDateTime><AlarmTypes><Type>50</Type><Type>60</Type></AlarmTypes>"));
    }
}
