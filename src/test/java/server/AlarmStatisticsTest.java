package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASActivity;
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASModule;

import alarms.TimeRangeDialog;
import alarmstats.DailyEventStats;
import alarmstats.DeviceEvent;
import alarmstats.DeviceEventStat;
import alarmstats.PelleTix;
import app.enummap.DomainItemsFragment;
import app.enummap.PelleTixFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Alarm statistics module against the replacement hospital server, from the home screen's row:
 * each patient's alarm counts, one patient's report and a change of its time window (on a tall
 * screen, so that the home screen shows the module's row).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmStatisticsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void patientListShowsEachPatientsAlarmCounts() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("alarm 1 MON-1001 MediumPriorityAlarm SpO2 low");
            app.server.console("alarm 3 MON-3001 HighPriorityAlarm Apnea");
            app.server.console("alarm 3 MON-3001 LowPriorityAlarm Lead off");
            ASActivity screen = openStatistics(app);
            DomainItemsFragment list = (DomainItemsFragment) screen.getSupportFragmentManager().findFragmentByTag("ASPatients");
            app.idleUntil(() -> list.getDomainItemsAdapter().getChartDataByKey().size() == 3);
            assertEquals("[0, 1, 0]", counts(list.getDomainItemsAdapter().getChartDataByKey().get("101")));
            assertEquals("[1, 0, 1]", counts(list.getDomainItemsAdapter().getChartDataByKey().get("103")));
            assertEquals("[0, 0, 0]", counts(list.getDomainItemsAdapter().getChartDataByKey().get("102")));
            app.idleUntil(() -> !list.getDomainItemsAdapter().getLoading());
            RecyclerView rows = list.getView().findViewById(2131297741);
            int one = barHeight(app.show(rows, "Bed 1"), rows);
            assertTrue(one > 0 && barHeight(app.show(rows, "Bed 3"), rows) > one);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapOnAPatientOpensTheReportOfItsDevicesAndAlarms() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("alarm 1 INF-1002 HighPriorityAlarm Occlusion");
            app.server.console("alarm 1 INF-1002 end");
            app.server.console("alarm 1 MON-1001 HighPriorityAlarm HR high");
            PelleTixFragment report = openReport(app, openStatistics(app), "Bed 1");
            assertEquals("101", report.getSelectedStats().patientRef);
            assertEquals("[2, 0, 0]", counts(report.getSelectedStats()));
            DeviceEvent events = report.getDeviceEvents().get(0);
            assertEquals("101", events.patientRef);
            assertEquals(2, events.dailyEventStats.size());
            DailyEventStats pump = events.dailyEventStats.get(1);
            assertEquals("Infusion pump", pump.deviceName);
            assertEquals(1, pump.totalHighCounter);
            assertEquals("Occlusion", pump.alarms.get(0).description);
            assertEquals(2f, report.pieChartAlarmLevel.getData().getYValueSum(), 0f);
            assertEquals(View.VISIBLE, report.patientBarChart.getVisibility());
            // Two alarms against the configured maximum of 10 fill a fifth of the chart.
            assertEquals(0.2, tallestBar(report.patientBarChart), 0.05);
        }
    }

    @Test
    public void changingTheTimeWindowRefreshesTheReport() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            Hospital h = app.server.hospital();
            h.add(ScmService.device(h, "3", "MON-3001"), "log", "time", String.valueOf(System.currentTimeMillis() - 25 * 3600000L),
                    "type", "7", "description", "Apnea", "end", "false");
            app.server.console("alarm 3 MON-3001 MediumPriorityAlarm Tachycardia");
            PelleTixFragment report = openReport(app, openStatistics(app), "Bed 3");
            assertEquals("[0, 1, 0]", counts(report.getSelectedStats()));
            assertEquals(1, report.getDeviceEvents().get(0).dailyEventStats.get(0).alarms.size());

            PelleTix before = report.getSelectedStats();
            DeviceEvent eventsBefore = report.getDeviceEvents().get(0);
            app.tap(report.getView().findViewById(R.id.as_report_time_range));
            app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimeRangeDialog
                    && AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "26 hour") != null);
            Dialog ranges = ShadowDialog.getLatestDialog();
            assertNotNull(AppDriver.find(ranges.getWindow().getDecorView(), "24 hour"));
            assertTrue(AppDriver.opaque(ranges) && AppDriver.find(ranges.getWindow().getDecorView(), "30 hour") != null
                    && ((android.widget.TextView) AppDriver.find(ranges.getWindow().getDecorView(), "24 hour")).getLineCount() == 1);
            app.tap(AppDriver.find(ranges.getWindow().getDecorView(), "26 hour"));
            assertFalse(ranges.isShowing());
            app.idleUntil(() -> report.getSelectedStats() != before && report.getDeviceEvents().get(0) != eventsBefore);
            assertEquals(1560, report.getCurrentFilter());
            assertEquals("[1, 1, 0]", counts(report.getSelectedStats()));
            DailyEventStats monitor = report.getDeviceEvents().get(0).dailyEventStats.get(0);
            assertEquals(1, monitor.totalHighCounter);
            assertEquals(1, monitor.totalMedCounter);
            assertEquals(2, monitor.alarms.size());
            assertEquals(2f, report.pieChartAlarmLevel.getData().getYValueSum(), 0f);
        }
    }

    @Test
    public void aBedThatIsNotThereIsToldAndTheScreenCloses() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            Intent intent = rowIntent(app).putExtra("ModuleCommand", "Bed 9");
            ASActivity screen = Robolectric.buildActivity(ASActivity.class, intent).setup().get();
            app.idleUntil(screen::isFinishing);
            assertEquals(app.context.getString(R.string.ERR_ASM_NO_BED), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The intent that a tap on the module's row of the home screen starts. */
    static Intent rowIntent(AppDriver app) throws InterruptedException {
        ASModule module = (ASModule) app.service.get().moduleRegistry.getModule("ALARMSTATISTICSMOBILE");
        app.tap(app.homeRow(module.identifier));
        return Shadows.shadowOf(app.home()).getNextStartedActivity();
    }

    /** The pixels that the bar in its middle fills, in the row that holds the view. */
    static int barHeight(View row, RecyclerView rows) {
        while (row.getParent() != rows)
            row = (View) row.getParent();
        View chart = row.findViewById(R.id.domain_chart);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int height = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            if (Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, y)) != 0)
                height++;
        return height;
    }

    /** The share of the chart's height that its tallest bar fills. */
    static double tallestBar(View chart) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int top = bitmap.getHeight();
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < top; y++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0)
                    top = y;
        return (bitmap.getHeight() - top) / (double) bitmap.getHeight();
    }

    /** Opens the Alarm statistics screen as a user does: the module's row on the home screen. */
    static ASActivity openStatistics(AppDriver app) throws Exception {
        ASActivity screen = Robolectric.buildActivity(ASActivity.class, rowIntent(app)).setup().get();
        app.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("ASPatients") != null);
        return screen;
    }

    /** Taps the chart of the bed's row and waits for the report's statistics and events. */
    static PelleTixFragment openReport(AppDriver app, ASActivity screen, String bed) throws Exception {
        DomainItemsFragment list = (DomainItemsFragment) screen.getSupportFragmentManager().findFragmentByTag("ASPatients");
        app.idleUntil(() -> !list.getDomainItemsAdapter().getLoading());
        RecyclerView rows = list.getView().findViewById(2131297741);
        View row = app.show(rows, bed);
        while (row.getParent() != rows)
            row = (View) row.getParent();
        app.tap(app.show(row.findViewById(R.id.domain_chart_holder)));
        app.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("ASReportFragment") != null);
        PelleTixFragment report = (PelleTixFragment) screen.getSupportFragmentManager().findFragmentByTag("ASReportFragment");
        app.idleUntil(() -> report.getSelectedStats() != null && !report.getDeviceEvents().isEmpty());
        assertNotNull(report.getPatientItem());
        return report;
    }

    /** The high, medium and low alarm counts of the statistics. */
    static String counts(PelleTix stats) {
        int[] sum = new int[3];
        for (DeviceEventStat stat : stats.deviceEventStats) {
            sum[0] += stat.highPriorityCount;
            sum[1] += stat.mediumPriorityCount;
            sum[2] += stat.lowPriorityCount;
        }
        return java.util.Arrays.toString(sum);
    }
}
