package com.dorsaza.app.digistatmobile.modules.fennelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.state.RunState;
import device.DeviceParam;
import xml.ParsedMessage;
import xml.message.BedInfo;
import xml.message.BedRecordBatch;
import xml.message.DeviceEvent;
import xml.message.DisconnectionRequest;
import xml.message.ReportBatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SCMParserTest {
    private static ParsedMessage parse(String command, String status, String body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><SourceModule>SmartCentral</SourceModule><Command>" + command
                + "</Command><Status>" + status + "</Status><Desc>no bed</Desc><Code>4</Code><Body>" + body
                + "</Body></MobileMessage>"));
        return new SCMParser().parseCommand("SmartCentral", "SMARTCENTRALMOBILE", parser);
    }

    @Test
    public void eventsReplyListsEachDeviceEventWithItsFields() throws Exception {
        ReportBatch reply = (ReportBatch) parse("GetEvents_RS", "OK", "<BedID>B1</BedID>"
                + "<DeviceEvent><Serial>SN-9</Serial><Time>1700000000000</Time><Type>60</Type><Description>Occlusion</Description>"
                + "<EndEvent>true</EndEvent><DeviceType>2</DeviceType><DeviceSubType>5</DeviceSubType><WaveformId>W7</WaveformId></DeviceEvent>"
                + "<DeviceEvent><Time>1700000100000</Time><Type>x</Type><Description>Battery</Description></DeviceEvent>");

        assertTrue(reply.isOk());
        assertEquals(2, reply.items.size());
        DeviceEvent first = (DeviceEvent) reply.items.get(0);
        assertEquals("SN-9", first.serial);
        assertEquals("1700000000000", first.time);
        assertEquals("60", first.type);
        assertEquals("Occlusion", first.description);
        assertEquals("true", first.endEvent);
        assertEquals("2", first.deviceType);
        assertEquals("5", first.deviceSubType);
        assertEquals("W7", first.waveformId);
        DeviceEvent second = (DeviceEvent) reply.items.get(1);
        assertEquals("Battery", second.description);
        assertEquals("", second.waveformId);
    }

    @Test
    public void acquisitionRequestFillsTheDeviceAndItsParameters() throws Exception {
        DisconnectionRequest request = (DisconnectionRequest) parse("Acquisition_RQ", "OK", "<BedID>B2</BedID>"
                + "<Device><Name>Pump 1</Name><DriverID>12</DriverID><Serial>P-1</Serial><Number>0</Number><Type>2</Type>"
                + "<Status>HighPriorityAlarm</Status><Alarm>Occlusion</Alarm><IsSilenced>true</IsSilenced>"
                + "<Param><Code>101</Code><Name>Rate</Name><Value>5.5</Value><Unit>ml/h</Unit><Time>17</Time></Param></Device>");

        assertEquals("B2", request.bedName);
        assertEquals("Pump 1", request.bedRecord.name);
        assertEquals(12, request.bedRecord.driverId);
        assertEquals("P-1", request.bedRecord.deviceId);
        assertEquals("2", request.bedRecord.category);
        assertEquals(RunState.fromName("HighPriorityAlarm").status, request.bedRecord.status.lastStatus.status);
        assertTrue(request.bedRecord.status.isAlertLevel());
        assertEquals(1, request.bedList.size());
        DeviceParam param = (DeviceParam) request.bedList.get(0);
        assertEquals("101", param.code);
        assertEquals("Rate", param.name);
        assertEquals("5.5", param.value);
        assertEquals("ml/h", param.unit);
    }

    @Test
    public void bedsStatusReplyGivesEachBedItsStatusAndAFailedReplyItsError() throws Exception {
        BedRecordBatch reply = (BedRecordBatch) parse("GetBedsStatus_RS", "OK",
                "<UpdateStatus><BedID>B1</BedID><Status>MediumPriorityAlarm</Status><AlarmText>SpO2 low</AlarmText>"
                + "<AlarmCount>2</AlarmCount><CDASDisconnectedAlarm>true</CDASDisconnectedAlarm></UpdateStatus>"
                + "<UpdateStatus><BedID>B2</BedID><Status>Running</Status></UpdateStatus>");

        assertEquals(2, reply.items.size());
        BedInfo first = (BedInfo) reply.items.get(0);
        assertEquals("B1", first.bedId);
        assertEquals("MediumPriorityAlarm", first.status);
        assertEquals("SpO2 low", first.alarmText);
        assertEquals("2", first.alarmCount);
        assertTrue(first.cdasDisconnectedAlarm);
        assertEquals("Running", ((BedInfo) reply.items.get(1)).status);

        BedRecordBatch failed = (BedRecordBatch) parse("GetBedsStatus_RS", "KO", "");
        assertFalse(failed.isOk());
        assertEquals("no bed", failed.description);
        assertEquals(4, failed.errorCode);
        assertTrue(failed.items.isEmpty());
    }
}
