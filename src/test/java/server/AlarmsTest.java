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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;

import com.dorsaza.app.digistatmobile.R;
import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC;

import app.fennelia.ui.DeviceEventsFragment;
import app.fennelia.ui.DeviceListFragment;
import app.ui.RadioChoiceDialog;
import app.util.ToastUtils;
import device.Bed;
import device.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The Alarms module against the replacement hospital server, from the home screen's Alarms row: the
 * beds and their alarm states, a bed's devices, values and event history, silencing, device
 * confirmation and acknowledgement, and the alarm notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    @Test
    public void bedListShowsTheAlarmStatesAndFollowsTheServersAlarms() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SCMActivity screen = openAlarms(app);
            SCMModule scm = screen.scmModule;
            app.idleUntil(() -> status(bed(scm, "1")).equals("HighPriorityAlarm") && AppDriver.texts(screen).contains("Alarms (1)"));
            assertTrue(AppDriver.texts(screen).contains("Bed 1"));
            assertFalse(AppDriver.texts(screen).contains("Bed 2"));
            app.idleUntil(() -> String.valueOf(scm.getLabel()).matches("Alarms: \\d+, 1 bed in alarm"));
            tap(app, screen, "All patients");
            for (String text : List.of("Bed 1", "John Smith"))
                assertTrue(AppDriver.contrast((TextView) app.show(screen.getWindow().getDecorView(), text)) >= 4.5);
            for (String text : List.of("Monitor: Heart rate 132 bpm, SpO2 95 %", "Bed 2", "John Smith", "Bed 3", "Claire Dupont"))
                app.show(screen.getWindow().getDecorView(), text);
            assertTrue(bed(scm, "2").disconnected);
            assertEquals("Running", status(bed(scm, "3")));

            Hospital h = app.server.hospital();
            h.add(h.section("devices"), "device", "bed", "5", "serial", "MON-5001", "name", "Monitor", "status", "Running", "alarm", "");
            app.server.console("alarm 5 MON-5001 HighPriorityAlarm Apnea");
            app.server.console("alarm 3 MON-3001 HighPriorityAlarm Apnea");
            app.idleUntil(() -> status(bed(scm, "3")).equals("HighPriorityAlarm"));
            assertTrue(AppDriver.texts(screen).contains("Alarms (2)"));
            assertFalse(AppDriver.texts(screen).contains("Bed 5"));
            assertEquals("Apnea;", bed(scm, "3").details);
            assertEquals(1, bed(scm, "3").deviceAlarmCount);
            app.idleUntil(() -> String.valueOf(scm.getLabel()).matches("Alarms: \\d+, [2-9] beds in alarm"));
            app.idleUntil(() -> !device(app, "3", "MON-3001").getAttribute("ackedBy").isEmpty());
            assertEquals("1", device(app, "3", "MON-3001").getAttribute("ackedBy"));
            assertEquals("1", device(app, "5", "MON-5001").getAttribute("ackedBy"));

            app.server.console("alarm 3 MON-3001 end");
            app.idleUntil(() -> status(bed(scm, "3")).equals("Running"));
            assertEquals(0, bed(scm, "3").deviceAlarmCount);
        }
    }

    @Test
    public void openedBedShowsItsDevicesLiveValuesAndEventHistory() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SCMActivity screen = openAlarms(app);
            Bed bed = bed(screen.scmModule, "1");
            app.idleUntil(() -> bed.status.isAlertLevel());
            DeviceListFragment list = openBed(app, screen, bed);
            Device monitor = bed.devices.get(key(bed, "MON-1001"));
            assertEquals("MON-1001", monitor.getDeviceId());
            assertEquals("132", monitor.observations.get(0).value);
            assertEquals("Heart rate", monitor.observations.get(0).name);
            assertTrue(AppDriver.texts(screen).containsAll(List.of("Bed 1", "Maria Rossi", "Alarms (1)")));
            assertNull(AppDriver.find(screen.getWindow().getDecorView(), "Infusion pump"));
            tap(app, screen, "Events");
            app.idleUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), "HR high") != null);
            assertNull(AppDriver.find(screen.getWindow().getDecorView(), "Monitor"));
            tap(app, screen, "Devices");
            for (String name : List.of("Monitor", "Infusion pump"))
                assertTrue(AppDriver.contrast((TextView) app.show(screen.getWindow().getDecorView(), name)) >= 4.5);
            Bed second = bed(screen.scmModule, "2");
            openBed(app, screen, second);
            assertEquals("74", second.devices.get(key(second, "MON-2001")).observations.get(0).value);
            assertTrue(AppDriver.texts(screen).containsAll(List.of("Monitor", "Ventilator")));
            openBed(app, screen, bed);
            tap(app, screen, "Devices");

            Element pump = device(app, "1", "INF-1002");
            for (int i = 0; i < ScmService.PAGE_SIZE; i++)
                app.server.hospital().add(pump, "log", "time", String.valueOf(1765700000000L + i), "type", "5", "description", "Air in line", "end", "false");
            screen.requestEventsPage(null, null, 0);
            tap(app, screen, "Infusion pump");
            app.idleUntil(() -> eventsOf(screen) != null && eventsOf(screen).events.size() == ScmService.PAGE_SIZE);
            assertTrue(AppDriver.contrast(eventsOf(screen).deviceNameView) >= 4.5);
            eventsOf(screen).eventsList.scrollBy(0, 5000);
            app.idleUntil(() -> eventsOf(screen).events.size() == ScmService.PAGE_SIZE + 2);
            assertEquals("Occlusion", ((device.DeviceEvent) eventsOf(screen).events.get(0)).description);
            assertTrue(((device.DeviceEvent) eventsOf(screen).events.get(0)).end);

            openBed(app, screen, second);
            Element removed = app.server.hospital().find("bed", "id", "2");
            removed.getParentNode().removeChild(removed);
            tap(app, screen, "Ventilator");
            app.idleUntil(() -> eventsOf(screen) != null && ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Unknown bed 2"));
            assertTrue(eventsOf(screen).events.isEmpty());
        }
    }

    @Test
    public void eventOnTheEventsTabOpensTheHistoryOfItsDevice() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("alarm 3 MON-3001 HighPriorityAlarm Asystole");
            app.server.console("alarm 3 INF-3011 MediumPriorityAlarm Occlusion");
            SCMActivity screen = openAlarms(app);
            Bed bed = bed(screen.scmModule, "3");
            app.idleUntil(() -> bed.status.isAlertLevel());
            DeviceListFragment list = openBed(app, screen, bed);
            // A device row in alarm says its alarm.
            app.idleUntil(() -> AppDriver.texts(screen).contains("Occlusion"));
            tap(app, screen, "Events");
            app.idleUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), "Asystole") != null);
            tap(app, screen, "Asystole");
            app.idleUntil(() -> eventsOf(screen) != null && !eventsOf(screen).events.isEmpty());
            assertEquals("MON-3001", eventsOf(screen).device.getDeviceId());
            // A second history over the first, Back to the first (which asks again), a new alarm on the bed, Back:
            // each history holds its device's events and the bed's list every event of the bed.
            // Under the history this window leaves the bed's list no height: Occlusion's row opens its history as its tap does.
            list.openDeviceHistory(bed.devices.get(key(bed, "INF-3011")));
            app.idleUntil(() -> eventsOf(screen).device.getDeviceId().equals("INF-3011") && !eventsOf(screen).events.isEmpty());
            screen.getOnBackPressedDispatcher().onBackPressed();
            app.idleUntil(() -> eventsOf(screen) != null && eventsOf(screen).device.getDeviceId().equals("MON-3001") && !eventsOf(screen).events.isEmpty());
            app.server.console("alarm 3 INF-3012 LowPriorityAlarm Air in line");
            app.idleUntil(() -> list.eventList.size() == 3);
            for (Object event : eventsOf(screen).events)
                assertEquals("MON-3001", ((device.DeviceEvent) event).details.serial);
            screen.getOnBackPressedDispatcher().onBackPressed();
            app.idleUntil(() -> eventsOf(screen) == null);
            for (String event : List.of("Air in line", "Occlusion", "Asystole"))
                app.show(screen.getWindow().getDecorView(), event);
            // Closing the history leaves the bed's monitor running: its Devices tab still follows the alarms.
            tap(app, screen, "Devices");
            for (String serial : List.of("MON-3001", "INF-3011", "INF-3012"))
                app.server.console("alarm 3 " + serial + " end");
            app.idleUntil(() -> AppDriver.texts(screen).contains("Alarms (0)"));
        }
    }

    @Test
    public void signalOnABedWhileAnotherBedIsAlarmedLeavesTheBedForTheBedList() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SCMActivity screen = openAlarms(app);
            app.idleUntil(() -> bed(screen.scmModule, "1").status.isAlertLevel());
            openBed(app, screen, bed(screen.scmModule, "3"));
            String signal = app.context.getString(R.string.scm_menu_item_signal);
            app.idleUntil(() -> menuItem(screen.getWindow().getDecorView(), signal) != null);
            app.tap(menuItem(screen.getWindow().getDecorView(), signal));
            app.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("BedDetail") == null);
            app.show(screen.getWindow().getDecorView(), "Maria Rossi");
        }
    }

    @Test
    public void nfcSilenceTagSilencesOneBedOrSeveralAndTellsAnUnknownBed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SilenceActivityNFC one = silence(app, "2", 15);
            app.idleUntil(() -> one.titleView.isShown());
            assertTrue(one.titleView.getText().toString().contains(one.selectedBed.item.getBedName()));
            assertEquals(app.context.getString(R.string.silenceTextSilenced, one.selectedBed.item.getBedName()), one.titleView.getText().toString());
            assertEquals(15, one.selectedBed.pendingAlarm.delayMinutes);
            assertEquals("15", filter(app, "2").getAttribute("duration"));
            assertEquals("NFC", filter(app, "2").getAttribute("type"));

            SilenceActivityNFC several = silence(app, "1;3", 5);
            app.idleUntil(() -> several.titleView.isShown());
            assertEquals("5", filter(app, "1").getAttribute("duration"));
            assertEquals("5", filter(app, "3").getAttribute("duration"));

            silence(app, "9", 5);
            assertEquals(app.context.getString(R.string.fennelia_mobile_alarm_bed_not_found), dialogText());
            assertNull(filter(app, "9"));
        }
    }

    @Test
    public void alarmBannerSilencesTheOpenedBedForTheChosenMinutes() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            SCMActivity screen = openAlarms(app);
            for (String[] choice : new String[][] {{"1", "2", "15"}, {"2", "1", "5"}}) {
                Bed bed = bed(screen.scmModule, choice[0]);
                app.idleUntil(() -> bed.pendingAlarm != null);
                DeviceListFragment list = openBed(app, screen, bed);
                RadioChoiceDialog dialog = bannerDialog(app, list);
                app.tap(dialog.radioGroup.getChildAt(Integer.parseInt(choice[1])));
                app.tap(dialog.confirmButton);
                app.idleUntil(() -> bed.hasPendingAlarm() && list.loadingDialog == null);
                assertEquals(choice[2], filter(app, choice[0]).getAttribute("duration"));
                assertEquals("MANUAL", filter(app, choice[0]).getAttribute("type"));
                assertEquals("-" + choice[2] + "m", list.anonymizer.titleView.getText().toString());
            }
        }
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("doctor", "doctor"));
            SCMActivity screen = openAlarms(app);
            Bed bed = bed(screen.scmModule, "1");
            app.idleUntil(() -> bed.pendingAlarm != null);
            app.tap(openBed(app, screen, bed).anonymizer.contentView);
            assertEquals(app.context.getString(R.string.UI_NO_ENOUGH_PRIVILEGE_MODULE), ShadowToast.getTextOfLatestToast());
            assertEquals("0", filter(app, "1").getAttribute("duration"));
        }
    }

    @Test
    public void confirmingADisconnectedDeviceByItsRowsIconRemovesItFromTheBed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("alarm 2 VEN-2002 disconnect");
            app.server.console("alarm 3 MON-3001 disconnect");
            SCMActivity screen = openAlarms(app);
            for (String[] item : new String[][] {{"2", "VEN-2002", "Ventilator"}, {"3", "MON-3001", "Monitor"}}) {
                Bed bed = bed(screen.scmModule, item[0]);
                app.idleUntil(() -> bed.disconnected);
                openBed(app, screen, bed);
                tapConfirmIcon(app, screen, item[2]);
                assertTrue(dialogText().startsWith("Confirm that " + item[2] + " (Medium priority alarm) is disconnected"));
                clickPositive(app);
                app.idleUntil(() -> device(app, item[0], item[1]) == null);
                app.idleUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), item[2]) == null);
                app.idleUntil(() -> !bed.disconnected);
            }
            assertNotNull(device(app, "2", "MON-2001"));
        }
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("doctor", "doctor"));
            SCMActivity screen = openAlarms(app);
            Bed bed = bed(screen.scmModule, "2");
            app.server.console("alarm 2 VEN-2002 disconnect");
            openBed(app, screen, bed);
            tapConfirmIcon(app, screen, "Ventilator");
            assertEquals(app.context.getString(R.string.identity_action_not_allowed), dialogText());
            assertNotNull(device(app, "2", "VEN-2002"));
        }
    }

    @Test
    public void confirmingAPumpGroupRemovesItsMonitoredDisconnectedPumps() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("option ShowExpandedDevice 1");
            for (String device : new String[] {"2 INF-2010", "2 INF-2011", "3 INF-3010", "3 INF-3011", "3 INF-3012"})
                app.server.console("alarm " + device + " disconnect");
            SCMActivity screen = openAlarms(app);
            openBed(app, screen, bed(screen.scmModule, "2"));
            app.idleUntil(() -> true);
            assertTrue(AppDriver.contrast((TextView) app.show(screen.getWindow().getDecorView(), "Pump rack")) >= 4.5);
            tapConfirmIcon(app, screen, "Pump rack");
            clickPositive(app);
            app.idleUntil(() -> device(app, "2", "INF-2010") == null && device(app, "2", "INF-2011") == null);

            openBed(app, screen, bed(screen.scmModule, "3"));
            tap(app, screen, "Devices");
            String viewMode = app.context.getString(R.string.scm_menu_view_mode);
            app.idleUntil(() -> menuItem(screen.getWindow().getDecorView(), viewMode) != null);
            app.tap(menuItem(screen.getWindow().getDecorView(), viewMode));
            tapGroupIcon(app, screen);
            assertTrue(AppDriver.contrast(screen.findViewById(R.id.row_title_text)) >= 4.5);
            clickPositive(app);
            app.idleUntil(() -> device(app, "3", "INF-3010") == null && device(app, "3", "INF-3011") == null);
            assertNotNull(device(app, "3", "INF-3012"));
            assertNotNull(device(app, "3", "MON-3001"));
        }
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("doctor", "doctor"));
            app.server.console("option ShowExpandedDevice 1");
            app.server.console("alarm 2 INF-2010 disconnect");
            SCMActivity screen = openAlarms(app);
            openBed(app, screen, bed(screen.scmModule, "2"));
            tapConfirmIcon(app, screen, "Pump rack");
            assertEquals(app.context.getString(R.string.identity_action_not_allowed), dialogText());
            assertNotNull(device(app, "2", "INF-2010"));
        }
    }

    @Test
    public void aPumpGroupsChannelRowsSayTheirCurrentAlarm() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("option ShowExpandedDevice 1");
            SCMActivity screen = openAlarms(app);
            DeviceListFragment list = openBed(app, screen, bed(screen.scmModule, "3"));
            tap(app, screen, "Devices");
            String rack = key(list.currentBed, "INF-3010");
            java.util.function.Supplier<List<String>> channelTexts = () -> list.currentBed.devices.get(rack).getSortedChildren().stream().map(Device::getAlarmTexts).collect(java.util.stream.Collectors.toList());
            app.server.console("alarm 3 INF-3012 MediumPriorityAlarm Air in line");
            app.idleUntil(() -> channelTexts.get().equals(List.of("", "Air in line")));
            app.server.console("alarm 3 INF-3011 HighPriorityAlarm Occlusion");
            app.idleUntil(() -> channelTexts.get().equals(List.of("Occlusion", "Air in line")));
            app.server.console("alarm 3 INF-3011 disconnect");
            app.idleUntil(() -> channelTexts.get().equals(List.of("Disconnected", "Air in line")));
        }
    }

    @Test
    public void alarmNotificationOpensTheBedAndASwipeClearsIt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
            SCMModule scm = (SCMModule) app.service.get().moduleRegistry.getModule("SMARTCENTRALMOBILE");
            // Beds 1 and 2 ringing at once are summed up as what their alarms are.
            app.server.console("alarm 2 MON-2001 HighPriorityAlarm Asystole");
            app.idleUntil(() -> posted(manager) != null && String.valueOf(
                    posted(manager).extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(" critical alarms"));
            app.server.console("alarm 1 MON-1001 end");
            app.idleUntil(() -> status(bed(scm, "2")).equals("HighPriorityAlarm"));
            app.idleUntil(() -> posted(manager) != null && scm.totalAlarms == 1);
            Notification notification = posted(manager);

            ShadowPendingIntent tap = Shadows.shadowOf(notification.contentIntent);
            Intent deepLink = tap.getSavedIntent();
            assertEquals("Alarms", deepLink.getData().getQueryParameter("module"));
            Activity home = Robolectric.buildActivity(app.home().getClass(), deepLink).setup().get();
            Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(SCMActivity.class.getName(), opened.getComponent().getClassName());
            SCMActivity screen = Robolectric.buildActivity(SCMActivity.class, opened).setup().get();
            app.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("BedDetail") != null);
            assertEquals("2", ((DeviceListFragment) screen.getSupportFragmentManager().findFragmentByTag("BedDetail")).currentBed.getBedId());
            app.idleUntil(() -> AppDriver.texts(screen).containsAll(List.of("Alarms (1)", "HR 74 bpm")));
            tap(app, screen, "Monitor");
            app.idleUntil(() -> eventsOf(screen) != null && !eventsOf(screen).events.isEmpty());
            long time = ((device.DeviceEvent) eventsOf(screen).events.get(0)).getTimeMillis();
            app.idleUntil(() -> AppDriver.find(eventsOf(screen).eventsList, DateFormat.getTimeFormat(screen).format(new Date(time))) != null);

            // A lower alarm after bed 1's has ended joins the summary of the alarms that remain.
            app.server.console("alarm 3 MON-3001 LowPriorityAlarm Leads off");
            app.idleUntil(() -> posted(manager) != null && String.valueOf(
                    posted(manager).extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Leads off"));
            Intent swipe = Shadows.shadowOf(posted(manager).deleteIntent).getSavedIntent();
            assertEquals("DGM_SWIPE_NOTIF_Alarms", swipe.getAction());
            assertTrue(Shadows.shadowOf((android.app.Application) app.context).hasReceiverForIntent(swipe));

            app.server.console("alarm 2 MON-2001 end");
            app.server.console("alarm 3 MON-3001 end");
            app.idleUntil(() -> scm.totalAlarms == 0);
            Activity again = Robolectric.buildActivity(app.home().getClass(), deepLink).setup().get();
            SCMActivity stale = Robolectric.buildActivity(SCMActivity.class, Shadows.shadowOf(again).getNextStartedActivity()).setup().get();
            app.idleUntil(() -> AppDriver.find(stale.getWindow().getDecorView(), "All patients") != null);
            assertNull(stale.getSupportFragmentManager().findFragmentByTag("BedDetail"));
        }
    }

    /** Opens the Alarms screen as a user does: the module's row on the home screen. */
    static SCMActivity openAlarms(AppDriver app) throws Exception {
        SCMModule scm = (SCMModule) app.service.get().moduleRegistry.getModule("SMARTCENTRALMOBILE");
        tap(app, app.home(), scm.identifier);
        Intent intent = Shadows.shadowOf(app.home()).getNextStartedActivity();
        SCMActivity screen = Robolectric.buildActivity(SCMActivity.class, intent).setup().get();
        app.idleUntil(() -> screen.scmModule != null);
        return screen;
    }

    /**
     * Opens a bed as a user does (Back to the list while a bed or a history is open, the all-patients tab when the list
     * shows only the alarmed beds, a tap on its row) and waits for its devices.
     */
    static DeviceListFragment openBed(AppDriver app, SCMActivity screen, Bed bed) throws Exception {
        while (screen.getSupportFragmentManager().findFragmentByTag("BedDetail") != null) {
            screen.getOnBackPressedDispatcher().onBackPressed();
            app.idleUntil(() -> true);
        }
        app.idleUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), "All patients") != null);
        if (AppDriver.find(screen.getWindow().getDecorView(), bed.item.getBedName()) == null)
            tap(app, screen, "All patients");
        tap(app, screen, bed.item.getBedName());
        app.idleUntil(() -> bed.getDevicesList().size() == ScmService.devices(app.server.hospital(), bed.getBedId()).size());
        return (DeviceListFragment) screen.getSupportFragmentManager().findFragmentByTag("BedDetail");
    }

    /** Starts the NFC silence screen as the system hands it a silence tag. */
    static SilenceActivityNFC silence(AppDriver app, String beds, int minutes) throws Exception {
        Shadows.shadowOf((android.app.KeyguardManager) app.context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        String tag = ToastUtils.encode("{\"bed_id\":\"" + beds + "\",\"duration\":\"" + minutes + "\"}");
        Intent intent = new Intent(app.context, SilenceActivityNFC.class).putExtra("nfc_silence_extra", tag);
        SilenceActivityNFC screen = Robolectric.buildActivity(SilenceActivityNFC.class, intent).setup().get();
        app.idleUntil(() -> true);
        return screen;
    }

    /** Taps the row that shows the text, as a user does. */
    static void tap(AppDriver app, Activity screen, String text) throws Exception {
        View row = app.show(screen.getWindow().getDecorView(), text);
        while (!row.hasOnClickListeners() && !(row instanceof TabLayout.TabView))
            row = (View) row.getParent();
        app.tap(row);
    }


    static Bed bed(SCMModule scm, String id) {
        for (Bed bed : scm.bedList)
            if (bed.getBedId().equals(id))
                return bed;
        throw new AssertionError("no bed " + id);
    }

    static String status(Bed bed) {
        return bed.status.lastStatus == null ? "" : bed.status.lastStatus.label;
    }

    static String key(Bed bed, String serial) {
        for (Device d : bed.devices.values())
            if (d.getDeviceId().equals(serial))
                return d.getKey();
        throw new AssertionError("no device " + serial);
    }

    static Element device(AppDriver app, String bed, String serial) {
        return ScmService.device(app.server.hospital(), bed, serial);
    }

    static Element filter(AppDriver app, String bed) {
        return app.server.hospital().find("filter", "bed", bed);
    }

    static DeviceEventsFragment eventsOf(SCMActivity screen) {
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof DeviceEventsFragment)
                return (DeviceEventsFragment) f;
        return null;
    }

    /** The Alarms notification (the module's title is its tag), or null. */
    static Notification posted(NotificationManager manager) {
        return Shadows.shadowOf(manager).getNotification("Alarms", 1000);
    }

    /** Taps the opened bed's alarm banner and returns the silence dialog that it opens. */
    static RadioChoiceDialog bannerDialog(AppDriver app, DeviceListFragment list) throws Exception {
        assertTrue(list.anonymizer.contentView.isShown());
        app.tap(list.anonymizer.contentView);
        app.idleUntil(() -> list.loadingDialog != null && list.loadingDialog.isShowing());
        return list.loadingDialog;
    }

    /** Taps the confirm icon on the device row that shows the name, as a user does. */
    static void tapConfirmIcon(AppDriver app, SCMActivity screen, String name) throws Exception {
        app.idleUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), name) != null && confirmIcon(screen, name).isShown());
        app.tap(confirmIcon(screen, name));
    }

    /** Taps the status icon of the pump group's card in the expanded view, the device list swiped until it shows. */
    static void tapGroupIcon(AppDriver app, SCMActivity screen) throws Exception {
        android.widget.ListView list = screen.findViewById(R.id.scm_devices_list);
        app.idleUntil(() -> list.isShown() && list.getChildCount() > 0);
        for (int swipe = 0; swipe < 20 && (screen.findViewById(R.id.row_status_icon) == null || !screen.findViewById(R.id.row_status_icon).isShown()); swipe++) {
            list.scrollListBy(list.getHeight() / 3);
            app.idleUntil(() -> true);
        }
        app.tap(app.show(screen.findViewById(R.id.row_status_icon)));
    }

    /** The action bar's button of the menu item of that title, or null. */
    static View menuItem(View view, String title) {
        if (view instanceof ActionMenuItemView && title.contentEquals(((ActionMenuItemView) view).getItemData().getTitle()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (menuItem(((ViewGroup) view).getChildAt(i), title) != null)
                    return menuItem(((ViewGroup) view).getChildAt(i), title);
        return null;
    }

    static View confirmIcon(SCMActivity screen, String name) {
        View row = AppDriver.find(screen.getWindow().getDecorView(), name);
        while (row.findViewById(R.id.badge) == null)
            row = (View) row.getParent();
        return row.findViewById(R.id.badge);
    }

    static void clickPositive(AppDriver app) throws Exception {
        app.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowDialog.reset();
    }

    static String dialogText() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
