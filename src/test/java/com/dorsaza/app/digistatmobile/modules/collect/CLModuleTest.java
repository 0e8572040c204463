package com.dorsaza.app.digistatmobile.modules.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.messages3.EntryList;
import com.dorsaza.app.digistatmobile.service.DGMService;
import core.BedInfo;
import core.DomainItem;
import core.PatientData;
import galterel.GalteRel;
import recordingstatus.RecordingStatus;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class CLModuleTest {

    private static GalteRel entry(String bedId, String patientId) {
        BedInfo bed = new BedInfo();
        bed.id = bedId;
        PatientData patient = null;
        if (patientId != null) {
            patient = new PatientData();
            patient.id = patientId;
        }
        return new GalteRel(new DomainItem(bed, patient));
    }

    private static String status(int patient, int bed, boolean recording) {
        return "<CollectStatus><PatientRef>" + patient + "</PatientRef><BedRef>" + bed + "</BedRef><Mode>2</Mode>"
                + "<StartDateTimeUTC>1700000000</StartDateTimeUTC><SamplingSeconds>300</SamplingSeconds>"
                + "<IsRecording>" + recording + "</IsRecording></CollectStatus>";
    }

    @Test
    public void eachCollectStatusGoesToThePatientItNamesElseToItsBed() throws Exception {
        DGMService.isServiceRunning = false;
        DGMService.isServiceStarting = false;
        DGMService service = Robolectric.buildService(DGMService.class, new Intent(RuntimeEnvironment.getApplication(), DGMService.class)).create().startCommand(0, 1).get();
        CLModule module = new CLModule();
        module.setServiceHolder(service.moduleRegistry);
        GalteRel patient42 = entry("5", "42");
        GalteRel bed7 = entry("7", null);
        GalteRel other = entry("9", "43");
        module.patients.add(patient42);
        module.patients.add(bed7);
        module.patients.add(other);

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><Command>GetCollectStatus_RS</Command><Status>OK</Status><Body>"
                + status(42, 5, true) + status(0, 7, false) + status(99, 98, true) + "</Body></MobileMessage>"));
        EntryList reply = (EntryList) new CLParser().parseCommand("CollectManager", "COLLECT", parser);
        assertEquals(3, reply.items.size());
        RecordingStatus first = (RecordingStatus) reply.items.get(0);
        assertEquals(300, first.sequence);
        assertEquals(1700000000L, first.startTime);

        assertTrue(module.receive(reply));
        assertSame(first, patient42.timer);
        assertTrue(patient42.isCollecting());
        assertSame(reply.items.get(1), bed7.timer);
        assertFalse(other.isCollecting());
    }
}
