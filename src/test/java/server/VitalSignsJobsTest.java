package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import app.vitalsigns.dataset.VitalSignsPatientsFragment;

/** The vital signs jobs from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VitalSignsJobsTest {

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().toLowerCase().contains(text.toLowerCase()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static String rv(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) { androidx.recyclerview.widget.RecyclerView r = (androidx.recyclerview.widget.RecyclerView) view; return "count=" + (r.getAdapter() == null ? -1 : r.getAdapter().getItemCount()) + " children=" + r.getChildCount() + " h=" + r.getHeight() + " lm=" + r.getLayoutManager(); }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { String s = rv(((ViewGroup) view).getChildAt(i)); if (s != null) return s; }
        return null;
    }

    static void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
    }

    static <T extends View> T findType(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Lays the screen out, as a frame would, and finds the shown text. */
    static View see(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return find(root, text);
    }

    /** Opens Vital signs from the home screen's row, as the user taps it. */
    static VSActivity open(AppDriver app) throws Exception {
        click(find(app.home().getWindow().getDecorView(), "VITALSIGNS"));
        Intent intent = Shadows.shadowOf(app.home()).getNextStartedActivity();
        ActivityController<VSActivity> screen = Robolectric.buildActivity(VSActivity.class, intent).setup();
        app.idleUntil(() -> screen.get().vsModule != null);
        screen.pause().resume();
        return screen.get();
    }

    /** The nurse opens Vital signs from the home screen: the patient list holds her assigned patients. */
    @Test
    public void patientList() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VSActivity vs = open(app);
            app.idleUntil(() -> true);
            VitalSignsPatientsFragment list = (VitalSignsPatientsFragment) vs.getSupportFragmentManager().findFragmentByTag("VSPatientsList");
            List<String> names = new ArrayList<>();
            for (Object o : list.visiblePatientItems) {
                app.tags.ItemSet set = (app.tags.ItemSet) o;
                if (set.item != null && set.item.patient != null) names.add(set.item.patient.id);
            }
            System.out.println("NAMES " + names + " " + texts(vs.getWindow().getDecorView(), new ArrayList<>()));
            assertTrue(names.contains("101"));
        }
    }
}
