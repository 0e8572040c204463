package com.dorsaza.app.digistatmobile.modules.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import alarm.AddTechnicalAlarmsRequest;
import app.alarm.Alarm;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommunicationModuleTest {
    private static AddTechnicalAlarmsRequest parse(String alarms) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><Command>AddTechnicalAlarms_RQ</Command><Body><Alarms>"
                + alarms + "</Alarms></Body></MobileMessage>"));
        return (AddTechnicalAlarmsRequest) new CommunicationParser().parseCommand("Communication", "Communication", parser);
    }

    @Test
    public void technicalAlarmsSplitIntoGenericLocalAndDriverAlarms() throws Exception {
        AddTechnicalAlarmsRequest request = parse(
                "<Alarm><ID>G</ID><Title>Server down</Title><HideBeds>true</HideBeds></Alarm>"
                + "<Alarm><ID>L</ID><Beds><IDBed>B1</IDBed><IDBed>B1</IDBed><IDBed>B2</IDBed></Beds></Alarm>"
                + "<Alarm><ID>D</ID><DeviceDriverId>7</DeviceDriverId><Beds><IDBed>B3</IDBed></Beds></Alarm>"
                + "<Alarm><ID>T</ID><AlarmType>3000</AlarmType></Alarm>");

        assertEquals(4, request.alarms.size());
        assertEquals("G", request.getCheckedAlarms().get(0).id);
        assertEquals(1, request.getCheckedAlarms().size());
        assertTrue(request.hasFlaggedAlarm());
        Alarm local = request.getDisplayableAlarms().get(0);
        assertEquals(1, request.getDisplayableAlarms().size());
        assertEquals(Arrays.asList("B1", "B2"), local.beds);
        assertEquals(1, request.getVisibleAlarms().size());
        assertEquals(7, request.getVisibleAlarms().get(0).driverId);
    }

    @Test
    public void bedsAreHiddenByAGenericAlarmUnlessLocalAlarmBedsDecide() {
        CommunicationModule module = new CommunicationModule();
        assertTrue(module.shouldShow("B1"));

        Alarm generic = new Alarm();
        generic.hideBeds = true;
        module.activeAlarms.put("G", generic);
        assertFalse(module.shouldShow("B1"));

        module.filteredIds.put("0", Arrays.asList("B1", "B2"));
        module.pendingIds.put("7", Arrays.asList("B2", "B3"));
        assertFalse(module.shouldShow("B1"));
        assertTrue(module.shouldShow("B9"));
        assertEquals(Arrays.asList("B1", "B2", "B3"), module.collectAllIds());
    }
}
