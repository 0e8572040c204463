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
import org.robolectric.annotation.Config;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;

/** The vital signs jobs from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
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

    static void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
    }

    /** Taps the view with the given id in the row that shows the view. */
    static void tap(View view, int id) {
        while (view.findViewById(id) == null) view = (View) view.getParent();
        view.findViewById(id).performClick();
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

    /** The nurse opens Vital signs from the home screen taps Rossi's row, her datasets are listed, and a tap on one opens its form. */
    @Test
    public void patientListDatasetsAndForm() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VSActivity vs = open(app);
            View root = vs.getWindow().getDecorView();
            app.idleUntil(() -> find(root, "Rossi") != null);
            tap(find(root, "Rossi"), R.id.info);
            app.idleUntil(() -> find(root, "Early warning score") != null);
            tap(find(root, "Fluid balance"), R.id.rv_pagingLayout);
            app.idleUntil(() -> vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd") != null);
            View form = vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView();
            assertEquals("Fluid balance", ((TextView) form.findViewById(R.id.tvDatasetName)).getText().toString());
        }
    }
}
