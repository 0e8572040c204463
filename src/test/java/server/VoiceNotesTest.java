package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;

import app.ui.util2.FileUtils;
import app.voice.VoiceMessagesFragment;
import app.voice.VoiceRecordFragment;
import app.voice.model.VoiceMessageItem;
import tags.TagSet;


import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;

/**
 * The Voice notes module against the replacement hospital server, from the home screen's Voice row:
 * the count of unheard notes, a patient's notes played and deleted, and a recorded note sent.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNotesTest {

    @Test
    public void unheardNotesOfOthersAreCountedOnTheModulesTileAndNotification() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VNModule vn = (VNModule) app.service.get().moduleRegistry.getModule("VOICE");
            // Rossi's note from the doctor and Smith's; not the nurse's own note, nor the doctor's private one.
            app.idleUntil(() -> vn.currentStatus == 2);
            assertEquals(1, patient(app, vn, "Rossi").tags.size());
            assertEquals(1, patient(app, vn, "Smith").tags.size());
            assertEquals(0, patient(app, vn, "Dupont").tags.size());
            assertEquals(app.context.getString(R.string.vn_label_counts, 2, 2), vn.getLabel());
            // The module's notification names the two beds.
            String text = "";
            for (StatusBarNotification n : Shadows.shadowOf((NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
                if (vn.identifier.equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE)))
                    text = n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            assertTrue(text, text.contains(String.format(app.context.getString(R.string.vn_notification_new_note), "Bed 1")));
            assertTrue(text, text.contains(String.format(app.context.getString(R.string.vn_notification_new_note), "Bed 2")));
        }
    }

    @Test
    public void patientsNotesArePlayedToTheEndAndTheUsersOwnNoteDeleted() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VNActivity screen = openVoice(app);
            VoiceMessagesFragment notes = openPatient(app, screen, "Rossi");
            app.idleUntil(() -> notes.allMessages != null && notes.allMessages.size() == 2);

            // The doctor's note, tapped: downloaded and, played to its end, heard.
            Element therapy = note(app, "Therapy");
            String path = FileUtils.getAppDirectory(app.context, app.context.getString(R.string.voice_messages_folder))
                    + "/" + therapy.getAttribute("file");
            // What the system's decoder reads from the downloaded file: a note of 4 s.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
            tap(notes.getView(), "Therapy"::equals);
            VoiceMessageItem item = notes.findVisibleMessage(therapy.getAttribute("id"));
            assertEquals("Bruno Doctor", item.message.authorName);
            app.idleUntil(() -> new File(path).exists() && item.playButton != null && item.playButton.isEnabled());
            item.playButton.performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            app.idleUntil(() -> "1".equals(therapy.getAttribute("listenedBy")));
            assertEquals("4000", therapy.getAttribute("maxCursor"));
            assertEquals(0, patient(app, screen.voiceModule, "Rossi").tags.size());

            // The nurse's own note: its delete button, confirmed, removes it on the server and in the list.
            Element family = note(app, "Family", "1");
            tap(notes.getView(), "Family"::equals);
            VoiceMessageItem own = notes.findVisibleMessage(family.getAttribute("id"));
            for (int i = 0; own.playButton == null && i < 20; i++) {
                // Scrolled down to the expanded row's controls.
                list(notes.getView()).scrollBy(0, 200);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            app.idleUntil(() -> own.playButton != null);
            View row = own.playButton;
            while (!(row.getParent() instanceof RecyclerView))
                row = (View) row.getParent();
            row.findViewById(R.id.rec_delete_button).performClick();
            AlarmsTest.clickPositive(app);
            app.idleUntil(() -> note(app, "Family", "1") == null && notes.findVisibleMessage(family.getAttribute("id")) == null);
            assertEquals(1, notes.allMessages.size());
        }
    }

    @Test
    public void recordedNotesAreUploadedSentAndListed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VNActivity screen = openVoice(app);
            VoiceMessagesFragment notes = openPatient(app, screen, "Smith");
            app.idleUntil(() -> notes.allMessages != null && notes.allMessages.size() == 1);
            Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                    .grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            // An urgent note on handover, then a plain one on therapy.
            for (String subject : new String[] {"Handover", "Therapy"}) {
                notes.getView().findViewById(R.id.voice_close).performClick();
                app.idleUntil(() -> screen.recordFragment != null && screen.recordFragment.subjectNames.size() == 3);
                VoiceRecordFragment record = screen.recordFragment;
                if (subject.equals("Handover")) {
                    // Saved before anything is recorded: refused, nothing sent.
                    record.saveButton.performClick();
                    assertEquals(app.context.getString(R.string.VOICE_NOTE_ERROR), ShadowToast.getTextOfLatestToast());
                    record.getView().findViewById(R.id.voice_urgent_switch).performClick();
                }
                record.subjectSpinner.setSelection(record.subjectNames.indexOf(subject));
                record.recordButton.performLongClick();
                assertTrue(record.recordingSession.recording);
                // What the microphone gives: the recorder (shadowed, it writes nothing) is told this file.
                byte[] audio = ("#!AMR\n" + subject).getBytes("US-ASCII");
                java.nio.file.Files.write(new java.io.File(record.recordingSession.fileName).toPath(), audio);
                app.idleUntil(() -> record.recordingSession.getElapsed() > 1000);
                record.recordButton.performClick();
                record.saveButton.performClick();

                // Uploaded and sent; the screen closes (confirming the recording's end) on the server's answer.
                app.idleUntil(() -> note(app, subject, "1") != null);
                AlarmsTest.clickPositive(app);
                Element sent = note(app, subject, "1");
                assertEquals(patient(app, screen.voiceModule, "Smith").getPatientId(), sent.getAttribute("patient"));
                assertEquals(String.valueOf(subject.equals("Handover")), sent.getAttribute("urgent"));
                assertTrue(Integer.parseInt(sent.getAttribute("duration")) >= 1000);
                assertEquals(record.recordingId + ".amr", sent.getAttribute("file"));
                assertEquals(java.util.Base64.getEncoder().encodeToString(audio),
                        app.server.hospital().find("file", "name", sent.getAttribute("file")).getTextContent());
                app.idleUntil(() -> notes.isVisible() && notes.findVisibleMessage(sent.getAttribute("id")) != null);
                assertEquals("Anna Nurse", notes.findVisibleMessage(sent.getAttribute("id")).message.authorName);
            }
            assertEquals(3, notes.allMessages.size());
        }
    }

    static VNActivity openVoice(AppDriver app) throws Exception {
        VNModule vn = (VNModule) app.service.get().moduleRegistry.getModule("VOICE");
        tap(app.home().getWindow().getDecorView(), vn.identifier::equals);
        Intent intent = Shadows.shadowOf(app.home()).getNextStartedActivity();
        VNActivity screen = Robolectric.buildActivity(VNActivity.class, intent).setup().get();
        app.idleUntil(() -> screen.voiceModule != null);
        return screen;
    }

    /** Taps the row showing that text in the view's list, scrolled down to it as a user does. */
    static void tap(View view, java.util.function.Predicate<String> text) {
        View row = find(view, text);
        for (int i = 0; row == null && i < 20; i++) {
            list(view).scrollBy(0, 200);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            row = find(view, text);
        }
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        // The list's next frame, laid out before the server's answer comes in (as over a network).
        View list = list(view);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    static View find(View view, java.util.function.Predicate<String> text) {
        if (view instanceof TextView && text.test(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i), text) != null)
                return find(((ViewGroup) view).getChildAt(i), text);
        return null;
    }

    static View list(View view) {
        for (int i = 0; !(view instanceof RecyclerView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (list(((ViewGroup) view).getChildAt(i)) != null)
                return list(((ViewGroup) view).getChildAt(i));
        return view instanceof RecyclerView ? view : null;
    }

    /** The module's entry for the patient of that family name in the server's data. */
    static TagSet patient(AppDriver app, VNModule vn, String family) {
        return vn.patientsByKey.get(app.server.hospital().find("patient", "family", family).getAttribute("id"));
    }

    /** Taps the patient's row in the Voice screen's list of patients with unheard notes; returns the patient's notes screen. */
    static VoiceMessagesFragment openPatient(AppDriver app, VNActivity screen, String family) throws Exception {
        app.idleUntil(() -> screen.voiceModule.currentStatus > 0 && screen.patientsListFragment.isVisible());
        // The list as the Unheard tab shows it.
        screen.patientsListFragment.unheardTab.view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        tap(screen.patientsListFragment.getView(), t -> t.contains(family));
        app.idleUntil(() -> screen.patientNotesFragment != null && screen.patientNotesFragment.isVisible());
        return screen.patientNotesFragment;
    }

    /** The voice note of that subject (by that author, if given) in the server's state. */
    static Element note(AppDriver app, String subject, String... author) {
        for (Element n : VoiceService.notes(app.server.hospital()))
            if (n.getAttribute("subject").equals(subject) && (author.length == 0 || n.getAttribute("author").equals(author[0])))
                return n;
        return null;
    }
}
