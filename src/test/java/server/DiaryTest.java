package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.diary.dialogs.ChipView;
import app.diary.model2.DiaryMedia;
import app.diary.ui.DiaryFilterFragment;
import app.diary.ui.DiaryNoteEditorFragment;
import app.diary.ui.DiaryNoteFragment2;
import app.diary.ui.DomainItemsFragment;
import app.diary.ui.NoteHistoryFragment;
import app.diary.ui.PatientNotesFragment;
import app.diary.ui.PhotoViewerFragment;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The diary against the replacement server, as a nurse uses it: the diary opened from the home
 * screen, a patient tapped in its list, the patient's notes; the note screen refusing an empty note;
 * a note deleted with a reason picked from the server's list; a note marked relevant.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    /** Logs in, opens the diary from the home screen and taps the patient in its list. */
    private static DRActivity open(AppDriver app, String patientId) throws Exception {
        assertTrue(app.login("nurse", "nurse"));
        DRActivity diary = (DRActivity) app.openModule("DIARYMOBILE");
        assertFalse("the diary closed itself", diary.isFinishing());
        return showPatient(app, diary, patientId);
    }

    /** Taps the patient in the diary's patient list: the patient's notes show. */
    private static DRActivity showPatient(AppDriver app, DRActivity diary, String patientId) throws Exception {
        app.idleUntil(() -> patients(diary) != null && patients(diary).isVisible() && !patients(diary).getAllItems().isEmpty());
        DomainItemsFragment list = patients(diary);
        int row = 0;
        while (!patientId.equals(list.getAllItems().get(row).getPatientId()))
            row++;
        tapRow(app, (RecyclerView) list.getView().findViewById(R.id.parameterList), row, 0);
        app.idleUntil(() -> notes(diary) != null && notes(diary).isVisible() && !notes(diary).getFetchedNotes().isEmpty());
        return diary;
    }

    private static DomainItemsFragment patients(DRActivity diary) {
        for (Object f : diary.getSupportFragmentManager().getFragments())
            if (f instanceof DomainItemsFragment && ((DomainItemsFragment) f).getView() != null)
                return (DomainItemsFragment) f;
        return null;
    }

    private static PatientNotesFragment notes(DRActivity diary) {
        return (PatientNotesFragment) diary.getSupportFragmentManager()
                .findFragmentByTag(PatientNotesFragment.class.getSimpleName());
    }

    /** The view, the note screen swiped (its scrolling view scrolled) until the view is in the middle of it. */
    private static View swipeTo(View view) {
        for (View p = view; p.getParent() instanceof View; p = (View) p.getParent())
            if (p.getParent() instanceof ScrollView) {
                ScrollView scroll = (ScrollView) p.getParent();
                Rect r = new Rect();
                view.getDrawingRect(r);
                scroll.offsetDescendantRectToMyCoords(view, r);
                scroll.scrollTo(0, r.top - scroll.getHeight() / 2);
            }
        return view;
    }

    /**
     * Taps the row of a list (its view with the id, or the first that listens to clicks), the list
     * swiped until that view shows.
     */
    private static void tapRow(AppDriver app, RecyclerView list, int position, int viewId) throws Exception {
        list.scrollToPosition(position);
        app.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View target = viewId != 0 ? row.findViewById(viewId) : clickable(row);
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
        app.idleUntil(() -> true);
        AppDriver.tap(target);
        app.idleUntil(() -> true);
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static Element note(AppDriver app, String id) {
        for (Element note : Hospital.children(app.server.hospital().section("diary"), "note", false))
            if (id.equals(note.getAttribute("id")))
                return note;
        throw new AssertionError("no note " + id);
    }

    private static int rowOf(PatientNotesFragment notes, int id) {
        for (int i = 0; i < notes.getRows().size(); i++)
            if (notes.getRows().get(i).getId() == id)
                return i;
        throw new AssertionError("no note " + id);
    }

    /** Taps a row of the list of the dialog that is open. */
    private static void pickInDialog(AppDriver app, int listId, int row) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.idleUntil(() -> ((RecyclerView) dialog.findViewById(listId)).getAdapter().getItemCount() > 0);
        tapRow(app, (RecyclerView) dialog.findViewById(listId), row, 0);
    }

    /** Waits for the message box with that text and taps its positive button. */
    private static void answer(AppDriver app, int text) throws Exception {
        app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(box.getContext().getString(text), ((TextView) box.findViewById(android.R.id.message)).getText().toString());
        AppDriver.tap(box.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps the add-file button and picks the file of that name, as the system's file picker hands it back. */
    private static void pickFile(AppDriver app, DRActivity diary, DiaryNoteFragment2 editor, String name) throws Exception {
        File file = new File(diary.getCacheDir(), name);
        Files.write(file.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
        AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.btnAddFile)));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(diary).getNextStartedActivityForResult();
        assertEquals(10110, started.requestCode);
        Shadows.shadowOf(diary).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(diary, "com.dorsaza.app.digistatmobile.provider.DGMFileProvider", file)));
        app.idleUntil(() -> true);
    }

    /** Taps the add button of the notes screen: the note screen opens. */
    private static DiaryNoteFragment2 newNote(AppDriver app, DRActivity diary) throws Exception {
        AppDriver.tap(notes(diary).getBtnAddNote());
        String tag = DiaryNoteFragment2.class.getSimpleName();
        app.idleUntil(() -> diary.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DiaryNoteFragment2) diary.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void openingAPatientsDiaryShowsItsNotes() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "101");
            PatientNotesFragment shown = notes(diary);
            assertEquals(2, shown.getFetchedNotes().size());
            assertEquals("Stable, continue therapy.", shown.getFetchedNotes().get(0).getText());
            assertEquals(1, shown.getFetchedNotes().get(1).getMedia().size());
            // Expanding the note fetches its photo's thumbnail; tapping the photo fetches it, and tapped again it opens.
            DiaryMedia photo = shown.getFetchedNotes().get(1).getMedia().get(0);
            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, 1), R.id.highlightStrip);
            app.idleUntil(() -> photo.isAvailable(diary));
            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, 1), R.id.image);
            app.idleUntil(() -> photo.existsOnDisk(diary));
            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, 1), R.id.image);
            app.idleUntil(() -> diary.getSupportFragmentManager().findFragmentByTag(PhotoViewerFragment.class.getSimpleName()) != null);
            View viewer = diary.getSupportFragmentManager().findFragmentByTag(PhotoViewerFragment.class.getSimpleName()).getView();
            View picture = viewer.findViewById(R.id.imageView);
            app.idleUntil(() -> picture.isShown());
            // The photo fills the viewer's width, over the notes.
            assertEquals(viewer.getWidth(), picture.getWidth());
            // The loaded photo shows with no error view over it.
            assertFalse(viewer.findViewById(R.id.errorView).isShown());
        }
    }

    @Test
    public void aNoteWhoseCategoryHasNoColourIsListed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // The Medical category with no colour.
            Hospital.children(app.server.hospital().section("diary"), "category", false).get(1).setAttribute("color", "");
            DRActivity diary = open(app, "101");
            RecyclerView list = notes(diary).getNotesRecyclerView();
            // The Medical note's row shows in the list.
            int row = rowOf(notes(diary), 2);
            list.scrollToPosition(row);
            app.idleUntil(() -> list.findViewHolderForAdapterPosition(row) != null && list.findViewHolderForAdapterPosition(row).itemView.isShown());
        }
    }

    @Test
    public void aNoteWithoutCategorySubjectAndTextIsNotSent() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "102");
            DiaryNoteFragment2 editor = newNote(app, diary);
            int toasts = ShadowToast.shownToastCount();
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabToolbarItemSend)));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(diary.getString(R.string.validation_mandatory_field), ShadowToast.getTextOfLatestToast());
            assertEquals(1, Hospital.children(app.server.hospital().section("diary"), "note", false).stream().filter(n -> "102".equals(n.getAttribute("patient"))).count());
        }
    }

    @Test
    public void deletingANoteAsksForAReasonAndRemovesIt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "101");
            PatientNotesFragment shown = notes(diary);
            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, 1), R.id.rowNoteDeleteIcon);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(AppDriver.opaque(dialog) && ((ImageView) dialog.findViewById(R.id.confirm_btn_selection_picker2)).getDrawable() != null);
            AppDriver.tap(dialog.findViewById(R.id.confirm_btn_selection_picker2));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_empty_reason).getVisibility());
            pickInDialog(app, R.id.delete_reason_recycler_view, 0);
            app.idleUntil(() -> notes(diary).getFetchedNotes().size() == 1);
            Element deleted = note(app, "1");
            assertEquals("Entered in error", deleted.getAttribute("reason"));
        }
    }

    @Test
    public void aDraftIsDeletedWithoutAReason() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "102");
            PatientNotesFragment shown = notes(diary);
            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, 3), R.id.rowNoteDeleteIcon);
            AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn_selection_picker2));
            app.idleUntil(() -> "4".equals(note(app, "3").getAttribute("status")));
        }
    }

    @Test
    public void markingANoteRelevantStoresIt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "101");
            PatientNotesFragment shown = notes(diary);
            Element note = note(app, "2");
            View row = shown.getNotesRecyclerView().findViewHolderForAdapterPosition(rowOf(shown, 2)).itemView;
            Drawable chevron = ((ImageView) row.findViewById(R.id.rowNoteExpandIcon)).getDrawable();
            AppDriver.tap(row.findViewById(R.id.rowNotePinIcon));
            // The pin shows the pinned look at once; the chevron stays.
            assertEquals(ContextCompat.getDrawable(diary, R.drawable.ico_event_baseline_relevant).getConstantState(),
                    ((ImageView) row.findViewById(R.id.rowNotePinIcon)).getDrawable().getConstantState());
            assertEquals(chevron, ((ImageView) row.findViewById(R.id.rowNoteExpandIcon)).getDrawable());
            app.idleUntil(() -> "true".equals(note.getAttribute("relevant")));
        }
    }
    @Test
    public void theFilterListsOnlyThePickedCategorysNotesAndKeepsItUntilCleared() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "101");
            String tag = DiaryFilterFragment.class.getSimpleName();
            for (String category : new String[] {"Nursing", "ALL"}) {
                AppDriver.tap(AppDriver.find(diary.findViewById(R.id.main_toolbar), "Filter"));
                app.idleUntil(() -> diary.getSupportFragmentManager().findFragmentByTag(tag) != null
                        && AppDriver.find(diary.getSupportFragmentManager().findFragmentByTag(tag).getView(), "Medical") != null);
                View screen = diary.getSupportFragmentManager().findFragmentByTag(tag).getView();
                View nursing = AppDriver.find(screen, "Nursing");
                // Opened again, the filter still holds Nursing.
                assertEquals(category.equals("ALL"), ((ChipView) nursing.getParent().getParent().getParent()).pressed);
                AppDriver.tap(AppDriver.find(screen, category));
                AppDriver.tap(AppDriver.find(screen, "OK"));
                int count = category.equals("ALL") ? 2 : 1;
                app.idleUntil(() -> notes(diary) != null && notes(diary).isVisible() && notes(diary).getFetchedNotes().size() == count);
                assertEquals(count == 1, notes(diary).getIconDXFiltersActive().isShown());
            }
            assertEquals(1, notes(diary).getFetchedNotes().get(1).getId());
        }
    }
    @Test
    public void aDateRangeListsTheNotesOfItsLastDay() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "101");
            String tag = DiaryFilterFragment.class.getSimpleName();
            AppDriver.tap(AppDriver.find(diary.findViewById(R.id.main_toolbar), "Filter"));
            app.idleUntil(() -> diary.getSupportFragmentManager().findFragmentByTag(tag) != null
                    && AppDriver.find(diary.getSupportFragmentManager().findFragmentByTag(tag).getView(), "Date") != null);
            View screen = diary.getSupportFragmentManager().findFragmentByTag(tag).getView();
            AppDriver.tap(AppDriver.find(screen, "Date"));
            app.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle) != null);
            Dialog picker = ShadowDialog.getLatestDialog();
            // The user switches the picker to typing and types 1 and 2 June 2024.
            AppDriver.tap(picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle));
            app.idleUntil(() -> true);
            ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start)).getEditText().setText("2024-06-01");
            ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end)).getEditText().setText("2024-06-02");
            app.idleUntil(() -> true);
            AppDriver.tap(picker.findViewById(com.google.android.material.R.id.confirm_button));
            app.idleUntil(() -> !picker.isShowing());
            AppDriver.tap(AppDriver.find(screen, "OK"));
            app.idleUntil(() -> notes(diary) != null && notes(diary).isVisible() && notes(diary).getIconDXFiltersActive().isShown()
                    && notes(diary).getFetchedNotes().size() == 2);
            assertEquals("Stable, continue therapy.", notes(diary).getFetchedNotes().get(0).getText());
        }
    }
    @Test
    public void aNoteWithCategoryAndSubjectIsAddedWithTheSubjectsTemplate() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "102");
            DiaryNoteFragment2 editor = newNote(app, diary);
            // The category, subject and the worded Send are in the window as the editor opens.
            AppDriver.tap(editor.getView().findViewById(R.id.fabEditType));
            Dialog categories = ShadowDialog.getLatestDialog();
            RecyclerView list = categories.findViewById(R.id.category_recycler_view);
            app.idleUntil(() -> list.getAdapter().getItemCount() == 2);
            assertTrue(AppDriver.opaque(categories) && list.getChildCount() == 2);
            pickInDialog(app, R.id.category_recycler_view, 0);
            AppDriver.tap(editor.getView().findViewById(R.id.fabEditSubject));
            assertTrue(AppDriver.opaque(ShadowDialog.getLatestDialog()));
            pickInDialog(app, R.id.list, 1);
            app.idleUntil(() -> editor.getNote().getText() != null && !editor.getNote().getText().isEmpty());
            // The Time row set a year back, its time kept.
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditTime)));
            DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
            day.updateDate(day.getDatePicker().getYear() - 1, day.getDatePicker().getMonth(), day.getDatePicker().getDayOfMonth());
            AppDriver.tap(day.getButton(DialogInterface.BUTTON_POSITIVE));
            app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
            AppDriver.tap(((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            long picked = editor.getNote().getCreationTime();
            assertTrue(picked < System.currentTimeMillis() - 360L * 24 * 3600 * 1000);
            AppDriver.tap(AppDriver.find(editor.getView(), "Send"));
            app.idleUntil(() -> notes(diary).getFetchedNotes().size() == 2);
            Element added = note(app, String.valueOf(notes(diary).getFetchedNotes().get(0).getId()));
            // The note is stored and listed at the picked time.
            assertEquals(String.valueOf(picked), added.getAttribute("clinical"));
            assertEquals(picked, notes(diary).getFetchedNotes().get(0).getCreationTime());
            assertEquals("102", added.getAttribute("patient"));
            assertEquals("1", added.getAttribute("subject"));
            assertEquals("Wound cleaned, dressing changed.", added.getAttribute("text"));
        }
    }
    @Test
    public void anEditedNoteKeepsItsFormerVersionInItsHistory() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "102");
            PatientNotesFragment shown = notes(diary);
            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, 3), R.id.rowNoteMoveDownIcon);
            DiaryNoteFragment2 editor = (DiaryNoteFragment2) diary.getSupportFragmentManager()
                    .findFragmentByTag(DiaryNoteFragment2.class.getSimpleName());
            // The Time row reads the date once, then the time.
            String time = ((TextView) editor.getView().findViewById(R.id.editTimeContainer)).getText().toString();
            assertEquals(time, 1, time.split("2024-06-03", -1).length - 1);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditSubject)));
            pickInDialog(app, R.id.list, 1);
            // The Time row set a day back, as for a new note.
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditTime)));
            DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
            day.updateDate(2024, 5, 2);
            AppDriver.tap(day.getButton(DialogInterface.BUTTON_POSITIVE));
            app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
            AppDriver.tap(((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            long picked = editor.getNote().getCreationTime();
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabToolbarItemSend)));
            Element edited = note(app, "3");
            app.idleUntil(() -> "1".equals(edited.getAttribute("subject")));
            // The note is stored and listed at the picked time.
            assertEquals(String.valueOf(picked), edited.getAttribute("clinical"));
            assertEquals(String.valueOf(picked), edited.getAttribute("created"));
            // The edited note keeps its link and signature.
            assertEquals("ONLINEMOBILE://page?pageId=9", edited.getAttribute("link"));
            assertEquals("AN", edited.getAttribute("signature"));
            // The saved note closes its screen, with no prompt.
            app.idleUntil(() -> notes(diary) != null && notes(diary).isVisible());
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            tapRow(app, notes(diary).getNotesRecyclerView(), rowOf(notes(diary), 3), R.id.rowNoteMoveUpIcon);
            NoteHistoryFragment history = (NoteHistoryFragment) diary.getSupportFragmentManager()
                    .findFragmentByTag(NoteHistoryFragment.class.getSimpleName());
            app.idleUntil(() -> !history.getHistoryItems().isEmpty());
            assertEquals(1, history.getHistoryItems().size());
            assertEquals("Mobilization", history.getHistoryItems().get(0).getPatient().getText());
            // The former version's row shows its own time, not 1970.
            RecyclerView versions = history.getView().findViewById(R.id.rv_diary_history_notes);
            app.idleUntil(() -> versions.getChildCount() == 1);
            assertTrue(((TextView) versions.getChildAt(0).findViewById(R.id.txtNoteTime)).getText().toString().contains("2024-06-03"));
        }
    }
    @Test
    public void aPhotoTakenAndAFilePickedAreUploadedWithTheNoteButAFileWithoutExtensionIsNot() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "102");
            DiaryNoteFragment2 editor = newNote(app, diary);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditType)));
            pickInDialog(app, R.id.category_recycler_view, 0);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditSubject)));
            pickInDialog(app, R.id.list, 1);
            // The system's camera app, and the camera permission the user granted.
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera";
            camera.activityInfo.name = "Camera";
            Shadows.shadowOf(diary.getPackageManager()).addResolveInfoForIntent(capture, camera);
            Shadows.shadowOf(diary.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.btnAddPhoto)));
            ShadowActivity.IntentForResult started = Shadows.shadowOf(diary).getNextStartedActivityForResult();
            assertEquals(10011, started.requestCode);
            Intent result = new Intent();
            result.putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            Shadows.shadowOf(diary).receiveResult(started.intent, Activity.RESULT_OK, result);
            app.idleUntil(() -> editor.getNoteAttachments().size() == 1);
            DiaryMedia photo = editor.getNoteAttachments().get(0);
            pickFile(app, diary, editor, "scan");
            answer(app, R.string.can_not_add_file);
            pickFile(app, diary, editor, "report.pdf");
            app.idleUntil(() -> editor.getNoteAttachments().size() == 2);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabToolbarItemSend)));
            app.idleUntil(() -> notes(diary).getFetchedNotes().size() == 2);
            Element added = note(app, String.valueOf(notes(diary).getFetchedNotes().get(0).getId()));
            List<Element> media = Hospital.children(added, "media", false);
            assertEquals("102", media.get(0).getAttribute("patient"));
            assertEquals("jpg", media.get(0).getAttribute("ext"));
            assertEquals("report", media.get(1).getAttribute("name"));
            assertEquals("pdf", media.get(1).getAttribute("ext"));
            // The uploaded photo is kept in the photo cache folder.
            assertTrue(photo.getFilePath(), photo.getFilePath().contains("/" + diary.getString(R.string.media_folder_photo) + "/"));
        }
    }
    /** A request of another app (the doctor's) to the diary's web service. */
    private static void otherApp(AppDriver app, String path, String json) throws Exception {
        Element web = app.server.hospital().section("webUser");
        String auth = web.getAttribute("name") + ":" + web.getAttribute("password");
        HttpRequest request = HttpRequest.newBuilder(URI.create(app.server.baseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))
                .header("ums-user-id", "2").header("Content-Type", "application/json")
                .method(path.endsWith("delete") ? "DELETE" : "POST", HttpRequest.BodyPublishers.ofString(json)).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    public void notesChangedByAnotherAppAndTheConfigurationChangeReachTheOpenDiary() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "101");
            Dialog before = ShadowDialog.getLatestDialog();
            otherApp(app, "/api/diary/102/note/add", "{\"Text\":\"Seen by the doctor.\",\"Category\":{\"id\":2},\"Subject\":{\"ID\":3}}");
            app.idleUntil(() -> true);
            assertEquals(before, ShadowDialog.getLatestDialog());
            otherApp(app, "/api/diary/101/note/add", "{\"Text\":\"Seen by the doctor.\",\"Category\":{\"id\":2},\"Subject\":{\"ID\":3}}");
            answer(app, R.string.module_diary_notes_updated_message);
            assertEquals(3, notes(showPatient(app, diary, "101")).getFetchedNotes().size());
            otherApp(app, "/api/diary/101/note/relevant", "{\"ID\":2,\"Relevant\":true}");
            app.idleUntil(() -> notes(diary).getFetchedNotes().get(rowOf(notes(diary), 2)).getRelevant());
            otherApp(app, "/api/diary/101/note/delete", "{\"ID\":1,\"Reason\":\"Wrong patient\"}");
            answer(app, R.string.module_diary_notes_updated_message);
            assertEquals(2, notes(showPatient(app, diary, "101")).getFetchedNotes().size());
            newNote(app, diary);
            app.server.console("diaryconfig");
            answer(app, R.string.msg_diary_configuration_changed_please_sync_from_home);
        }
    }
    @Test
    public void aPhraseIsPickedIntoTheNoteTextAndANewOneIsSavedForTheSubject() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "101");
            DiaryNoteFragment2 editor = newNote(app, diary);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditType)));
            pickInDialog(app, R.id.category_recycler_view, 0);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditSubject)));
            pickInDialog(app, R.id.list, 1);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditNoteBody)));
            String tag = DiaryNoteEditorFragment.class.getSimpleName();
            app.idleUntil(() -> diary.getSupportFragmentManager().findFragmentByTag(tag) != null);
            DiaryNoteEditorFragment body = (DiaryNoteEditorFragment) diary.getSupportFragmentManager().findFragmentByTag(tag);
            // The phone is turned while the text is edited: the same screen and editor stay.
            Configuration turned = new Configuration(diary.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            app.screen.configurationChange(turned);
            assertSame(diary, app.screen.get());
            assertSame(body, diary.getSupportFragmentManager().findFragmentByTag(tag));
            Shadows.shadowOf(diary).clickMenuItem(R.id.menu_item_select_standard_phrase);
            RecyclerView phrases = ShadowDialog.getLatestDialog().findViewById(R.id.list_phrases);
            app.idleUntil(() -> phrases.getAdapter().getItemCount() > 0);
            tapRow(app, phrases, 0, R.id.media_tag_title);
            assertTrue(Shadows.shadowOf(body.getHtmlTextEditor()).getLastLoadedUrl().contains("Patient resting comfortably."));
            Shadows.shadowOf(diary).clickMenuItem(R.id.menu_item_select_standard_phrase);
            app.idleUntil(() -> true);
            Dialog picker = ShadowDialog.getLatestDialog();
            assertTrue(AppDriver.opaque(picker));
            AppDriver.tap(picker.findViewById(R.id.btn_phrase_picker_add_new));
            ((EditText) picker.findViewById(R.id.edit_phrase_picker_new_phrase)).setText("Dressing dry and intact.");
            AppDriver.tap(picker.findViewById(R.id.btn_phrase_picker_confirm));
            Element subject = Hospital.children(app.server.hospital().section("diary"), "subject", true).get(0);
            app.idleUntil(() -> Hospital.children(subject, "phrase", false).size() == 1);
            assertEquals("Dressing dry and intact.", Hospital.children(subject, "phrase", false).get(0).getAttribute("text"));
        }
    }
    @Test
    public void aNotesTextIsSavedAsItsSubjectsTemplateButAnEmptyOneIsRefused() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "102");
            Element mobilization = Hospital.children(app.server.hospital().section("diary"), "subject", true).get(1);
            DiaryNoteFragment2 editor = newNote(app, diary);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditType)));
            pickInDialog(app, R.id.category_recycler_view, 0);
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabEditSubject)));
            pickInDialog(app, R.id.list, 0);
            int toasts = ShadowToast.shownToastCount();
            Shadows.shadowOf(diary).clickMenuItem(R.id.btn_helio);
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Bad Request", ShadowToast.getTextOfLatestToast());
            assertEquals("", mobilization.getAttribute("template"));
            AppDriver.tap(swipeTo(editor.getView().findViewById(R.id.fabToolbarItemCancel)));
            answer(app, R.string.confirm_discard_changes);
            app.idleUntil(() -> notes(diary) != null && notes(diary).isVisible());
            tapRow(app, notes(diary).getNotesRecyclerView(), rowOf(notes(diary), 3), R.id.rowNoteMoveDownIcon);
            Shadows.shadowOf(diary).clickMenuItem(R.id.btn_helio);
            app.idleUntil(() -> "Walked in the corridor.".equals(mobilization.getAttribute("template")));
            app.idleUntil(() -> diary.getString(R.string.update_patient_diary_note_s_success).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
