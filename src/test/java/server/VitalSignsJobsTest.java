package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.dorsaza.app.digistatmobile.MainActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;

import app.content.model.ChoiceItem;
import app.ui.rows.MediaRow;
import app.vitalsigns.dataset.VitalSignsDatasetFragment;
import app.vitalsigns.dataset.VitalSignsMediaFragment;
import app.vitalsigns.dataset.VitalsHistoryFragment;
import ui.menu.MenuEntry;

/** The vital signs jobs from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VitalSignsJobsTest {

    /** Whether the view lies whole inside its window. */
    static boolean inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight();
    }

    /** Whether the value shows whole in its window, uncut by its parents, right of the label and level with it. */
    static boolean besides(View label, View value) {
        int[] l = new int[2], v = new int[2];
        label.getLocationInWindow(l);
        value.getLocationInWindow(v);
        android.graphics.Rect shown = new android.graphics.Rect();
        return value.isShown() && value.getGlobalVisibleRect(shown) && shown.width() == value.getWidth()
                && shown.height() == value.getHeight() && v[1] == l[1] && v[0] >= l[0] + label.getWidth();
    }

    /** Taps the view as a user does, the screen that holds it swiped first until it lies inside the window. */
    static void click(View view) {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        if (view.isShown() && !inWindow(view))
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        AppDriver.tap(view);
    }

    /** The first shown list under the view. */
    static androidx.recyclerview.widget.RecyclerView list(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView && view.isShown())
            return (androidx.recyclerview.widget.RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the patient list's tab that shows the text. */
    static void tab(VSActivity vs, String text) {
        View tab = AppDriver.find(vs.getWindow().getDecorView(), text);
        while (!tab.isClickable())
            tab = (View) tab.getParent();
        click(tab);
    }

    /** Taps the view with the given id in the row that shows the text, swiping the list until the row is in the window. */
    static void tap(AppDriver app, VSActivity vs, String text, int id) throws InterruptedException {
        View root = vs.getWindow().getDecorView();
        app.idleUntil(() -> list(root) != null && list(root).getChildCount() > 0);
        for (int swipes = 0; swipes < 20; swipes++) {
            View view = AppDriver.find(root, text);
            while (view != null && view.findViewById(id) == null)
                view = (View) view.getParent();
            if (view != null && inWindow(view.findViewById(id))) {
                click(view.findViewById(id));
                return;
            }
            list(root).scrollBy(0, view == null ? 150 : 60);
            app.idleUntil(() -> true);
        }
        throw new AssertionError(text + " is not in the list");
    }

    /** Opens Vital signs from the home screen's row, the patient's datasets, and the form of one of them. */
    static View form(AppDriver app, String patient, String dataset) throws Exception {
        VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
        tap(app, vs, patient, R.id.info);
        tap(app, vs, dataset, R.id.rv_pagingLayout);
        app.idleUntil(() -> vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd") != null
                && vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView().findViewById(R.id.tvLabel) != null);
        return vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView();
    }

    /** The value field of the item's row. */
    static EditText field(View form, String item) {
        View row = AppDriver.find(form, item);
        while (row.findViewById(R.id.tvValue) == null)
            row = (View) row.getParent();
        return (EditText) row.findViewById(R.id.tvValue);
    }

    /** The option that the form's choice shows. */
    static String picked(View form) {
        Object item = ((Spinner) form.findViewById(R.id.dataset_item_spinner)).getSelectedItem();
        return item == null ? "" : ((ChoiceItem) item).label;
    }

    /** Types the value into the row of the item. */
    static void type(View form, String item, String value) {
        field(form, item).setText(value);
    }

    static String value(Element record, String item) {
        for (Element v : Hospital.children(record, "vsValue", false))
            if (v.getAttribute("item").equals(item))
                return v.getAttribute("value");
        return null;
    }

    /** The records of an enrolled dataset on the server. */
    static List<Element> records(AppDriver app, String enrollment) {
        return Hospital.children(app.server.hospital().section("vitalSigns"), "vsRecord", false).stream()
                .filter(r -> r.getAttribute("enrollment").equals(enrollment)).toList();
    }

    /**
     * The nurse fills in Rossi's Fluid balance (intake 500 ml, output 300 ml) and saves it: the server stores
     * the record; an intake above the item's maximum is refused by the form and nothing is sent.
     */
    @Test
    public void fillInAndSaveDataset() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            View form = form(app, "Maria Rossi", "Fluid balance");
            assertEquals("Fluid balance", ((TextView) form.findViewById(R.id.tvDatasetName)).getText().toString());
            type(form, "Intake", "9000");
            int toasts = ShadowToast.shownToastCount();
            click(form.findViewById(R.id.tflayout));
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(form.getContext().getString(R.string.dg_vs_data_validation_error), ShadowToast.getTextOfLatestToast());
            assertEquals(0, records(app, "ADE2").size());
            type(form, "Intake", "500");
            type(form, "Output", "300");
            click(form.findViewById(R.id.tflayout));
            app.idleUntil(() -> records(app, "ADE2").size() == 1);
            assertEquals("500", value(records(app, "ADE2").get(0), "SI4"));
            assertEquals("300", value(records(app, "ADE2").get(0), "SI5"));
        }
    }

    /** Save in the form's menu stores what the nurse filled in, as the form's own save does. */
    @Test
    public void theMenusSaveStoresTheDataset() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            View form = form(app, "Maria Rossi", "Fluid balance");
            type(form, "Intake", "500");
            type(form, "Output", "300");
            Shadows.shadowOf((VSActivity) app.screen.get()).clickMenuItem(R.id.dataset_detail_menu_save);
            app.idleUntil(() -> records(app, "ADE2").size() == 1);
            assertEquals("500", value(records(app, "ADE2").get(0), "SI4"));
        }
    }

    /** The text of the vital signs reminders' notification, "" when none is shown. */
    static String reminders(AppDriver app) {
        NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "VITALSIGNS".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).findFirst().orElse("");
    }

    /**
     * The reminders of the datasets due (Rossi's and Smith's Early warning score) show on the home screen's
     * row and as notifications; when Rossi's is recorded at another station, the server's push clears her
     * reminder and its notification, and Smith's stays; a tap on the notification opens Vital signs.
     */
    @Test
    public void remindersAndOtherUsersDatasets() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.idleUntil(() -> AppDriver.texts(app.home()).contains("2 reminders for 2 patients"));
            assertEquals("Vital signs of Bed 1\nVital signs of Bed 2\n", reminders(app));
            app.server.console("vitals ADE1 SI1=120 SI2=38.5 SI3=O1");
            app.idleUntil(() -> reminders(app).equals("Vital signs of Bed 2\n"));
            app.home.pause().resume();
            app.idleUntil(() -> AppDriver.texts(app.home()).contains("1 reminders for 1 patient"));
            NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
            Shadows.shadowOf(manager).getAllNotifications().stream()
                    .filter(n -> "VITALSIGNS".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get().contentIntent.send();
            app.idleUntil(() -> true);
            Intent tap = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            Activity home = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            app.idleUntil(() -> true);
            assertEquals(VSActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * In Rossi's datasets' settings the nurse switches the Early warning score off and sets Fluid balance to every
     * 2 hours with a reminder: the server stores both.
     */
    @Test
    public void enableAndDisableDatasets() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tap(app, vs, "Maria Rossi", R.id.info);
            tap(app, vs, "Fluid balance", R.id.plus_icon);
            // Each dataset shows its interval, as the datasets list does.
            app.idleUntil(() -> AppDriver.texts(vs).containsAll(List.of(vs.getString(R.string.triggerEveryHours, "4", vs.getString(R.string.hours)),
                    vs.getString(R.string.triggerEveryHours, "1", vs.getString(R.string.hour)))));
            tap(app, vs, "Early warning score", R.id.check_switch);
            Hospital h = app.server.hospital();
            app.idleUntil(() -> "false".equals(h.find("vsEnrollment", "id", "ADE1").getAttribute("enabled")));
            tap(app, vs, "Fluid balance", R.id.detail_view);
            app.idleUntil(() -> vs.findViewById(R.id.interval_spinner) != null);
            ((Spinner) vs.findViewById(R.id.interval_spinner)).setSelection(5);
            click(vs.findViewById(R.id.settings_flag_check_box));
            click(vs.findViewById(R.id.btn_edit_save));
            app.idleUntil(() -> "120".equals(h.find("vsEnrollment", "id", "ADE2").getAttribute("interval")));
            assertEquals("true", h.find("vsEnrollment", "id", "ADE2").getAttribute("reminder"));
        }
    }

    /** Rossi's Fluid balance enrolled every 15 minutes: its settings' interval shows "15 min". */
    @Test
    public void settingsShowQuarterHourInterval() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.server.hospital().find("vsEnrollment", "id", "ADE2").setAttribute("interval", "15");
            assertTrue(app.login("nurse", "nurse"));
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tap(app, vs, "Maria Rossi", R.id.info);
            tap(app, vs, "Fluid balance", R.id.plus_icon);
            tap(app, vs, "Fluid balance", R.id.detail_view);
            app.idleUntil(() -> vs.findViewById(R.id.interval_spinner) != null
                    && ((Spinner) vs.findViewById(R.id.interval_spinner)).getSelectedView() != null);
            assertEquals("15 min", ((TextView) ((Spinner) vs.findViewById(R.id.interval_spinner)).getSelectedView()).getText().toString());
        }
    }

    /**
     * The nurse fills in Rossi's Early warning score, a score dataset with a choice row (heart rate 120,
     * temperature 38.5), sees its score computed, and saves it: the server stores the record.
     */
    @Test
    public void fillInAndSaveScoreDataset() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            View form = form(app, "Maria Rossi", "Early warning score");
            type(form, "Heart rate", "120");
            type(form, "Temperature", "38.5");
            app.idleUntil(() -> AppDriver.texts(app.screen.get()).contains("Low risk"));
            click(form.findViewById(R.id.tflayout));
            app.idleUntil(() -> records(app, "ADE1").size() == 2);
            assertEquals("120", value(records(app, "ADE1").get(1), "SI1"));
            assertEquals("38.5", value(records(app, "ADE1").get(1), "SI2"));
        }
    }

    /**
     * Rossi's Observations hold one row of each other type: the form shows all seven (the read-only one too); the
     * nurse types both parts of the two pair rows and the number, records a voice note by press and hold (uploaded
     * once released), ticks the check box and sets the date and time to now; the server stores each value.
     */
    @Test
    public void everyRowTypeFilledAndSaved() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            Shadows.shadowOf(vs.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            tap(app, vs, "Maria Rossi", R.id.info);
            tap(app, vs, "Observations", R.id.rv_pagingLayout);
            app.idleUntil(() -> vs.findViewById(R.id.vs_row_container) != null
                    && ((ViewGroup) vs.findViewById(R.id.vs_row_container)).getChildCount() == 7);
            ViewGroup rows = vs.findViewById(R.id.vs_row_container);
            String[] pairs = {"120", "80", "3", "4"};
            for (int i = 0; i < 4; i++)
                ((EditText) rows.getChildAt(i / 2).findViewById(i % 2 == 0 ? R.id.value_1 : R.id.value_2)).setText(pairs[i]);
            View record = rows.getChildAt(2).findViewById(R.id.media_row_clickable);
            record.performLongClick();
            // The microphone writes the voice note while the nurse holds the row.
            app.ui.rows.MediaRowView voice = (app.ui.rows.MediaRowView) ((VitalSignsDatasetFragment) vs.getSupportFragmentManager()
                    .findFragmentByTag("PatientDatasetAdd")).rowManager.rows.get(2);
            Files.write(new File(voice.labelDefault, voice.mediaFileName).toPath(), new byte[] {1, 2, 3});
            click(record);
            app.idleUntil(() -> stored(app).contains(voice.mediaFileName));
            // The new note's row shows the play symbol and says Play.
            ImageView note = voice.rvMedias.getChildAt(0).findViewById(R.id.icon);
            assertTrue(note.getDrawable() != null && app.context.getString(R.string.vt_audio_play).equals(note.getContentDescription()));
            ((EditText) rows.getChildAt(3).findViewById(R.id.row_current_value)).setText("18");
            click(rows.getChildAt(4).findViewById(R.id.chkValue));
            assertEquals("Ward", ((TextView) rows.getChildAt(5).findViewById(R.id.row_label_text)).getText().toString());
            long now = System.currentTimeMillis() / 1000;
            click(rows.getChildAt(6).findViewById(R.id.btnRefresh));
            click(vs.findViewById(R.id.tflayout));
            app.idleUntil(() -> records(app, "ADE7").size() == 1);
            Element saved = records(app, "ADE7").get(0);
            assertEquals("120|80 3|4 18 true", value(saved, "SI12") + " " + value(saved, "SI13") + " " + value(saved, "SI15") + " " + value(saved, "SI16"));
            assertEquals(voice.mediaFileName, value(saved, "SI14"));
            assertTrue(Long.parseLong(value(saved, "SI18")) - now < 5);
        }
    }

    /**
     * The score row of Rossi's Early warning score: heart rate 120 and temperature 38.5 give 3 (low risk), 140 and 39.5 give 5 (medium risk), as the server
     * computes them, once more when the row's score button is tapped.
     */
    @Test
    public void scoreComputedInForm() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            View form = form(app, "Maria Rossi", "Early warning score");
            Activity vs = app.screen.get();
            type(form, "Heart rate", "120");
            type(form, "Temperature", "38.5");
            app.idleUntil(() -> AppDriver.texts(vs).containsAll(List.of(vs.getString(R.string.from_score, "3"), "Low risk")));
            type(form, "Heart rate", "140");
            type(form, "Temperature", "39.5");
            click(form.findViewById(R.id.tvScore));
            app.idleUntil(() -> AppDriver.texts(vs).containsAll(List.of(vs.getString(R.string.from_score, "5"), "Medium risk")));
        }
    }

    /**
     * The form of Rossi's Monitor readings takes her latest pulse (131), its range (Fast), its points (3) and oxygen
     * saturation (97.04) from the server's monitored values; Smith's takes her pulse (64), its range (Normal) and
     * points (0), and her oxygen saturation, of which there is no value, is refused with the invalid-value notice.
     */
    @Test
    public void parameterValuesFetchedIntoForm() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            View rossi = form(app, "Maria Rossi", "Monitor readings");
            app.idleUntil(() -> field(rossi, "Pulse").getText().toString().equals("131")
                    && field(rossi, "Oxygen saturation").getText().toString().equals("97.04") && picked(rossi).equals("Fast")
                    && field(rossi, "Pulse points").getText().toString().equals("3"));
            VSActivity vs = (VSActivity) app.screen.get();
            // The range's choice shows the points of the option picked.
            assertTrue(AppDriver.texts(vs).contains(vs.getString(R.string.label_score, "2")));
            vs.getOnBackPressedDispatcher().onBackPressed();
            vs.getOnBackPressedDispatcher().onBackPressed();
            tab(vs, "All patients");
            tap(app, vs, "John Smith", R.id.info);
            int toasts = ShadowToast.shownToastCount();
            tap(app, vs, "Monitor readings", R.id.rv_pagingLayout);
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts && vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd") != null
                    && field(vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView(), "Pulse").getText().toString().equals("64")
                    && picked(vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView()).equals("Normal")
                    && field(vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView(), "Pulse points").getText().toString().equals("0"));
            assertEquals(vs.getString(R.string.dg_vs_data_invalid_format), ShadowToast.getTextOfLatestToast());
            assertEquals("", field(vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView(), "Oxygen saturation").getText().toString());
        }
    }

    /** Opens the history of the dataset from the footer of its row and returns the grid's texts once it shows the value. */
    static String history(AppDriver app, VSActivity vs, String dataset, String value) throws Exception {
        tap(app, vs, dataset, R.id.treating_providers);
        app.idleUntil(() -> vs.getSupportFragmentManager().findFragmentByTag("DatasetHistory") != null
                && AppDriver.texts(vs).contains(value));
        return String.join("|", AppDriver.texts(vs));
    }

    /**
     * The history grid of Rossi's Fluid balance (recorded at another station: intake 500, output 300) lists its
     * items with their units and the recorded values; so does Smith's Early warning score (heart rate 130, temperature 39).
     * Rossi's row in the patient list shows her name and details above its footer, not under it next to the following bed.
     */
    @Test
    public void datasetHistory() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("vitals ADE2 SI4=500 SI5=300");
            app.server.console("vitals ADE3 SI1=130 SI2=39");
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            app.idleUntil(() -> AppDriver.find(vs.getWindow().getDecorView(), "Maria Rossi") != null);
            View row = (View) AppDriver.find(vs.getWindow().getDecorView(), "Maria Rossi").getParent();
            assertTrue(row.findViewById(R.id.patient_id).getBottom() <= row.findViewById(R.id.patient_footer_container).getTop());
            tap(app, vs, "Maria Rossi", R.id.info);
            String grid = history(app, vs, "Fluid balance", "500");
            assertTrue(grid, grid.contains("Intake") && grid.contains("Output") && grid.contains("500") && grid.contains("300"));
            vs.getOnBackPressedDispatcher().onBackPressed();
            vs.getOnBackPressedDispatcher().onBackPressed();
            tab(vs, "All patients");
            tap(app, vs, "John Smith", R.id.info);
            grid = history(app, vs, "Early warning score", "130");
            assertTrue(grid, grid.contains("Heart rate") && grid.contains("bpm") && grid.contains("39"));
            View page = vs.getSupportFragmentManager().findFragmentByTag("DatasetHistory").getView();
            assertTrue(besides(AppDriver.find(page, "Heart rate"), AppDriver.find(page, "130")));
        }
    }

    /** Rossi's Fluid balance with twelve records, its history swiped back to the oldest: each record shows once. */
    @Test
    public void longHistoryLoadsEachRecordOnce() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            for (int i = 1; i <= 12; i++)
                app.server.console("vitals ADE2 SI4=" + (100 + i) + " SI5=300");
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tap(app, vs, "Maria Rossi", R.id.info);
            history(app, vs, "Fluid balance", "300");
            VitalsHistoryFragment page =
                    (VitalsHistoryFragment) vs.getSupportFragmentManager().findFragmentByTag("DatasetHistory");
            for (int swipes = 0; swipes < 10 && page.recyclerTwo.canScrollHorizontally(-1); swipes++) {
                page.recyclerTwo.scrollBy(-page.recyclerTwo.getWidth(), 0);
                app.idleUntil(() -> true);
            }
            assertEquals(12, page.recentLabels.size());
            assertEquals(12, new java.util.HashSet<>(page.recentLabels).size());
        }
    }

    /** The history of Rossi's Early warning score shows her recorded heart rate (88) and the choice of her consciousness (Alert). */
    @Test
    public void scoreHistoryShowsChoice() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tap(app, vs, "Maria Rossi", R.id.info);
            String grid = history(app, vs, "Early warning score", "Alert");
            assertTrue(grid, grid.contains("Consciousness") && grid.contains("88"));
        }
    }

    /**
     * From the history of Rossi's Fluid balance the nurse opens the saved record (intake 500), changes the intake
     * to 650 and saves it: the server stores the edited value.
     */
    @Test
    public void editSavedDataset() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("vitals ADE2 SI4=500 SI5=300");
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tap(app, vs, "Maria Rossi", R.id.info);
            View form = editFromHistory(app, vs, "Fluid balance", "500");
            type(form, "Intake", "650");
            click(form.findViewById(R.id.tflayout));
            app.idleUntil(() -> "650".equals(value(records(app, "ADE2").get(0), "SI4")));
            assertTrue(records(app, "ADE2").get(0).hasAttribute("edited"));
        }
    }

    /**
     * Smith's Early warning score (heart rate 130, recorded at another station) opened from its history: a heart
     * rate of 300, above the item's maximum, is refused by the form and nothing is sent; 95 shows the score the
     * server computes for the record (2, low risk) and is saved.
     */
    @Test
    public void editSecondDatasetRefusingOverMaximum() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("vitals ADE3 SI1=130 SI2=39");
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tab(vs, "All patients");
            tap(app, vs, "John Smith", R.id.info);
            View form = editFromHistory(app, vs, "Early warning score", "130");
            type(form, "Heart rate", "300");
            int toasts = ShadowToast.shownToastCount();
            click(form.findViewById(R.id.tflayout));
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(vs.getString(R.string.dg_vs_data_validation_error), ShadowToast.getTextOfLatestToast());
            assertEquals("130", value(records(app, "ADE3").get(0), "SI1"));
            type(form, "Heart rate", "95");
            app.idleUntil(() -> AppDriver.texts(vs).containsAll(List.of(vs.getString(R.string.from_score, "2"), "Low risk")));
            click(form.findViewById(R.id.tflayout));
            app.idleUntil(() -> "95".equals(value(records(app, "ADE3").get(0), "SI1")));
        }
    }

    /** Opens in the form the saved record of the dataset whose history shows the value, from the history's edit icon. */
    private static View editFromHistory(AppDriver app, VSActivity vs, String dataset, String value) throws Exception {
        history(app, vs, dataset, value);
        click(vs.findViewById(R.id.img_delete_btn));
        app.idleUntil(() -> vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd") != null
                && AppDriver.find(vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView(), value) != null);
        return vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView();
    }

    /** The shown image under the view that a tap opens, one without an id (a grid cell's). */
    static View clickableImage(View view) {
        if (view instanceof ImageView && view.hasOnClickListeners() && view.getId() == View.NO_ID && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableImage(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The photo icon in the history's grid, once shown. */
    static View photos(AppDriver app, VSActivity vs) throws InterruptedException {
        app.idleUntil(() -> vs.getSupportFragmentManager().findFragmentByTag("DatasetHistory").isVisible()
                && clickableImage(vs.getSupportFragmentManager().findFragmentByTag("DatasetHistory").getView()) != null);
        return clickableImage(vs.getSupportFragmentManager().findFragmentByTag("DatasetHistory").getView());
    }

    /** The pictures that the media gallery shows (each selected once its file is downloaded), none while it is not open. */
    static List<MenuEntry> gallery(VSActivity vs) {
        return vs.getSupportFragmentManager().findFragmentByTag("VSImageGallery") instanceof VitalSignsMediaFragment media
                && media.isVisible() ? media.displayItems : List.of();
    }

    /**
     * In the history of Rossi's Wound check the nurse taps the icon of its two wound photos: while the second
     * picture's file is missing on the server the gallery shows the first alone; once it is back, reopened, the
     * gallery shows both, each downloaded byte for byte.
     */
    @Test
    public void datasetMedia() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tap(app, vs, "Maria Rossi", R.id.info);
            history(app, vs, "Wound check", "Wound photos");
            Element missing = app.server.hospital().find("file", "name", "M3");
            Node files = missing.getParentNode();
            files.removeChild(missing);
            click(photos(app, vs));
            app.idleUntil(() -> gallery(vs).size() == 2 && gallery(vs).get(0).selected);
            assertEquals(false, gallery(vs).get(1).selected);
            files.appendChild(missing);
            vs.getOnBackPressedDispatcher().onBackPressed();
            click(photos(app, vs));
            app.idleUntil(() -> gallery(vs).size() == 2 && gallery(vs).stream().allMatch(e -> e.selected));
            assertEquals(List.of("M2", "M3"), gallery(vs).stream().map(e -> e.label).toList());
            for (MenuEntry e : gallery(vs))
                assertArrayEquals(Base64.getDecoder().decode(app.server.hospital().find("file", "name", e.label).getTextContent()),
                        Files.readAllBytes(new File(e.getPath()).toPath()));
        }
    }

    /** The files stored on the server, by name. */
    static List<String> stored(AppDriver app) {
        return Hospital.children(app.server.hospital().section("resources"), "file", false).stream()
                .map(f -> f.getAttribute("name")).toList();
    }

    /** Taps the photo row's icon; the camera (answered by the test) writes its picture, or is cancelled. */
    static void takePicture(AppDriver app, VSActivity vs, VitalSignsDatasetFragment form, boolean taken) throws Exception {
        click(form.getView().findViewById(R.id.img_media));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = Shadows.shadowOf(vs).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        try (FileOutputStream out = new FileOutputStream(form.rowManager.photoPath)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(vs).receiveResult(started.intent, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        app.idleUntil(() -> true);
    }

    /**
     * In Rossi's Wound check form the nurse takes two wound photos from the photo row's Take picture button: each is uploaded, stored on
     * the server byte for byte, and listed in the row; a picture whose camera was cancelled is not uploaded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void datasetPicturesAreUploaded() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tap(app, vs, "Maria Rossi", R.id.info);
            tap(app, vs, "Wound check", R.id.rv_pagingLayout);
            app.idleUntil(() -> vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd") != null
                    && vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd").getView().findViewById(R.id.img_media) != null);
            VitalSignsDatasetFragment form = (VitalSignsDatasetFragment) vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetAdd");
            MediaRow row = (MediaRow) form.rowManager.rows.get(0);
            assertEquals(vs.getString(R.string.vs_menu_take_picture), form.getView().findViewById(R.id.img_media).getContentDescription());
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera";
            camera.activityInfo.name = "Camera";
            Shadows.shadowOf(vs.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
            Shadows.shadowOf(vs.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            int before = stored(app).size();
            takePicture(app, vs, form, true);
            app.idleUntil(() -> stored(app).size() == before + 1);
            takePicture(app, vs, form, true);
            app.idleUntil(() -> stored(app).size() == before + 2);
            takePicture(app, vs, form, false);
            assertEquals(before + 2, stored(app).size());
            assertEquals(2, row.items.size());
            for (MenuEntry e : row.items)
                assertArrayEquals(Files.readAllBytes(new File(e.getPath()).toPath()), Base64.getDecoder().decode(
                        app.server.hospital().find("file", "name", e.mediaId + ".jpg").getTextContent()));
        }
    }

    /** The doctor, who may only view vital signs, is refused a new Fluid balance and the datasets' settings. */
    @Test
    public void viewerIsRefused() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("doctor", "doctor"));
            VSActivity vs = (VSActivity) app.openModule("VITALSIGNS");
            tap(app, vs, "Maria Rossi", R.id.info);
            tap(app, vs, "Fluid balance", R.id.rv_pagingLayout);
            app.idleUntil(() -> true);
            assertEquals(vs.getString(R.string.vs_ux_msg_access_denied), ShadowToast.getTextOfLatestToast());
            tap(app, vs, "Fluid balance", R.id.plus_icon);
            app.idleUntil(() -> true);
            assertEquals(vs.getString(R.string.UI_NO_ENOUGH_PRIVILEGE_MODULE), ShadowToast.getTextOfLatestToast());
            assertNull(vs.getSupportFragmentManager().findFragmentByTag("PatientDatasetsEnable"));
        }
    }
}
