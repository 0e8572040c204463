package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.material.tabs.TabLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model4.ScheduleEntry;
import app.model6.StateModel;
import app.vitals.datasets.PatientListFragment;
import app.vitals.datasets.VitalsDatasetFragment;
import app.vitals.datasets.VitalsDatasetsFragment;
import app.vitals.datasets.VitalsHistoryFragment;
import app.vitals.datasets.PhotoViewerFragment;
import app.vitals.datasets.VTPatientDatasetsFragment;
import app.vitals.row.DropdownRow;
import app.vitals.row.ParameterRow;
import app.model4.SelectOption;
import android.widget.ListView;
import com.dorsaza.commonlib.ui.UMSOpenList;
import org.robolectric.shadows.ShadowApplication;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/** The vitals jobs against the replacement server, from the launcher through login to the vitals screen. */
@RunWith(RobolectricTestRunner.class)
public class VitalsTest {

    /** Opens the vitals screen from the home screen and taps the patient with this family name. */
    private static VTActivity openPatient(AppDriver app, String family) throws Exception {
        VTActivity vt = (VTActivity) app.openModule(app.service.get().moduleRegistry.getModule("VITALSMOBILE").identifier);
        tapPatient(app, vt, family);
        return vt;
    }

    /** Taps the patient's row on the patient list and waits for the patient's datasets. */
    private static void tapPatient(AppDriver app, VTActivity vt, String family) throws Exception {
        String patient = app.server.hospital().find("patient", "family", family).getAttribute("id");
        app.idleUntil(() -> visible(vt, PatientListFragment.class) != null && vt.getPatientsFragment().getView() != null);
        PatientListFragment patients = vt.getPatientsFragment();
        RecyclerView rows = patients.getDomainItemsView();
        app.idleUntil(() -> rows.getChildCount() > 0);
        boolean found = false;
        for (int at = 0; !found && at < patients.getFilteredPatients().size(); at++)
            if (patient.equals(patients.getFilteredPatients().get(at).getPatientId())) {
                rows.scrollToPosition(at);
                int shown = at;
                app.idleUntil(() -> rows.findViewHolderForAdapterPosition(shown) != null);
                tap(app, rows.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.clickableRow));
                found = true;
            }
        assertTrue("no row for " + patient + " in " + patients.getFilteredPatients(), found);
        app.idleUntil(() -> visible(vt, VitalsDatasetsFragment.class) != null
                && !visible(vt, VitalsDatasetsFragment.class).getAllDatasets().isEmpty());
    }

    /** Taps the tab of the patient's datasets: 0 all, 1 expired, 2 upcoming. */
    private static void tab(AppDriver app, VTActivity vt, int at) throws Exception {
        TabLayout tabs = visible(vt, VitalsDatasetsFragment.class).getTabLayout();
        tap(app, ((ViewGroup) tabs.getChildAt(0)).getChildAt(at));
        app.idleUntil(() -> tabs.getSelectedTabPosition() == at);
    }

    /** A user's tap on the view, the lists and scroll views that hold it swiped until it lies inside what they show. */
    private static void tap(AppDriver app, View view) throws Exception {
        app.idleUntil(() -> true);
        for (View p = view; p.getParent() instanceof View; p = (View) p.getParent()) {
            View parent = (View) p.getParent();
            android.graphics.Rect shown = new android.graphics.Rect();
            int[] at = new int[2];
            parent.getGlobalVisibleRect(shown);
            view.getLocationInWindow(at);
            int dy = at[1] < shown.top ? at[1] - shown.top : Math.max(0, at[1] + view.getHeight() - shown.bottom);
            if (dy != 0 && parent.canScrollVertically(dy)) {
                parent.scrollBy(0, dy);
                app.idleUntil(() -> true);
            }
        }
        AppDriver.tap(view);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T visible(VTActivity vt, Class<T> type) {
        for (Fragment f : vt.getFragments2())
            if (type.isInstance(f) && f.isVisible())
                return (T) f;
        return null;
    }

    /** The row of the list that shows the text in its view of this id, the list scrolled until the row is in its window. */
    private static View row(AppDriver app, RecyclerView list, int id, String text) throws Exception {
        app.idleUntil(() -> list.getChildCount() > 0);
        for (int at = 0; at < list.getAdapter().getItemCount(); at++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(at);
            if (row == null) {
                list.scrollToPosition(at);
                app.idleUntil(() -> true);
                row = list.findViewHolderForAdapterPosition(at);
            }
            TextView label = row == null ? null : row.itemView.findViewById(id);
            if (label != null && text.equals(label.getText().toString()))
                return row.itemView;
        }
        throw new AssertionError("no row " + text);
    }

    /** Whether the tab's title stands whole, its lines broken only between words. */
    static boolean wholeWords(TabLayout.Tab tab) {
        TextView title = null;
        for (int i = 0; i < tab.view.getChildCount(); i++)
            if (tab.view.getChildAt(i) instanceof TextView && tab.view.getChildAt(i).isShown())
                title = (TextView) tab.view.getChildAt(i);
        android.text.Layout layout = title.getLayout();
        for (int line = 0; line < layout.getLineCount(); line++)
            if (layout.getEllipsisCount(line) > 0 || layout.getLineEnd(line) < layout.getText().length()
                    && layout.getText().charAt(layout.getLineEnd(line) - 1) != ' ')
                return false;
        return true;
    }

    /** Taps the dataset's add button on the patient's datasets and waits for its form. */
    private static VitalsDatasetFragment newDataset(AppDriver app, VTActivity vt, String name) throws Exception {
        VitalsDatasetsFragment datasets = visible(vt, VitalsDatasetsFragment.class);
        RecyclerView list = datasets.getView().findViewById(R.id.datasets_recycler);
        tap(app, row(app, list, R.id.label, name).findViewById(R.id.divider));
        app.idleUntil(() -> visible(vt, VitalsDatasetFragment.class) != null
                && visible(vt, VitalsDatasetFragment.class).getDatasetAdapter() != null
                && !visible(vt, VitalsDatasetFragment.class).getDatasetAdapter().getComponents().isEmpty());
        return visible(vt, VitalsDatasetFragment.class);
    }

    private static ParameterRow formRow(VitalsDatasetFragment form, String item) {
        ParameterRow row = form.getDatasetAdapter().findComponent(item);
        assertNotNull(item, row);
        return row;
    }

    /** Picks the option with this label in a list row's drop-down, as a user taps it. */
    private static void choose(AppDriver app, ParameterRow row, String label) throws Exception {
        UMSOpenList<?> list = ((DropdownRow) row).getDropdown();
        tap(app, list.getImageView());
        ListView options = (ListView) org.robolectric.Shadows.shadowOf(app.context instanceof android.app.Application ? (android.app.Application) app.context : null).getLatestPopupWindow().getContentView();
        app.idleUntil(() -> options.getChildCount() > 0);
        for (int i = 0; i < options.getCount(); i++)
            if (label.equals(((SelectOption) options.getItemAtPosition(i)).getLabel()))
                options.performItemClick(options.getChildAt(i), i, i);
        app.idleUntil(() -> label.equals(list.getText()));
    }

    /** Taps the positive button of the dialog that opens. */
    private static void confirm(AppDriver app) throws Exception {
        app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        tap(app, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Fills in a NEWS form (the rate as it stands when null), has its score calculated (the header in its range's colour), saves it and confirms. */
    private static Element saveNews(AppDriver app, VTActivity vt, VitalsDatasetFragment form, String rate, String consciousness,
            String score, String risk) throws Exception {
        View root = form.getRootView();
        if (rate != null)
            ((EditText) formRow(form, "RR").rowView.findViewById(R.id.parameter_value)).setText(rate);
        choose(app, formRow(form, "ACVPU"), consciousness);
        tap(app, root.findViewById(R.id.scoreResultDatasetIcon));
        app.idleUntil(() -> score.equals(((TextView) root.findViewById(R.id.scoreResultValue)).getText().toString()));
        assertEquals(risk, ((TextView) root.findViewById(R.id.scoreResultNote)).getText().toString());
        assertEquals(android.graphics.Color.parseColor(app.server.hospital().find("range", "description", risk).getAttribute("color")),
                ((android.graphics.drawable.GradientDrawable) root.findViewById(R.id.scoreBackground).getBackground()).getColor().getDefaultColor());
        int saved = app.server.hospital().all("actual").size();
        tap(app, root.findViewById(R.id.btSaveDataset));
        confirm(app);
        app.idleUntil(() -> app.server.hospital().all("actual").size() > saved && visible(vt, PatientListFragment.class) != null);
        assertEquals(vt.getString(R.string.vt_dataset_saved), ShadowToast.getTextOfLatestToast());
        return app.server.hospital().all("actual").get(saved);
    }

    private static String values(Element actual) {
        StringBuilder out = new StringBuilder();
        for (Element v : Hospital.children(actual, "value", false))
            out.append(v.getAttribute("item")).append('=').append(v.getAttribute("value")).append(' ');
        return out.toString().trim();
    }

    /**
     * Job 1: new datasets filled in, scored and saved. Rossi's overdue NEWS is refused while the
     * required rate is empty, then 26 and Voice score 6 (High risk) and are stored, and the NEWS is
     * no longer overdue; Smith's upcoming NEWS with 18 and Alert scores 0 (Low risk). The tabs' titles
     * stand whole and the form's help buttons show a symbol that says Help.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newDatasetScoredAndSaved() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            TabLayout tabs = visible(vt, VitalsDatasetsFragment.class).getTabLayout();
            for (int at = 0; at < 3; at++)
                assertTrue(tabs.getTabAt(at).view.toString(), wholeWords(tabs.getTabAt(at)));
            VitalsDatasetFragment form = newDataset(app, vt, "Early warning score");
            EditText rate = formRow(form, "RR").rowView.findViewById(R.id.parameter_value);
            assertEquals(InputType.TYPE_CLASS_NUMBER, rate.getInputType() & InputType.TYPE_MASK_CLASS);
            EditText note = formRow(form, "NOTE").rowView.findViewById(R.id.parameter_value);
            assertEquals(InputType.TYPE_CLASS_TEXT, note.getInputType() & InputType.TYPE_MASK_CLASS);
            note.setText("Calm");
            android.widget.ImageButton help = form.getRootView().findViewById(R.id.help_button);
            assertEquals(vt.getString(R.string.vt_help), help.getContentDescription());
            assertNotNull(help.getDrawable());
            int toasts = ShadowToast.shownToastCount();
            int stored = app.server.hospital().all("actual").size();
            tap(app, form.getRootView().findViewById(R.id.btSaveDataset));
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(vt.getString(R.string.vt_score_empty), ShadowToast.getTextOfLatestToast());
            assertEquals(stored, app.server.hospital().all("actual").size());
            Element rossi = saveNews(app, vt, form, "26", "Voice", "6", "High risk");
            assertEquals("101 NEWS RR=26 ACVPU=Voice NOTE=Calm", rossi.getAttribute("patient") + " " + rossi.getAttribute("standard") + " " + values(rossi));
            tapPatient(app, vt, "Rossi");
            assertTrue(visible(vt, VitalsDatasetsFragment.class).getAllDatasets().stream().noneMatch(ScheduleEntry::isExpired));

            vt.dispatchBackPressed();
            tapPatient(app, vt, "Smith");
            tab(app, vt, 2);
            Element smith = saveNews(app, vt, newDataset(app, vt, "Early warning score"), "18", "Alert", "0", "Low risk");
            assertEquals("102 NEWS RR=18 ACVPU=Alert", smith.getAttribute("patient") + " " + smith.getAttribute("standard") + " " + values(smith));
        }
    }

    /**
     * Job 1 (rows): a new NEWS form opens with its Air or oxygen list, Pain score and Next review date rows, each
     * with its name; they take Oxygen (as the spinner's drop-down picks it, the listener given the chosen view as
     * on a device), 10 (its 0 typed while the answer to 1 is on its way: the field keeps 10 and its cursor) and
     * today, and the saved record holds them.
     */
    @Test
    public void listIntegerAndDateRows() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VitalsDatasetFragment form = newDataset(app, openPatient(app, "Rossi"), "Early warning score");
            assertEquals("Air or oxygen Pain score Next review", formRow(form, "O2").nameView.getText() + " "
                    + formRow(form, "PAIN").nameView.getText() + " " + formRow(form, "REVIEW").nameView.getText());
            ((android.widget.Spinner) formRow(form, "O2").rowView.findViewById(R.id.sp_parameter_value)).setSelection(2);
            EditText pain = formRow(form, "PAIN").rowView.findViewById(R.id.vitals_input_1);
            pain.getText().append("1");
            while (!((VTActivity) form.getActivity()).getVtModule().getSubItems().containsKey("1"))
                Thread.sleep(10);
            pain.getText().append("0");
            app.idleUntil(() -> "1".equals(formRow(form, "PAIN").lastValue));
            assertEquals("10 2", pain.getText() + " " + pain.getSelectionStart());
            app.idleUntil(() -> "10".equals(formRow(form, "PAIN").lastValue));
            tap(app, formRow(form, "REVIEW").rowView.findViewById(R.id.et_parameter_value3));
            app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
            tap(app, ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            Element saved = saveNews(app, (VTActivity) form.getActivity(), form, "18", "Alert", "0", "Low risk");
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            assertTrue(values(saved), values(saved).startsWith("RR=18 ACVPU=Alert O2=OXYGEN PAIN=10 REVIEW=" + today));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Whether the row's button reads this string. */
    private static boolean says(View row, int id, int word) {
        TextView button = row.findViewById(id);
        return row.getContext().getString(word).equals(button.getText().toString());
    }

    /** Taps the row's button for its item's last recorded value and waits until the row shows a value. */
    private static EditText lastRecorded(AppDriver app, VitalsDatasetFragment form, String item) throws Exception {
        View row = formRow(form, item).rowView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.device_refresh_container).getVisibility());
        assertTrue(says(row, R.id.device_refresh_button, R.string.vt_row_fetch_value));
        EditText value = row.findViewById(R.id.parameter_value);
        tap(app, row.findViewById(R.id.device_refresh_button));
        app.idleUntil(() -> value.getText().length() > 0);
        return value;
    }

    /**
     * Job 1 (dated default): on a new NEWS form the Glasgow coma scale row, which depends on the
     * consciousness answer, fills in the patient's last recorded scale from the server: Rossi's 13,
     * which its other button empties, Smith's 14. Once the item is gone from the server the request
     * brings a notice and the 14 stays. Each button reads what it does, as do the
     * two of the Pain row when the server serves it as a device item and the Now and clear buttons
     * of the Next review date row, which stand in the window beside it, and the mark of a
     * Respiratory rate the server serves likewise.
     */
    @Test
    public void datedDefaultValue() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.hospital().find("item", "id", "PAIN").setAttribute("defaultType", "DAS");
            app.server.hospital().find("item", "id", "RR").setAttribute("defaultType", "DAS");
            VTActivity vt = openPatient(app, "Rossi");
            VitalsDatasetFragment form = newDataset(app, vt, "Early warning score");
            EditText gcs = lastRecorded(app, form, "GCS");
            assertEquals("13", gcs.getText().toString());
            View row = formRow(form, "GCS").rowView;
            assertTrue(says(row, R.id.device_reset_button, R.string.vt_row_clear_value));
            tap(app, row.findViewById(R.id.device_reset_button));
            app.idleUntil(() -> gcs.getText().length() == 0);
            View pain = formRow(form, "PAIN").rowView;
            assertEquals(View.VISIBLE, pain.findViewById(R.id.vitalsRefreshButton).getVisibility());
            assertTrue(says(pain, R.id.rowOK, R.string.vt_row_fetch_value) && says(pain, R.id.timeStampCancelButton, R.string.vt_row_clear_value));
            ImageView mark = formRow(form, "RR").rowView.findViewById(R.id.refresh_button);
            assertTrue(mark.isShown() && mark.getDrawable() != null && mark.getContentDescription() != null);
            View review = formRow(form, "REVIEW").rowView;
            assertTrue(review.findViewById(R.id.vt_device_reset).getWidth() > 0);
            assertTrue(says(review, R.id.vt_device_refresh, R.string.now) && says(review, R.id.vt_device_reset, R.string.vt_row_clear_value));
        }
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Smith");
            tab(app, vt, 2);
            VitalsDatasetFragment form = newDataset(app, vt, "Early warning score");
            EditText gcs = lastRecorded(app, form, "GCS");
            assertEquals("14", gcs.getText().toString());
            Element item = app.server.hospital().find("item", "id", "GCS");
            item.getParentNode().removeChild(item);
            int toasts = ShadowToast.shownToastCount();
            tap(app, formRow(form, "GCS").rowView.findViewById(R.id.device_refresh_button));
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
            assertEquals("14", gcs.getText().toString());
        }
    }

    /** Taps the dataset's row on the patient's datasets and waits for its history. */
    private static VitalsHistoryFragment history(AppDriver app, VTActivity vt, String name) throws Exception {
        RecyclerView list = visible(vt, VitalsDatasetsFragment.class).getView().findViewById(R.id.datasets_recycler);
        tap(app, row(app, list, R.id.label, name).findViewById(R.id.row));
        app.idleUntil(() -> visible(vt, VitalsHistoryFragment.class) != null && visible(vt, VitalsHistoryFragment.class).getHistoryData() != null);
        return visible(vt, VitalsHistoryFragment.class);
    }

    /** Opens the history's record at this column in its editor, the columns scrolled to bring it into the window. */
    private static VitalsDatasetFragment editRecord(AppDriver app, VTActivity vt, int at) throws Exception {
        RecyclerView columns = visible(vt, VitalsHistoryFragment.class).getHistoryRecycler();
        columns.scrollToPosition(at);
        app.idleUntil(() -> columns.findViewHolderForAdapterPosition(at) != null);
        tap(app, columns.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.itemIcon));
        app.idleUntil(() -> visible(vt, VitalsDatasetFragment.class) != null && visible(vt, VitalsDatasetFragment.class).getDatasetAdapter() != null);
        return visible(vt, VitalsDatasetFragment.class);
    }

    /** Taps the item of the screen's menu once it is shown. */
    private static void menu(AppDriver app, app.vitals.datasets.VitalsBaseFragment screen, int id) throws Exception {
        app.idleUntil(() -> screen.getOptionsMenu() != null && screen.getOptionsMenu().findItem(id).isVisible());
        screen.getOptionsMenu().performIdentifierAction(id, 0);
    }

    /** Deletes the open record from the menu, with this reason. */
    private static void delete(AppDriver app, VTActivity vt, String reason) throws Exception {
        menu(app, visible(vt, VitalsDatasetFragment.class), R.id.action_delete);
        app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dataset_delete_reason)).setText(reason);
        confirm(app);
    }

    /**
     * Job 2: Rossi's NEWS history, page by page (5 of her 6 records, then the sixth); her newest
     * record, with a Pain score 7, edited (rate 26 to 20): its form shows the 7 and the edit keeps it;
     * another deleted, refused without a reason, then with one.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyEditDelete() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            // Her Wound check, its only record gone: an empty history, not a parsing error.
            Element wound = app.server.hospital().find("actual", "id", "3");
            synchronized (app.server) {
                wound.getParentNode().removeChild(wound);
            }
            int first = visible(vt, VitalsDatasetsFragment.class).getTabLayout().getSelectedTabPosition();
            tab(app, vt, 2);
            assertTrue(history(app, vt, "Wound check").getHistoryData().items.isEmpty());
            vt.getOnBackPressedDispatcher().onBackPressed();
            app.idleUntil(() -> visible(vt, VitalsDatasetsFragment.class) != null);
            tab(app, vt, first);
            VitalsHistoryFragment history = history(app, vt, "Early warning score");
            // Nurse may add to Maria Rossi's score: no locked message shows.
            assertTrue(history.getView().findViewById(R.id.addDataset).isShown());
            assertFalse(history.getView().findViewById(R.id.lockedMessage).isShown());
            assertEquals(5, history.getRecentRows().size());
            assertTrue(history.getHasMore());
            for (int at = 3; at <= 4; at++)
                assertTrue(VitalSignsJobsTest.besides(AppDriver.find(history.getView(), "Respiratory rate"),
                        history.getValuesRecycler().findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.value)));
            List<String> shown = new ArrayList<>(AppDriver.texts(vt));
            while (history.getValuesRecycler().canScrollHorizontally(-1)) {
                history.getValuesRecycler().scrollBy(-history.getValuesRecycler().getWidth(), 0);
                app.idleUntil(() -> true);
                shown.addAll(AppDriver.texts(vt));
            }
            assertTrue(shown.toString(), shown.containsAll(List.of("Respiratory rate", "Consciousness", "26", "V", "18", "17")));

            Element edited = app.server.hospital().find("actual", "id", "2");
            app.server.hospital().add(edited, "value", "item", "PAIN", "value", "7");
            VitalsDatasetFragment form = editRecord(app, vt, history.getRecentRows().size() - 1);
            app.idleUntil(() -> vt.getVtModule().getSubItems().containsKey("7"));
            assertEquals("7", ((EditText) formRow(form, "PAIN").rowView.findViewById(R.id.vitals_input_1)).getText().toString());
            ((EditText) formRow(form, "RR").rowView.findViewById(R.id.parameter_value)).setText("20");
            tap(app, form.getRootView().findViewById(R.id.btSaveDataset));
            confirm(app);
            app.idleUntil(() -> !edited.getAttribute("edited").isEmpty() && visible(vt, VitalsDatasetsFragment.class) != null);
            assertEquals("RR=20 ACVPU=Voice GCS=13 PAIN=7", values(edited));

            history(app, vt, "Early warning score");
            editRecord(app, vt, 0);
            Element oldest = app.server.hospital().find("actual", "id", "5");
            int toasts = ShadowToast.shownToastCount();
            delete(app, vt, " ");
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("", oldest.getAttribute("deleted"));
            delete(app, vt, "Wrong patient");
            app.idleUntil(() -> "true".equals(oldest.getAttribute("deleted")) && visible(vt, VitalsDatasetFragment.class) == null);
            assertEquals("Wrong patient", oldest.getAttribute("reason"));
            assertEquals(vt.getString(R.string.vt_dataset_deleted), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Job 2 (a changed value): in the edit of Rossi's newest record, Pain score 7 set to 8 and back
     * to 7 while a note is being typed: each answer leaves the note's text and cursor as typed, and
     * the 7 typed last is stored.
     */
    @Test
    public void editChangedBack() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            VitalsHistoryFragment history = history(app, vt, "Early warning score");
            Element edited = app.server.hospital().find("actual", "id", "2");
            app.server.hospital().add(edited, "value", "item", "PAIN", "value", "7");
            VitalsDatasetFragment form = editRecord(app, vt, history.getRecentRows().size() - 1);
            app.idleUntil(() -> vt.getVtModule().getSubItems().containsKey("7"));
            EditText note = formRow(form, "NOTE").rowView.findViewById(R.id.parameter_value);
            note.getText().replace(0, note.length(), "cal");
            EditText pain = formRow(form, "PAIN").rowView.findViewById(R.id.vitals_input_1);
            pain.setText("8");
            app.idleUntil(() -> "8".equals(formRow(form, "PAIN").lastValue));
            assertEquals("cal 3", note.getText() + " " + note.getSelectionStart());
            pain.setText("7");
            app.idleUntil(() -> "7".equals(formRow(form, "PAIN").lastValue));
            tap(app, form.getRootView().findViewById(R.id.btSaveDataset));
            confirm(app);
            app.idleUntil(() -> !edited.getAttribute("edited").isEmpty() && visible(vt, VitalsDatasetsFragment.class) != null);
            assertEquals("RR=26 ACVPU=Voice NOTE=cal GCS=13 PAIN=7", values(edited));
        }
    }

    /**
     * Job 2 (details): the dataset log's info mark of Rossi's 08:00 record opens its details on an
     * opaque panel, its score 0 and Low risk whole; its Close closes it, and so does Back.
     */
    @Test
    public void recordDetails() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            VitalsHistoryFragment history = history(app, vt, "Early warning score");
            for (boolean back : new boolean[] {false, true}) {
                RecyclerView columns = history.getRowsRecycler();
                int at = history.getRecentRows().size() - 2;
                columns.scrollToPosition(at);
                app.idleUntil(() -> columns.findViewHolderForAdapterPosition(at) != null);
                tap(app, columns.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.divider));
                app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof app.dataset.details.DatasetDetailsDialog
                        && ShadowDialog.getLatestDialog().isShowing());
                android.app.Dialog details = ShadowDialog.getLatestDialog();
                assertTrue(AppDriver.opaque(details));
                assertNotNull(AppDriver.find(details.getWindow().getDecorView(), "18"));
                assertNull(details.findViewById(R.id.vitals_item_checkbox));
                android.graphics.Rect shown = new android.graphics.Rect();
                for (String text : List.of("0", "Low risk")) {
                    View view = AppDriver.find(details.getWindow().getDecorView(), text);
                    assertTrue(text, view != null && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight());
                }
                if (back)
                    details.onBackPressed();
                else
                    tap(app, details.findViewById(R.id.buttonCancel));
                app.idleUntil(() -> !details.isShowing());
            }
        }
    }

    /**
     * Job 3: Rossi's reminders: her upcoming Wound check (reminder off) gets its reminder from the
     * dataset settings, is stored so, and once her datasets are read again it is on the expired list
     * beside NEWS, and the upcoming list is empty. Smith's NEWS reminder is turned on likewise; the
     * doctor, without the dataset-settings permission, is refused the settings screen.
     */
    @Test
    public void reminders() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            tab(app, vt, 2);
            RecyclerView list = visible(vt, VitalsDatasetsFragment.class).getView().findViewById(R.id.datasets_recycler);
            assertNotNull(row(app, list, R.id.label, "Wound check"));
            menu(app, visible(vt, VitalsDatasetsFragment.class), R.id.menu_settings);
            app.idleUntil(() -> visible(vt, VTPatientDatasetsFragment.class) != null
                    && !visible(vt, VTPatientDatasetsFragment.class).getDatasets().isEmpty());
            RecyclerView cards = visible(vt, VTPatientDatasetsFragment.class).getView().findViewById(R.id.vfd_datasets_recycler_view);
            tap(app, AppDriver.find(row(app, cards, R.id.name, "Wound check"), vt.getString(R.string.label_reminder)));
            tap(app, row(app, cards, R.id.name, "Wound check").findViewById(R.id.delete));
            Element enrol = Hospital.children(app.server.hospital().find("standard", "id", "WOUND"), "enrol", false).get(0);
            app.idleUntil(() -> "true".equals(enrol.getAttribute("reminder")));

            vt.dispatchBackPressed();
            vt.dispatchBackPressed();
            tapPatient(app, vt, "Rossi");
            List<String> expired = new ArrayList<>();
            for (ScheduleEntry e : visible(vt, VitalsDatasetsFragment.class).getAllDatasets())
                if (e.isExpired())
                    expired.add(e.getId());
            assertEquals(List.of("NEWS", "WOUND"), expired);
            RecyclerView shown = visible(vt, VitalsDatasetsFragment.class).getView().findViewById(R.id.datasets_recycler);
            assertNotNull(row(app, shown, R.id.label, "Wound check"));
            tab(app, vt, 2);
            assertEquals(View.GONE, shown.getVisibility());

            // Her Early warning score's reminder, on, shows checked; unchecked and saved, it is stored off and the dataset stays on.
            menu(app, visible(vt, VitalsDatasetsFragment.class), R.id.menu_settings);
            app.idleUntil(() -> visible(vt, VTPatientDatasetsFragment.class) != null
                    && !visible(vt, VTPatientDatasetsFragment.class).getDatasets().isEmpty());
            RecyclerView again = visible(vt, VTPatientDatasetsFragment.class).getView().findViewById(R.id.vfd_datasets_recycler_view);
            android.widget.CompoundButton reminder = row(app, again, R.id.name, "Early warning score").findViewById(R.id.checkBox);
            assertTrue(reminder.isChecked());
            // Unchecked, then ✕: the stored reminder is back.
            tap(app, reminder);
            tap(app, row(app, again, R.id.name, "Early warning score").findViewById(R.id.edit));
            assertTrue(((android.widget.CompoundButton) row(app, again, R.id.name, "Early warning score").findViewById(R.id.checkBox)).isChecked());
            reminder = row(app, again, R.id.name, "Early warning score").findViewById(R.id.checkBox);
            tap(app, reminder);
            tap(app, row(app, again, R.id.name, "Early warning score").findViewById(R.id.delete));
            Element news = Hospital.children(app.server.hospital().find("standard", "id", "NEWS"), "enrol", false).get(0);
            app.idleUntil(() -> "false".equals(news.getAttribute("reminder")));
            assertEquals("true", news.getAttribute("enabled"));
            vt.dispatchBackPressed();

            vt.dispatchBackPressed();
            tapPatient(app, vt, "Smith");
            menu(app, visible(vt, VitalsDatasetsFragment.class), R.id.menu_settings);
            app.idleUntil(() -> visible(vt, VTPatientDatasetsFragment.class) != null
                    && !visible(vt, VTPatientDatasetsFragment.class).getDatasets().isEmpty());
            RecyclerView smith = visible(vt, VTPatientDatasetsFragment.class).getView().findViewById(R.id.vfd_datasets_recycler_view);
            tap(app, row(app, smith, R.id.name, "Early warning score").findViewById(R.id.checkBox));
            tap(app, row(app, smith, R.id.name, "Early warning score").findViewById(R.id.delete));
            Element standard = app.server.hospital().find("standard", "id", "NEWS");
            app.idleUntil(() -> Hospital.children(standard, "enrol", false).stream().anyMatch(
                    e -> "102".equals(e.getAttribute("patient")) && "true".equals(e.getAttribute("reminder"))));
        }
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("doctor", "doctor"));
            VTActivity vt = openPatient(app, "Smith");
            menu(app, visible(vt, VitalsDatasetsFragment.class), R.id.menu_settings);
            app.idleUntil(() -> vt.getString(R.string.vt_settings_no_permission).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(visible(vt, VTPatientDatasetsFragment.class) == null);
        }
    }

    /** The picture cell at this place in the photo row of the form on the screen. */
    private static View mediaCell(AppDriver app, VTActivity vt, int at) throws Exception {
        app.idleUntil(() -> visible(vt, VitalsDatasetFragment.class) != null && visible(vt, VitalsDatasetFragment.class).getDatasetAdapter() != null
                && ((ViewGroup) formRow(visible(vt, VitalsDatasetFragment.class), "PHOTO").rowView.findViewById(R.id.mediaGridContainer)).getChildCount() > at);
        View cell = ((ViewGroup) formRow(visible(vt, VitalsDatasetFragment.class), "PHOTO").rowView.findViewById(R.id.mediaGridContainer)).getChildAt(at);
        while (!cell.hasOnClickListeners() && cell instanceof ViewGroup && ((ViewGroup) cell).getChildCount() > 0)
            cell = ((ViewGroup) cell).getChildAt(0);
        return cell;
    }

    /**
     * Job 4 (media): Rossi's Wound check record lists its item's two pictures from the server; tapping
     * each opens the picture viewer with that file downloaded, and the size row, which has no sub-item,
     * no longer brings a "[404] Not Found" notice; once the first is gone from the server, opening it
     * marks it in error.
     */
    @Test
    public void media() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            tab(app, vt, 2);
            history(app, vt, "Wound check");
            VitalsDatasetFragment form = editRecord(app, vt, 0);
            ParameterRow photo = formRow(form, "PHOTO");
            app.idleUntil(() -> photo.item.getHistory().size() == 2);
            ViewGroup grid = photo.rowView.findViewById(R.id.mediaGridContainer);
            app.idleUntil(() -> grid.getChildCount() == 2);
            for (int at = 0; at < 2; at++) {
                String id = String.valueOf(at + 1), file = at == 0 ? "wound.png" : "wound2.png";
                tap(app, mediaCell(app, vt, at));
                app.idleUntil(() -> visible(vt, PhotoViewerFragment.class) != null && vt.mediaFile(id, file).exists());
                assertEquals(Hospital.children(app.server.hospital().section("vitals"), "media", false).get(at).getTextContent().trim(),
                        java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(vt.mediaFile(id, file).toPath())));
                if (at == 0)
                    vt.dispatchBackPressed();
            }
            assertTrue(!ShadowToast.showedToast("[404] Not Found"));

            // The first picture gone from the server: opening it again marks it in error.
            Element first = Hospital.children(app.server.hospital().section("vitals"), "media", false).get(0);
            first.getParentNode().removeChild(first);
            assertTrue(vt.mediaFile("1", "wound.png").delete());
            vt.dispatchBackPressed();
            app.idleUntil(() -> visible(vt, PhotoViewerFragment.class) == null);
            tap(app, mediaCell(app, vt, 0));
            app.idleUntil(() -> visible(vt, PhotoViewerFragment.class) != null && visible(vt, PhotoViewerFragment.class).getItems()
                    .stream().anyMatch(m -> "1".equals(m.getRemoteId()) && m.getInError()));
            assertTrue(!vt.mediaFile("1", "wound.png").exists());
        }
    }

    /**
     * Reads a device display from the form's OCR menu item: the OCR app started for the dataset's
     * device writes its picture where the app asks and answers with these parameter ids and values.
     */
    private static void readDisplay(AppDriver app, VTActivity vt, VitalsDatasetFragment form, String ids, String values) throws Exception {
        menu(app, form, R.id.action_ocr);
        android.content.Intent started = org.robolectric.Shadows.shadowOf(vt).peekNextStartedActivityForResult().intent;
        assertEquals("com.dorsaza.app.quareria.ocr.ACTION_OCR", started.getAction());
        assertEquals(7, started.getIntExtra("dgocrdevice", 0));
        try (java.io.OutputStream out = vt.getContentResolver().openOutputStream(android.net.Uri.parse(started.getStringExtra("dgocrsaveimage")))) {
            out.write(("display " + values).getBytes());
        }
        org.robolectric.Shadows.shadowOf(vt).receiveResult(started, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("dgocrids", ids).putExtra("dgocrresult", values));
    }

    /**
     * Job 4 (OCR): a NEWS form's respiratory rate read from the monitor's display. Rossi's reading 22
     * fills in the rate, its picture is stored on the server, and with Voice it scores 5 and is saved;
     * Smith's reading with more ids than values is refused (nothing uploaded, the rate stays empty),
     * his next reading 14 is filled in and saved with Alert.
     */
    @Test
    public void ocr() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            VitalsDatasetFragment form = newDataset(app, vt, "Early warning score");
            EditText rate = formRow(form, "RR").rowView.findViewById(R.id.parameter_value);
            List<Element> images = Hospital.children(app.server.hospital().section("vitals"), "ocrImage", false);
            readDisplay(app, vt, form, "1", "22");
            app.idleUntil(() -> "22".equals(rate.getText().toString()));
            Element image = Hospital.children(app.server.hospital().section("vitals"), "ocrImage", false).get(images.size());
            assertEquals("display 22", new String(java.util.Base64.getDecoder().decode(image.getTextContent())));
            Element rossi = saveNews(app, vt, form, null, "Voice", "5", "High risk");
            assertEquals("101 NEWS RR=22 ACVPU=Voice", rossi.getAttribute("patient") + " " + rossi.getAttribute("standard") + " " + values(rossi));

            tapPatient(app, vt, "Smith");
            tab(app, vt, 2);
            VitalsDatasetFragment smith = newDataset(app, vt, "Early warning score");
            EditText smithRate = formRow(smith, "RR").rowView.findViewById(R.id.parameter_value);
            int uploaded = images.size() + 1;
            readDisplay(app, vt, smith, "1|2", "14");
            app.idleUntil(() -> true);
            assertEquals("", smithRate.getText().toString());
            assertEquals(uploaded, Hospital.children(app.server.hospital().section("vitals"), "ocrImage", false).size());
            readDisplay(app, vt, smith, "1", "14");
            app.idleUntil(() -> "14".equals(smithRate.getText().toString()));
            assertEquals(uploaded + 1, Hospital.children(app.server.hospital().section("vitals"), "ocrImage", false).size());
            Element saved = saveNews(app, vt, smith, null, "Alert", "0", "Low risk");
            assertEquals("102 NEWS RR=14 ACVPU=Alert", saved.getAttribute("patient") + " " + saved.getAttribute("standard") + " " + values(saved));
        }
    }

    /**
     * Pushes: while the nurse has Rossi's NEWS history open, the doctor records a NEWS for her at
     * another station; the history tells the nurse that the details changed and, confirmed, shows the
     * new record's rate.
     */
    @Test
    public void recordAddedElsewhere() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            history(app, vt, "Early warning score");
            assertTrue(!AppDriver.texts(vt).contains("23"));

            Element web = app.server.hospital().section("webUser");
            java.net.HttpURLConnection save = (java.net.HttpURLConnection) new java.net.URL(app.server.baseUrl() + "/vitals/dataset/"
                    + app.server.hospital().find("patient", "family", "Rossi").getAttribute("id") + "/save").openConnection();
            save.setRequestMethod("POST");
            save.setDoOutput(true);
            save.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                    (web.getAttribute("name") + ":" + web.getAttribute("password")).getBytes()));
            String doctor = app.server.hospital().find("user", "name", "doctor").getAttribute("id");
            save.setRequestProperty("ums-user-id", doctor);
            save.getOutputStream().write(("{\"StandardId\":\"NEWS\",\"UserId\":\"" + doctor
                    + "\",\"Items\":[{\"Id\":\"RR\",\"Value\":\"23\"},{\"Id\":\"ACVPU\",\"Value\":\"A\"}]}").getBytes());
            assertEquals(200, save.getResponseCode());

            app.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), vt.getString(R.string.vt_dataset_details_updated)) != null);
            confirm(app);
            app.idleUntil(() -> AppDriver.texts(vt).contains("23"));
        }
    }

    /** Taps the image row's picture button and answers the camera it starts, having written the picture when one is given. */
    private static void takePicture(AppDriver app, VTActivity vt, ParameterRow row, String picture, int result) throws Exception {
        tap(app, row.rowView.findViewById(R.id.placeholderLayout));
        android.content.Intent started = org.robolectric.Shadows.shadowOf(vt).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        if (picture != null)
            try (java.io.OutputStream out = vt.getContentResolver().openOutputStream(
                    started.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri.class))) {
                out.write(picture.getBytes());
            }
        org.robolectric.Shadows.shadowOf(vt).receiveResult(started, result, new android.content.Intent());
    }

    /**
     * Job 4 (attach): Rossi's new Wound check (its size at the structure's default 2) takes two
     * pictures in its photo row, each uploaded as a media of the row's item for her, byte for byte;
     * a camera closed without a picture attaches nothing and says so. With its size at 3.5 the
     * form's Save (a dataset that is not a score) stores the record.
     */
    @Test
    public void attachPictures() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            tab(app, vt, 2);
            VitalsDatasetFragment form = newDataset(app, vt, "Wound check");
            assertEquals("2", ((EditText) formRow(form, "SIZE").rowView.findViewById(R.id.parameter_value)).getText().toString());
            ParameterRow photo = formRow(form, "PHOTO");
            Element vitals = app.server.hospital().section("vitals");
            int stored = Hospital.children(vitals, "media", false).size();
            for (String picture : List.of("first picture", "second picture")) {
                takePicture(app, vt, photo, picture, android.app.Activity.RESULT_OK);
                int before = stored++;
                app.idleUntil(() -> Hospital.children(vitals, "media", false).size() > before);
                Element media = Hospital.children(vitals, "media", false).get(before);
                assertEquals("101 PHOTO " + picture, media.getAttribute("patient") + " " + media.getAttribute("item") + " "
                        + new String(java.util.Base64.getDecoder().decode(media.getTextContent().trim())));
            }
            assertEquals(2, photo.item.getHistory().size());
            takePicture(app, vt, photo, null, android.app.Activity.RESULT_CANCELED);
            app.idleUntil(() -> vt.getString(R.string.msg_image_not_saved).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(stored, Hospital.children(vitals, "media", false).size());
            assertEquals(2, photo.item.getHistory().size());
            ((EditText) formRow(form, "SIZE").rowView.findViewById(R.id.parameter_value)).setText("3.5");
            int saved = app.server.hospital().all("actual").size();
            tap(app, form.getRootView().findViewById(R.id.btSaveDataset));
            app.idleUntil(() -> app.server.hospital().all("actual").size() > saved);
            assertEquals("WOUND SIZE=3.5", app.server.hospital().all("actual").get(saved).getAttribute("standard") + " "
                    + values(app.server.hospital().all("actual").get(saved)));
        }
    }
}
