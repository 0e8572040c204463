package com.dorsaza.app.digistatmobile.modules.alarmfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import alarm.AlarmEvent;
import xml.ParsedMessage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmFilterModuleTest {
    private static ParsedMessage parse(String command, String status, String body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><Command>" + command + "</Command><Status>" + status
                + "</Status><Body>" + body + "</Body></MobileMessage>"));
        return new AlarmFilterParser().parseCommand("AlarmFilterManager", "AlarmFilter", parser);
    }

    private static String filter(String bedId, long activation, int minutes) {
        return "<AlarmFilter><BedId>" + bedId + "</BedId><ActivationDate>" + activation
                + "</ActivationDate><Duration>" + minutes + "</Duration></AlarmFilter>";
    }

    @Test
    public void filterListReplacesEveryBedsFilterAndMarksOnlyRunningOnesActive() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        AlarmFilterModule module = new AlarmFilterModule();
        module.filtersByBed.put("OLD", new AlarmEvent());

        assertTrue(module.receive(parse("GetAlarmFilters_RS", "OK", "<AlarmFilterList>"
                + filter("B1", now - 60, 5) + filter("B2", now - 600, 5) + filter("B3", now, 0) + "</AlarmFilterList>")));

        assertEquals(3, module.filtersByBed.size());
        assertFalse(module.filtersByBed.containsKey("OLD"));
        assertTrue(((AlarmEvent) module.filtersByBed.get("B1")).active);
        assertFalse(((AlarmEvent) module.filtersByBed.get("B2")).active);
        assertFalse(((AlarmEvent) module.filtersByBed.get("B3")).active);
        assertEquals(now - 60, ((AlarmEvent) module.filtersByBed.get("B1")).startTime);
    }

    @Test
    public void serverUpdateReplacesOneBedsFilterAndAFailedListKeepsThem() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        AlarmFilterModule module = new AlarmFilterModule();
        module.receive(parse("GetAlarmFilters_RS", "OK", filter("B1", now, 5) + filter("B2", now, 5)));
        AlarmEvent kept = (AlarmEvent) module.filtersByBed.get("B2");

        module.receive(parse("UpdateAlarmFilter_RQ", "OK", filter("B1", now, 0)));
        assertEquals(0, ((AlarmEvent) module.filtersByBed.get("B1")).delayMinutes);
        assertFalse(((AlarmEvent) module.filtersByBed.get("B1")).active);
        assertSame(kept, module.filtersByBed.get("B2"));

        module.receive(parse("GetAlarmFilters_RS", "KO", ""));
        assertEquals(2, module.filtersByBed.size());
        assertSame(kept, module.filtersByBed.get("B2"));
    }
}
