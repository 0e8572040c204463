package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fake.cdas.FakeCDASActivity;
import com.dorsaza.app.digistatmobile.modules.fake.position.FakePositionActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;

import androidx.recyclerview.widget.RecyclerView;

import app.fennelia.ui.DeviceListFragment;
import app.prefs.AppPreferences;
import app.fennelia.ui.SnapshotFragment;
import com.dorsaza.app.digistatmobile.modules.fennelia.ui.snapshot.ui.SnapshotLayoutView;
import fennelia.ui.EntryViewHolder;
import app.fennelia.ui.WaveformFragment;
import device.Bed;

import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule;

import java.util.PriorityQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The extras of the Alarms module against the replacement hospital server: the server's messages
 * shown as notifications and acknowledged, the staff present at the alarm beds, a bed's live
 * waveforms and the simulation screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmExtrasTest {

    @Test
    public void serverMessagesAreShownAcknowledgedAndClearedByASwipe() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
            app.server.console("message 3 Pharmacy Heparin delivered to bed 2");
            app.idleUntil(() -> communication(app, "Pharmacy").getAttribute("ackedBy").equals("1"));
            Notification shown = Shadows.shadowOf(manager).getNotification(1341);
            assertEquals("Pharmacy", Shadows.shadowOf(shown).getContentTitle().toString());
            assertEquals("Heparin delivered to bed 2", Shadows.shadowOf(shown).getContentText().toString());

            app.server.console("message 1 Lab Potassium result ready");
            app.idleUntil(() -> communication(app, "Lab").getAttribute("ackedBy").equals("1"));
            String both = Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(1341)).getContentText().toString();
            assertTrue(both, both.contains("Pharmacy: Heparin delivered to bed 2") && both.contains("Lab: Potassium result ready"));

            Intent swipe = Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(1341).deleteIntent).getSavedIntent();
            app.context.sendBroadcast(swipe);
            CommunicationModule module = (CommunicationModule) app.service.get().moduleRegistry.getModule("Communication");
            app.idleUntil(() -> ((PriorityQueue<?>) module.soundPlayer.helper).isEmpty());

            app.server.console("message 2 Empty");
            app.idleUntil(() -> communication(app, "Empty").getAttribute("ackedBy").equals("1"));
            assertEquals(1, ((PriorityQueue<?>) module.soundPlayer.helper).size());

            app.server.console("techalarm add T1 Pump driver offline");
            app.server.console("techalarm add T2 Network slow link");
            app.idleUntil(() -> technical(app, "T2").getAttribute("ackedBy").equals("1") && technical(app, "T1").getAttribute("ackedBy").equals("1"));
            Notification fault = Shadows.shadowOf(manager).getNotification(49374 + 11001);
            assertEquals("Network", Shadows.shadowOf(fault).getContentTitle().toString());
            assertEquals("slow link", Shadows.shadowOf(fault).getContentText().toString());
            app.server.console("techalarm remove T1");
            app.idleUntil(() -> technical(app, "T1").getAttribute("endAckedBy").equals("1"));
            assertNotNull(Shadows.shadowOf(manager).getNotification(49374 + 11001));
            app.server.console("techalarm remove T2");
            app.idleUntil(() -> Shadows.shadowOf(manager).getNotification(49374 + 11001) == null);

            app.server.console("option DisableTechnicalAlarmNotifications 1");
            app.server.console("techalarm add T3 Pump driver offline");
            app.idleUntil(() -> technical(app, "T3").getAttribute("ackedBy").equals("1"));
            assertNull(Shadows.shadowOf(manager).getNotification(49374 + 11001));
            app.server.console("option DisableTechnicalAlarmNotifications 0");
            app.idleUntil(() -> !AppPreferences.getInstance(app.context).isTechnicalAlarmNotificationsDisabled());
        }
    }

    @Test
    public void staffPresenceShowsOnTheAlarmBedsAndFollowsTheReportedPosition() throws Exception {
        simulationScreens();
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SCMModule scm = AlarmsTest.openAlarms(app).scmModule;
            app.idleUntil(() -> AlarmsTest.bed(scm, "3").active);
            assertFalse(AlarmsTest.bed(scm, "1").active || AlarmsTest.bed(scm, "2").active);

            FakePositionActivity sim = (FakePositionActivity) app.openModule("PositionSIM");
            sim.positionInput.setText("32768");
            app.tap(sim.findViewById(R.id.bt_leave));
            app.idleUntil(() -> AlarmsTest.bed(scm, "1").active && AlarmsTest.bed(scm, "2").active);
            assertEquals("32768", app.server.hospital().find("presence", "user", "1").getAttribute("code"));

            sim.positionInput.setText("49152");
            app.tap(sim.findViewById(R.id.bt_leave));
            app.idleUntil(() -> !AlarmsTest.bed(scm, "1").active && !AlarmsTest.bed(scm, "2").active);
            assertTrue(AlarmsTest.bed(scm, "3").active);

            sim.positionInput.setText("12345");
            app.tap(sim.findViewById(R.id.bt_leave));
            long end = System.currentTimeMillis() + 1000;
            app.idleUntil(() -> System.currentTimeMillis() > end);
            assertEquals("49152", app.server.hospital().find("presence", "user", "1").getAttribute("code"));
        }
    }

    @Test
    public void bedWaveformsStreamWhileShownAndStopOnLeaving() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SCMActivity screen = AlarmsTest.openAlarms(app);
            for (String[] item : new String[][] {{"1", "2"}, {"3", "1"}}) {
                Bed bed = AlarmsTest.bed(screen.scmModule, item[0]);
                app.idleUntil(() -> bed.patientInfo != null);
                DeviceListFragment list = AlarmsTest.openBed(app, screen, bed);
                app.idleUntil(() -> list.actionMenu.findViewWithTag(R.id.waveform_FAB_ID) != null);
                assertEquals("Actions", list.actionMenu.mainFab.getContentDescription().toString());
                app.tap(list.actionMenu.mainFab);
                app.tap(list.actionMenu.findViewWithTag(R.id.waveform_FAB_ID));
                app.idleUntil(() -> waves(screen) != null && waves(screen).waveformViewManager != null
                        && waves(screen).waveformViewManager.views.size() == Integer.parseInt(item[1]));
                assertEquals(item[0], app.server.sessions().get(0).values.get("waveformBed"));

                screen.getOnBackPressedDispatcher().onBackPressed();
                app.idleUntil(() -> !app.server.sessions().get(0).values.containsKey("waveformBed"));
            }
            Bed second = AlarmsTest.bed(screen.scmModule, "2");
            DeviceListFragment other = AlarmsTest.openBed(app, screen, second);
            assertNull(other.actionMenu.findViewWithTag(R.id.waveform_FAB_ID));
        }
    }

    @Test
    public void aDeviceEventsSnapshotShowsItsRecordedWaveforms() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SCMActivity screen = AlarmsTest.openAlarms(app);
            AlarmsTest.openBed(app, screen, AlarmsTest.bed(screen.scmModule, "1"));
            for (String[] item : new String[][] {{"Monitor", "2", "ECG II", "1", "200"}, {"Infusion pump", "1", "Line pressure", "4", "60"}}) {
                AlarmsTest.tap(app, screen, "Devices");
                SnapshotFragment snapshot = openSnapshot(app, screen, item[0]);
                app.idleUntil(() -> snapshot.waveformItems.size() == Integer.parseInt(item[1]));
                assertTrue(AppDriver.texts(screen).contains(item[2]));
                SnapshotLayoutView wave = (SnapshotLayoutView) snapshot.container.waveformsByName.get(item[3]);
                assertEquals(Integer.parseInt(item[4]), wave.points.size());
                screen.getOnBackPressedDispatcher().onBackPressed();
                screen.getOnBackPressedDispatcher().onBackPressed();
            }

            Element gone = app.server.hospital().find("snapshot", "id", "SNAP-1");
            gone.getParentNode().removeChild(gone);
            openSnapshot(app, screen, "Monitor");
            app.idleUntil(() -> app.context.getString(R.string.snapshot_waveforms_error).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void aBedsCameraStreamsWhenItsAlarmLevelAllowsAndTheUserMayWatch() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SCMActivity screen = AlarmsTest.openAlarms(app);
            Bed second = AlarmsTest.bed(screen.scmModule, "2");
            tapCamera(app, AlarmsTest.openBed(app, screen, second));
            assertEquals(app.context.getString(R.string.scm_permission_denied), ShadowToast.getTextOfLatestToast());
            assertNull(Shadows.shadowOf(screen).getNextStartedActivity());

            app.server.console("alarm 2 MON-2001 HighPriorityAlarm Asystole");
            app.idleUntil(() -> second.status.isAlertLevel());
            for (String bed : new String[] {"2", "1"}) {
                tapCamera(app, AlarmsTest.openBed(app, screen, AlarmsTest.bed(screen.scmModule, bed)));
                Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
                ActivityController<WebCamActivity> controller = Robolectric.buildActivity(WebCamActivity.class, intent).setup();
                WebCamActivity camera = controller.get();
                app.idleUntil(() -> camera.bitmap != null);
                assertEquals("Bed " + bed + " camera", camera.titleText.getText().toString());
                controller.pause().stop().destroy();
            }
        }
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("doctor", "doctor"));
            SCMActivity screen = AlarmsTest.openAlarms(app);
            tapCamera(app, AlarmsTest.openBed(app, screen, AlarmsTest.bed(screen.scmModule, "1")));
            assertEquals(app.context.getString(R.string.identity_action_not_allowed), ShadowToast.getTextOfLatestToast());
            assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        }
    }

    /** Taps the camera item of the opened bed's action menu. */
    static void tapCamera(AppDriver app, DeviceListFragment list) throws Exception {
        app.idleUntil(() -> list.actionMenu.findViewWithTag(R.id.webCam_FAB_ID) != null);
        Shadows.shadowOf(list.getActivity()).clearNextStartedActivities();
        app.tap(list.actionMenu.mainFab);
        app.tap(list.actionMenu.findViewWithTag(R.id.webCam_FAB_ID));
        app.idleUntil(() -> true);
    }

    /** Opens the history of the opened bed's device and taps the snapshot icon of its event that has one. */
    static SnapshotFragment openSnapshot(AppDriver app, SCMActivity screen, String device) throws Exception {
        AlarmsTest.tap(app, screen, device);
        app.idleUntil(() -> AlarmsTest.eventsOf(screen) != null && !AlarmsTest.eventsOf(screen).events.isEmpty());
        RecyclerView list = AlarmsTest.eventsOf(screen).eventsList;
        for (int i = 0; i < AlarmsTest.eventsOf(screen).events.size(); i++) {
            // The user swipes the list to each event until one shows its snapshot icon.
            list.scrollToPosition(i);
            int position = i;
            app.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
            EntryViewHolder event = (EntryViewHolder) list.findViewHolderForAdapterPosition(position);
            if (event.actionArea.isShown()) {
                app.tap(event.rightIcon);
                break;
            }
        }
        app.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("SnapshotFrag") != null);
        return (SnapshotFragment) screen.getSupportFragmentManager().findFragmentByTag("SnapshotFrag");
    }

    static WaveformFragment waves(SCMActivity screen) {
        return (WaveformFragment) screen.getSupportFragmentManager().findFragmentByTag("WaveformFrag");
    }

    @Test
    public void cdasSimulationScreenOpensFromHomeAndShowsTheLabelState() throws Exception {
        simulationScreens();
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            FakeCDASActivity sim = (FakeCDASActivity) app.openModule("CDAS Test");
            SCMModule scm = (SCMModule) app.service.get().moduleRegistry.getModule("SMARTCENTRALMOBILE");
            String shown = "Current label state " + scm.showDISLabelEnabled();
            app.idleUntil(() -> sim.labelView.getText().toString().equals(shown));
            app.tap(sim.findViewById(R.id.bttLeave));
            app.idleUntil(() -> true);
            assertEquals("Current label state " + !scm.showDISLabelEnabled(), sim.labelView.getText().toString());
        }
    }

    /** A debuggable build, whose home screen lists the simulation screens. */
    static void simulationScreens() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    static Element technical(AppDriver app, String id) {
        return app.server.hospital().find("technicalAlarm", "id", id);
    }

    static Element communication(AppDriver app, String title) {
        return app.server.hospital().find("communication", "title", title);
    }
}
