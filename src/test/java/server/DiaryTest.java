package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.diary.ui.DiaryNoteFragment2;
import app.diary.ui.DomainItemsFragment;
import app.diary.ui.PatientNotesFragment;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The diary against the replacement server, as a nurse uses it: the diary opened from the home
 * screen, a patient tapped in its list, the patient's notes; a note written through the note screen;
 * a note's history, edit, relevance and deletion with a reason; and the pushes of another user's
 * changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class DiaryTest {

    /** Logs in, opens the diary from the home screen and taps the patient in its list. */
    private static DRActivity open(AppDriver app, String patientId) throws Exception {
        assertTrue(app.login("nurse", "nurse"));
        View entry = find(app.home().getWindow().getDecorView(), "DIARYMOBILE");
        while (!entry.hasOnClickListeners())
            entry = (View) entry.getParent();
        entry.performClick();
        Intent intent = Shadows.shadowOf(app.home()).getNextStartedActivity();
        DRActivity diary = Robolectric.buildActivity(DRActivity.class, intent).setup().get();
        app.idleUntil(() -> patients(diary) != null && !patients(diary).getAllItems().isEmpty());
        DomainItemsFragment list = patients(diary);
        int row = 0;
        while (!patientId.equals(list.getAllItems().get(row).getPatientId()))
            row++;
        tapRow(app, (RecyclerView) list.getView().findViewById(R.id.parameterList), row, 0);
        app.idleUntil(() -> notes(diary) != null && !notes(diary).getFetchedNotes().isEmpty());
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

    /** The view under root showing the text. */
    private static View find(View root, String text) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().contains(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the row of a list (its view with the id, or the first that listens to clicks). */
    private static void tapRow(AppDriver app, RecyclerView list, int position, int viewId) throws Exception {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View target = viewId != 0 ? row.findViewById(viewId) : clickable(row);
        target.performClick();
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

    private static int rowOf(PatientNotesFragment notes, String text) {
        for (int i = 0; i < notes.getRows().size(); i++)
            if (text.equals(notes.getRows().get(i).getText()))
                return i;
        throw new AssertionError("no note " + text);
    }

    /** Taps the first row of the list of the dialog that is open. */
    private static void pickInDialog(AppDriver app, int listId) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.idleUntil(() -> ((RecyclerView) dialog.findViewById(listId)).getAdapter().getItemCount() > 0);
        tapRow(app, (RecyclerView) dialog.findViewById(listId), 0, 0);
    }

    /** Taps the add button of the notes screen: the note screen opens. */
    private static DiaryNoteFragment2 newNote(AppDriver app, DRActivity diary) throws Exception {
        notes(diary).getBtnAddNote().performClick();
        String tag = DiaryNoteFragment2.class.getSimpleName();
        app.idleUntil(() -> diary.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DiaryNoteFragment2) diary.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Picks the first category and its first subject, whose template gives the note's text. */
    private static void pickCategoryAndSubject(AppDriver app, DiaryNoteFragment2 editor) throws Exception {
        editor.getView().findViewById(R.id.fabEditType).performClick();
        pickInDialog(app, R.id.category_recycler_view);
        editor.getView().findViewById(R.id.fabEditSubject).performClick();
        pickInDialog(app, R.id.list);
        app.idleUntil(() -> !editor.getNote().getContent().isEmpty());
    }

    @Test
    public void openingAPatientsDiaryShowsItsNotes() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "P1");
            PatientNotesFragment shown = notes(diary);
            assertEquals(2, shown.getFetchedNotes().size());
            assertEquals("Stable, continue therapy.", shown.getFetchedNotes().get(0).getText());
            assertEquals(1, shown.getFetchedNotes().get(1).getMedia().size());
        }
    }

    @Test
    public void writingANoteThroughTheNoteScreenStoresItAndListsIt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "P2");
            DiaryNoteFragment2 editor = newNote(app, diary);
            View screen = editor.getView();
            int toasts = ShadowToast.shownToastCount();
            screen.findViewById(R.id.fabToolbarItemSend).performClick();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(diary.getString(R.string.validation_mandatory_field), ShadowToast.getTextOfLatestToast());

            pickCategoryAndSubject(app, editor);
            screen.findViewById(R.id.fabToolbarItemSend).performClick();
            app.idleUntil(() -> app.server.hospital().find("note", "patient", "P2") != null
                    && notes(diary) != null && notes(diary).getFetchedNotes().size() == 2);
            Element stored = null;
            for (Element n : app.server.hospital().all("note"))
                if ("P2".equals(n.getAttribute("patient")) && !"3".equals(n.getAttribute("id")))
                    stored = n;
            assertNotNull(stored);
            assertEquals("Wound cleaned, dressing changed.", stored.getAttribute("text"));
            assertEquals("1", stored.getAttribute("subject"));
        }
    }

    @Test
    public void deletingANoteAsksForAReasonAndRemovesIt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "P1");
            PatientNotesFragment shown = notes(diary);
            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, "Wound cleaned, dressing changed."), R.id.rowNoteDeleteIcon);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.confirm_btn_selection_picker2).performClick();
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_empty_reason).getVisibility());
            pickInDialog(app, R.id.delete_reason_recycler_view);
            app.idleUntil(() -> notes(diary).getFetchedNotes().size() == 1);
            Element deleted = app.server.hospital().find("note", "id", "1");
            assertEquals("Entered in error", deleted.getAttribute("reason"));
        }
    }

    @Test
    public void markingRelevantStoresItAndTheHistoryListsTheVersions() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "P1");
            PatientNotesFragment shown = notes(diary);
            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, "Stable, continue therapy."), R.id.rowNotePinIcon);
            app.idleUntil(() -> "true".equals(app.server.hospital().find("note", "id", "2").getAttribute("relevant")));

            tapRow(app, shown.getNotesRecyclerView(), rowOf(shown, "Stable, continue therapy."), R.id.rowNoteMoveUpIcon);
            app.idleUntil(() -> history(diary) != null && !history(diary).getHistoryItems().isEmpty());
            assertEquals("Stable, continue therapy.", history(diary).getHistoryItems().get(0).getText());
        }
    }

    private static app.diary.ui.NoteHistoryFragment history(DRActivity diary) {
        for (Object f : diary.getSupportFragmentManager().getFragments())
            if (f instanceof app.diary.ui.NoteHistoryFragment)
                return (app.diary.ui.NoteHistoryFragment) f;
        return null;
    }

    @Test
    public void anotherUsersNoteIsPushedAndListed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "P1");
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                    app.server.baseUrl() + "/api/diary/P1/note/add").openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("webuser:webpass".getBytes()));
            http.setRequestProperty("ums-client-id", "other-device");
            http.setRequestProperty("ums-user-id", "2");
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write("{\"Text\":\"Seen by the doctor.\",\"Status\":3,\"Category\":{\"id\":2},\"Subject\":{\"ID\":3}}".getBytes());
            assertEquals(200, http.getResponseCode());
            app.idleUntil(() -> notes(diary).getFetchedNotes().size() == 3);
            assertEquals("Seen by the doctor.", notes(diary).getFetchedNotes().get(0).getText());
        }
    }

    /** The files that the system's picker offers, as its document provider answers for them. */
    public static final class PickedFiles extends android.content.ContentProvider {
        static final String AUTHORITY = "diary.test.files";
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), uri.getQueryParameter("size")});
            return cursor;
        }
        @Override public String getType(android.net.Uri uri) { return "application/pdf"; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the add file button and answers the picker with the file as the system does. */
    private static void attach(AppDriver app, DRActivity diary, View screen, String name, long size) throws Exception {
        screen.findViewById(R.id.btnAddFile).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = Shadows.shadowOf(diary).getNextStartedActivityForResult();
        assertEquals(10110, picker.requestCode);
        android.net.Uri uri = android.net.Uri.parse("content://" + PickedFiles.AUTHORITY + "/" + name + "?size=" + size);
        Shadows.shadowOf(diary.getContentResolver()).registerInputStream(uri,
                new java.io.ByteArrayInputStream("%PDF-1.4 lab report".getBytes()));
        Shadows.shadowOf(diary).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        app.idleUntil(() -> true);
    }

    @Test
    public void aPickedFileIsUploadedWithTheNoteAndTooLargeOneIsRefused() throws Exception {
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        try (AppDriver app = AppDriver.start()) {
            DRActivity diary = open(app, "P2");
            DiaryNoteFragment2 editor = newNote(app, diary);
            pickCategoryAndSubject(app, editor);
            View screen = editor.getView();
            attach(app, diary, screen, "huge.pdf", 20_000_000L);
            assertNotNull(ShadowDialog.getLatestDialog());
            attach(app, diary, screen, "labs.pdf", 19L);
            app.idleUntil(() -> app.server.hospital().find("media", "name", "labs") != null);
            assertNull(app.server.hospital().find("media", "name", "huge"));
            screen.findViewById(R.id.fabToolbarItemSend).performClick();
            app.idleUntil(() -> notes(diary) != null && notes(diary).getFetchedNotes().size() == 2);
            assertEquals(1, notes(diary).getFetchedNotes().get(0).getMedia().size());
        }
    }
}
