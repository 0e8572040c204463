package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;

import app.recording.list.ActionClickListener;
import app.voice.VoiceMessagesFragment;
import app.voice.VoiceRecordFragment;
import app.voice.model.VoiceMessageItem;
import tags.TagSet;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The Voice notes module against the replacement hospital server, from the home screen's Voice row:
 * the count of unheard notes, a patient's notes and their deletion, and a recorded note sent.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNotesTest {

    @Test
    public void unheardNotesOfOthersAreCountedOnTheModulesTile() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VNModule vn = (VNModule) app.service.get().moduleRegistry.getModule("VOICE");
            // Rossi's note from the doctor and Smith's; not the nurse's own note, nor the doctor's private one.
            app.idleUntil(() -> vn.currentStatus == 2);
            assertEquals(1, patient(app, vn, "Rossi").tags.size());
            assertEquals(1, patient(app, vn, "Smith").tags.size());
            assertEquals(0, patient(app, vn, "Dupont").tags.size());
            assertEquals(app.context.getString(R.string.vn_label_counts, 2, 2), vn.getLabel());
        }
    }

    @Test
    public void patientsNotesAreListedAndADeletedNoteLeavesTheServerAndTheCount() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VNActivity screen = openVoice(app);
            VNModule vn = screen.voiceModule;
            app.idleUntil(() -> vn.currentStatus == 2);
            screen.openPatientNotes(patient(app, vn, "Rossi"));
            VoiceMessagesFragment notes = screen.patientNotesFragment;
            app.idleUntil(() -> notes.allMessages != null && notes.allMessages.size() == 2);
            String id = note(app, "Therapy").getAttribute("id");
            VoiceMessageItem item = notes.findVisibleMessage(id);
            assertEquals("Bruno Doctor", item.message.authorName);
            assertFalse(item.message.listened);

            new ActionClickListener(notes.messagesAdapter, id, 0).onClick(null);
            new ActionClickListener(notes.messagesAdapter, id, 2).onClick(null);
            AlarmsTest.clickPositive(app);
            app.idleUntil(() -> vn.currentStatus == 1);
            assertNull(note(app, "Therapy"));
            assertEquals(0, patient(app, vn, "Rossi").tags.size());
        }
    }

    @Test
    public void recordedNoteIsUploadedAndSentAndJoinsThePatientsNotes() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            VNActivity screen = openVoice(app);
            screen.openPatientNotes(patient(app, screen.voiceModule, "Smith"));
            VoiceMessagesFragment notes = screen.patientNotesFragment;
            app.idleUntil(() -> notes.allMessages != null && notes.allMessages.size() == 1);
            notes.getView().findViewById(R.id.voice_close).performClick();
            app.idleUntil(() -> screen.recordFragment != null && screen.recordFragment.subjectNames != null
                    && screen.recordFragment.subjectNames.size() == 3);
            VoiceRecordFragment record = screen.recordFragment;
            View view = record.getView();
            // Saving before anything is recorded is refused on the screen.
            view.findViewById(R.id.voice_button_save).performClick();
            assertEquals(app.context.getString(R.string.VOICE_NOTE_ERROR), ShadowToast.getTextOfLatestToast());

            ((Spinner) view.findViewById(R.id.messages_subject_spinner)).setSelection(1);
            view.findViewById(R.id.voice_urgent_switch).performClick();
            View button = view.findViewById(R.id.voice_button_record);
            button.performLongClick();
            // What the recorder writes while the button is held.
            Files.write(Paths.get(record.recordingSession.fileName), AMR);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            button.performClick();
            view.findViewById(R.id.voice_button_save).performClick();
            app.idleUntil(() -> app.server.hospital().find("note", "subject", "Handover") != null
                    && app.server.hospital().all("note").size() == 5);
            Element added = app.server.hospital().all("note").get(4);
            assertEquals("Handover", added.getAttribute("subject"));
            assertEquals("true", added.getAttribute("urgent"));
            assertEquals(patient(app, screen.voiceModule, "Smith").getPatientId(), added.getAttribute("patient"));
            Element file = app.server.hospital().find("file", "name", added.getAttribute("file"));
            assertArrayEquals(AMR, Base64.getDecoder().decode(file.getTextContent()));
            app.idleUntil(() -> notes.allMessages.size() == 2);
        }
    }

    static final byte[] AMR = "#!AMR\n<voice frames>".getBytes();

    static VNActivity openVoice(AppDriver app) throws Exception {
        VNModule vn = (VNModule) app.service.get().moduleRegistry.getModule("VOICE");
        View row = find(app.home().getWindow().getDecorView(), "VOICE");
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        Intent intent = Shadows.shadowOf(app.home()).getNextStartedActivity();
        VNActivity screen = Robolectric.buildActivity(VNActivity.class, intent).setup().get();
        app.idleUntil(() -> screen.voiceModule != null);
        return screen;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i), text) != null)
                return find(((ViewGroup) view).getChildAt(i), text);
        return null;
    }

    /** The module's entry for the patient of that family name in the server's data. */
    static TagSet patient(AppDriver app, VNModule vn, String family) {
        return vn.patientsByKey.get(app.server.hospital().find("patient", "family", family).getAttribute("id"));
    }

    static Element note(AppDriver app, String subject) {
        return app.server.hospital().find("note", "subject", subject);
    }
}
