package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.dorsaza.app.digistatmobile.modules.online.OLActivity;

import app.diary.model.DataSeries;
import app.diary.model.WidgetPatientData;
import app.online.ui.OnlineWidgetsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The online module against the replacement server: logged in, ONLINEMOBILE tapped on the home
 * screen, a patient picked, one of its pages opened, and what the page shows from the server's
 * online section; or a page opened from a diary note's link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {

    /** Logs in, taps the online module on the home screen and returns its screen once it lists the patients. */
    static Activity open(AppDriver app) throws Exception {
        assertTrue(app.login("nurse", "nurse"));
        Activity online = app.openModule("ONLINEMOBILE");
        assertFalse("the online screen closed itself", online.isFinishing());
        waitFor(app, online, "Maria Rossi");
        return online;
    }

    /** The shown view that reads the text: in the open dialog, else on the screen. */
    static View find(Activity screen, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? AppDriver.find(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : AppDriver.find(screen.getWindow().getDecorView(), text);
    }

    /** Waits until the screen (or its open dialog) shows the text. */
    static void waitFor(AppDriver app, Activity screen, String text) throws Exception {
        try {
            app.idleUntil(() -> find(screen, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown; the screen shows " + AppDriver.texts(screen));
        }
    }

    /**
     * Taps the text as a user does: the view that shows it in the open dialog, else on the screen, its list
     * swiped until it shows, or the nearest around it that takes clicks.
     */
    static void click(AppDriver app, Activity screen, String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean inDialog = dialog != null && dialog.isShowing() && AppDriver.find(dialog.getWindow().getDecorView(), text) != null;
        AppDriver.tap(app.show((inDialog ? dialog.getWindow() : screen.getWindow()).getDecorView(), text));
        app.idleUntil(() -> true);
    }

    /** Asserts that the grid's label and value show whole in the window on one row: the label's middle inside the value's cell. */
    static void level(AppDriver app, Activity screen, String label, String value) throws Exception {
        View name = app.show(screen.getWindow().getDecorView(), label);
        View cell = (View) app.show(screen.getWindow().getDecorView(), value).getParent();
        int[] at = new int[2], cellAt = new int[2];
        name.getLocationInWindow(at);
        cell.getLocationInWindow(cellAt);
        int middle = at[1] + name.getHeight() / 2;
        assertTrue(label + " beside " + value, middle > cellAt[1] && middle < cellAt[1] + cell.getHeight());
    }

    /** A user's tap on the middle of the view: the window takes the finger down and up there. */
    static void touch(AppDriver app, Activity screen, View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        app.idleUntil(() -> true);
    }

    /** Goes back as the Back key does, once per screen left. */
    static void back(AppDriver app, Activity online, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            ((OLActivity) online).getOnBackPressedDispatcher().onBackPressed();
            app.idleUntil(() -> true);
        }
    }

    /** The data points that a widget of the opened widgets page holds. */
    static int points(Activity online, String widget) {
        OnlineWidgetsFragment page = (OnlineWidgetsFragment)
                ((OLActivity) online).getSupportFragmentManager().findFragmentByTag("OLWidgetsFragment");
        int points = 0;
        for (WidgetPatientData w : page.widgets)
            for (DataSeries series : w.getLabel().equals(widget) ? w.getPatientDataRows().getDataSeries() : new ArrayList<DataSeries>())
                points += series.getDataPoints().size();
        return points;
    }

    /** The patient's values of a parameter and source in the server's online section. */
    static long values(AppDriver app, String patient, String parameter, String source) {
        return app.server.hospital().all("value").stream().filter(v -> v.getAttribute("patient").equals(patient)
                && v.getAttribute("parameter").equals(parameter) && v.getAttribute("source").equals(source)).count();
    }

    @Test
    public void pickAPatientSeeItsPagesAndOpenThePageOfItsChartsAndDeviceEvents() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Activity online = open(app);
            click(app, online, "Maria Rossi");
            waitFor(app, online, "Microbiology");
            assertTrue(AppDriver.texts(online).containsAll(List.of("Vital signs", "Validated values", "Laboratory")));
            click(app, online, "Vital signs");
            app.idleUntil(() -> points(online, "Heart rate") == values(app, "101", "12", "0"));
            assertEquals(2, points(online, "Heart rate"));
            // The chart draws each sample inside itself, and its range controls are in the window.
            LineChart chart = online.findViewById(R.id.chart);
            for (Entry e : chart.getData().getDataSets().get(0).getValues())
                assertTrue(e + " drawn outside the chart", Math.abs(chart.getTransformer(YAxis.AxisDependency.LEFT)
                        .getPixelForValues(e.getX(), e.getY()).y - chart.getHeight() / 2.0) < chart.getHeight() / 2.0);
            click(app, online, "Refresh");
            app.idleUntil(() -> points(online, "Heart rate") == 2);
            app.idleUntil(() -> points(online, "Events") == 1); // the pump's occlusion
            back(app, online, 2);
            click(app, online, "John Smith");
            click(app, online, "Vital signs");
            app.idleUntil(() -> points(online, "Heart rate") == values(app, "102", "12", "0") && points(online, "Events") == 1);
            // A patient without values: a tap on its empty chart finds no sample, and the page stays.
            back(app, online, 2);
            click(app, online, "Claire Dupont");
            click(app, online, "Vital signs");
            app.idleUntil(() -> points(online, "Heart rate") == 0 && online.findViewById(R.id.chart).isShown());
            touch(app, online, online.findViewById(R.id.chart));
            assertTrue(online.findViewById(R.id.chart).isShown());
            // The web services' password changed on the server: the pages are refused, and the screen says so.
            app.server.hospital().section("webUser").setAttribute("password", "changed");
            back(app, online, 2);
            click(app, online, "Claire Dupont");
            waitFor(app, online, "[401] Unauthorized");
        }
    }

    @Test
    public void laboratoryPageShowsEachPatientsResults() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Activity online = open(app);
            click(app, online, "Maria Rossi");
            click(app, online, "Laboratory");
            level(app, online, "Potassium", "5.9");
            level(app, online, "Sodium", "139");
            // The older potassium's column stands beside the newer one.
            level(app, online, "Potassium", "4.1");
            back(app, online, 2);
            click(app, online, "John Smith");
            click(app, online, "Laboratory");
            waitFor(app, online, "128");
            assertEquals(null, find(online, "5.9"));
            back(app, online, 2);
            click(app, online, "Claire Dupont");
            // A patient without results: the page shows its empty state.
            click(app, online, "Laboratory");
            waitFor(app, online, "No items to show");
            back(app, online, 1);
            waitFor(app, online, "Laboratory");
            // The web services' password changed on the server: the page is refused, and the screen says so.
            app.server.hospital().section("webUser").setAttribute("password", "changed");
            click(app, online, "Laboratory");
            waitFor(app, online, "[401] Unauthorized");
        }
    }

    @Test
    public void microbiologyPageShowsEachPatientsSpecimensAndTheDetailsOfOne() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Activity online = open(app);
            click(app, online, "John Smith");
            click(app, online, "Microbiology");
            waitFor(app, online, "7003");
            waitFor(app, online, "Blood culture (BC)");
            assertEquals(null, find(online, "Urine (UR)"));
            back(app, online, 2);
            click(app, online, "Claire Dupont");
            click(app, online, "Microbiology");
            waitFor(app, online, "No data for the selected patient");
            assertEquals(null, find(online, "Blood culture (BC)"));
            back(app, online, 2);
            click(app, online, "Maria Rossi");
            click(app, online, "Microbiology");
            waitFor(app, online, "Urine (UR)");
            assertEquals(null, find(online, "No data available"));
            click(app, online, "7001");
            waitFor(app, online, "Gram-positive cocci");
            assertTrue(AppDriver.opaque(ShadowDialog.getLatestDialog()));
        }
    }

    @Test
    public void aTappedValidatedValueShowsItsRawValueAndItsValidationHistory() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Activity online = open(app);
            click(app, online, "Maria Rossi");
            click(app, online, "Validated values");
            level(app, online, "HR", "80.3");
            level(app, online, "SpO2", "97.0");
            click(app, online, "80.3");
            waitFor(app, online, "[HR] 80.26");
            assertTrue(AppDriver.opaque(ShadowDialog.getLatestDialog()));
            click(app, online, "History");
            waitFor(app, online, "Ward: Anna Nurse");
            RecyclerView history = ShadowDialog.getLatestDialog().findViewById(R.id.validationHistoryRecyclerView);
            history.scrollToPosition(history.getAdapter().getItemCount() - 1);
            waitFor(app, online, "Ward: Bruno Doctor");
            waitFor(app, online, "Date of birth: confirmed");
            click(app, online, "Close");
            // A value that the server no longer holds: its history is not found.
            click(app, online, "97.0");
            waitFor(app, online, "[SpO2] 97.04");
            Element spo2 = app.server.hospital().all("value").stream()
                    .filter(v -> v.getAttribute("value").equals("97.04")).findFirst().get();
            spo2.getParentNode().removeChild(spo2);
            click(app, online, "History");
            waitFor(app, online, "No data available");
            click(app, online, "Close");
            back(app, online, 2);
            click(app, online, "John Smith");
            click(app, online, "Validated values");
            click(app, online, "64.5");
            waitFor(app, online, "[HR] 64.51");
            click(app, online, "History");
            waitFor(app, online, "Ward: Anna Nurse");
            assertEquals(null, find(online, "Ward: Bruno Doctor"));
        }
    }

    @Test
    public void aDiaryNotesLinkOpensThePatientsPageAndALinkToAMissingPageIsRefused() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            Activity diary = app.openModule("DIARYMOBILE");
            assertFalse("the diary closed itself", diary.isFinishing());
            click(app, diary, "Maria Rossi");
            Activity charts = link(app, diary, "Medical - Round");
            app.idleUntil(() -> points(charts, "Heart rate") == 2);
            waitFor(app, link(app, diary, "Nursing - Wound care"), "5.9");
            ((ComponentActivity) diary).getOnBackPressedDispatcher().onBackPressed();
            click(app, diary, "John Smith");
            Activity refused = link(app, diary, "Nursing - Mobilization");
            app.idleUntil(refused::isFinishing);
            assertEquals("This page is not available", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Taps the open icon of the diary note with that text and returns the screen that its link starts. */
    static Activity link(AppDriver app, Activity diary, String note) throws Exception {
        RecyclerView notes = diary.findViewById(R.id.notes_list);
        for (int i = 0; find(diary, note) == null && notes.getAdapter() != null && i < notes.getAdapter().getItemCount(); i++) {
            notes.scrollToPosition(i);
            app.idleUntil(() -> true);
        }
        waitFor(app, diary, note);
        View row = find(diary, note);
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        View open = row.findViewById(R.id.rowNoteOpenIcon);
        open.requestRectangleOnScreen(new Rect(0, 0, open.getWidth(), open.getHeight()), true);
        AppDriver.tap(open);
        Intent intent = Shadows.shadowOf(diary).getNextStartedActivity();
        while (!OLActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()))
            intent = Shadows.shadowOf(diary).getNextStartedActivity();
        Activity online = Robolectric.buildActivity(OLActivity.class, intent).setup().get();
        app.idleUntil(() -> true);
        return online;
    }
}
