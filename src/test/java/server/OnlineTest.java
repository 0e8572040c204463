package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The online module against the replacement server: logged in, ONLINEMOBILE tapped on the home
 * screen, a patient picked, one of its pages opened, and what the page shows from the server's
 * online section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: the home screen lays out the online module's row too
public class OnlineTest {

    /** Logs in, taps the online module on the home screen and returns its screen once it lists the patients. */
    static Activity open(AppDriver app) throws Exception {
        assertTrue(app.login("nurse", "nurse"));
        click(app, app.home(), app.service.get().moduleRegistry.getModule("ONLINEMOBILE").identifier);
        Intent intent = Shadows.shadowOf(app.home()).getNextStartedActivity();
        Activity online = Robolectric.buildActivity(OLActivity.class, intent).setup().get();
        waitFor(app, online, "Rossi");
        return online;
    }

    /** Waits until the screen (or its latest dialog) shows a text that contains the one given. */
    static void waitFor(AppDriver app, Activity screen, String text) throws Exception {
        try {
            app.idleUntil(() -> find(screen, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown; the screen shows " + texts(screen));
        }
    }

    /** Taps the text as a user does: the nearest view to it that takes clicks. */
    static void click(AppDriver app, Activity screen, String text) throws Exception {
        waitFor(app, screen, text);
        View target = find(screen, text);
        while (target != null && !target.hasOnClickListeners())
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        for (View view = find(screen, text); target == null; view = (View) view.getParent())
            target = clickable(view);
        target.performClick();
        app.idleUntil(() -> true);
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners())
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static List<View> roots(Activity screen) {
        List<View> roots = new ArrayList<>();
        roots.add(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            roots.add(0, dialog.getWindow().getDecorView());
        return roots;
    }

    static TextView find(Activity screen, String text) {
        List<View> views = new ArrayList<>();
        for (View root : roots(screen))
            collect(root, views);
        for (View view : views)
            if (((TextView) view).getText().toString().contains(text))
                return (TextView) view;
        return null;
    }

    static List<String> texts(Activity screen) {
        List<View> views = new ArrayList<>();
        for (View root : roots(screen))
            collect(root, views);
        List<String> out = new ArrayList<>();
        for (View view : views)
            out.add(((TextView) view).getText().toString());
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), out);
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
            click(app, online, "Rossi");
            waitFor(app, online, "Microbiology");
            assertTrue(texts(online).containsAll(List.of("Vital signs", "Validated values", "Laboratory")));
            click(app, online, "Vital signs");
            waitFor(app, online, "Device events");
            app.idleUntil(() -> points(online, "Heart rate") == values(app, "101", "12", "0"));
            assertEquals(2, points(online, "Heart rate"));
        }
    }

    @Test
    public void laboratoryPageShowsEachPatientsResults() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Activity online = open(app);
            click(app, online, "Rossi");
            click(app, online, "Laboratory");
            waitFor(app, online, "5.9");
            waitFor(app, online, "139");
            back(app, online, 2);
            click(app, online, "Smith");
            click(app, online, "Laboratory");
            waitFor(app, online, "128");
            assertEquals(null, find(online, "5.9"));
        }
    }

    @Test
    public void microbiologyPageShowsEachPatientsSpecimensAndTheDetailsOfOne() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Activity online = open(app);
            click(app, online, "Smith");
            click(app, online, "Microbiology");
            waitFor(app, online, "7003");
            assertEquals(null, find(online, "Urine"));
            back(app, online, 2);
            click(app, online, "Dupont");
            click(app, online, "Microbiology");
            waitFor(app, online, "No data available");
            assertEquals(null, find(online, "Blood culture"));
            back(app, online, 2);
            click(app, online, "Rossi");
            click(app, online, "Microbiology");
            waitFor(app, online, "Urine (UR)");
            click(app, online, "7001");
            waitFor(app, online, "Gram-positive cocci");
        }
    }

    @Test
    public void validatedValuesPageShowsEachPatientsGridAndATappedValuesRawValue() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Activity online = open(app);
            click(app, online, "Smith");
            click(app, online, "Validated values");
            waitFor(app, online, "64.5");
            assertEquals(null, find(online, "97.0"));
            back(app, online, 2);
            click(app, online, "Rossi");
            click(app, online, "Validated values");
            waitFor(app, online, "97.0");
            click(app, online, "80.3");
            waitFor(app, online, "[HR] 80.26");
            click(app, online, "History");
            waitFor(app, online, "Validation history");
        }
    }
}
