package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;

import app.recording.list.ActionClickListener;
import app.voice.VoiceMessagesFragment;
import app.voice.model.VoiceMessageItem;
import tags.TagSet;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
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


    static VNActivity openVoice(AppDriver app) throws Exception {
        VNModule vn = (VNModule) app.service.get().moduleRegistry.getModule("VOICE");
        View home = app.home().getWindow().getDecorView();
        View row = find(home, vn.identifier);
        for (int i = 0; row == null && i < 20; i++) {
            // Scrolled down as a user does, to the rows below the screen.
            list(home).scrollBy(0, 400);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            row = find(home, vn.identifier);
        }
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

    static Element note(AppDriver app, String subject) {
        return app.server.hospital().find("note", "subject", subject);
    }
}
