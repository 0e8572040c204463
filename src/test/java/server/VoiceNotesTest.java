package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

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
            // Rossi's note from the doctor and Smith's; not the nurse's own notes, nor the doctor's private one.
            app.idleUntil(() -> vn.currentStatus == 2);
            assertEquals(1, patient(app, vn, "Rossi").tags.size());
            assertEquals(1, patient(app, vn, "Smith").tags.size());
            assertEquals(0, patient(app, vn, "Dupont").tags.size());
            assertTrue(texts(app, app.home()).contains(app.context.getString(R.string.vn_label_counts, 2, 2)));
            // The row shows the count on its status icon.
            View row = app.homeRow(vn.identifier);
            while (row.findViewById(R.id.description) == null)
                row = (View) row.getParent();
            View icon = row.findViewById(R.id.statusIcon), count = row.findViewById(R.id.description);
            assertTrue(count.isShown() && "2".contentEquals(((TextView) count).getText()));
            int[] at = new int[2];
            icon.getLocationInWindow(at);
            Rect bounds = new Rect(at[0], at[1], at[0] + icon.getWidth(), at[1] + icon.getHeight());
            count.getLocationInWindow(at);
            assertTrue(bounds.contains(at[0] + count.getWidth() / 2, at[1] + count.getHeight() / 2));
            // The module's notification names the two beds.
            assertTrue(notificationText(app, vn).contains(app.context.getString(R.string.vn_notification_new_note, "Bed 1")));
            assertTrue(notificationText(app, vn).contains(app.context.getString(R.string.vn_notification_new_note, "Bed 2")));
            assertFalse(notificationText(app, vn).contains(app.context.getString(R.string.vn_notification_new_note, "Bed 3")));

            // Notes recorded meanwhile on the doctor's app: a private one for Rossi is not the nurse's to hear, a shared one for Smith is.
            try (Socket doctor = otherApp(app, "doctor")) {
                send(doctor, "AddMessage_RQ", "<AddMessage><PatientID>101</PatientID><Subject>Family</Subject><IsPrivate>true</IsPrivate>"
                        + "<Duration>2000</Duration><FileName>private.amr</FileName></AddMessage>");
                send(doctor, "AddMessage_RQ", "<AddMessage><PatientID>102</PatientID><Subject>Therapy</Subject>"
                        + "<Duration>2000</Duration><FileName>shared.amr</FileName></AddMessage>");
                app.idleUntil(() -> patient(app, vn, "Smith").tags.size() == 2);
            }
            assertEquals(1, patient(app, vn, "Rossi").tags.size());
            assertTrue(texts(app, app.home()).contains(app.context.getString(R.string.vn_label_counts, 3, 2)));

            // The notification, tapped: the home screen it links to opens the Voice screen on the patients with unheard notes.
            Intent link = Shadows.shadowOf(notification(app, vn).contentIntent).getSavedIntent();
            Activity home = Robolectric.buildActivity(app.home().getClass(), link).setup().get();
            Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
            VNActivity screen = Robolectric.buildActivity(VNActivity.class, opened).setup().get();
            app.idleUntil(() -> screen.patientsListFragment != null && screen.patientsListFragment.isVisible());
            List<String> shown = texts(app, screen);
            assertTrue(shown.toString(), shown.contains("Maria Rossi") && shown.contains("John Smith") && !shown.contains("Claire Dupont"));
        }
    }

    @Test
    public void patientsNotesArePlayedToTheEndAndTheUsersOwnNotesDeleted() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VNActivity screen = openVoice(app);
            // As the list first opens: its Unheard tab, with the two patients that have notes of others.
            assertEquals(screen.patientsListFragment.unheardTab, screen.patientsListFragment.tabLayout.getTabAt(
                    screen.patientsListFragment.tabLayout.getSelectedTabPosition()));
            List<String> shown = texts(app, screen);
            assertTrue(shown.toString(), shown.contains("Maria Rossi") && shown.contains("John Smith") && !shown.contains("Claire Dupont"));

            for (String[] patient : new String[][] {{"Rossi", "Maria Rossi", "Therapy"}, {"Smith", "John Smith", "Handover"}}) {
                VoiceMessagesFragment notes = openPatient(app, screen, patient[1]);
                app.idleUntil(() -> notes.allMessages != null && notes.allMessages.size() == 2);
                IndicationsTest.header(notes.getView(), patient[0].equals("Rossi") ? "Bed 1" : "Bed 2", patient[1]);
                // The notes were made months ago, not just now.
                app.idleUntil(() -> AppDriver.texts(screen).contains(patient[2]));
                assertFalse(AppDriver.texts(screen).contains(screen.getString(R.string.rec_just_now).toLowerCase()));

                // The doctor's note, tapped: downloaded and, played to its end, heard.
                Element others = note(app, patient[0], patient[2], "2");
                String path = file(app, others);
                // What the system's decoder reads from the downloaded file.
                int length = Integer.parseInt(others.getAttribute("duration"));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(length, 0));
                tap(app, notes.getView(), patient[2]);
                VoiceMessageItem item = notes.findVisibleMessage(others.getAttribute("id"));
                assertEquals("Bruno Doctor", item.message.authorName);
                app.idleUntil(() -> new File(path).exists() && item.playButton != null && item.playButton.isEnabled());
                AppDriver.tap(swipeTo(app, notes.getView(), () -> item.playButton));
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length + 1000));
                // The last playback state carries the cursor at the end; an earlier one may mark the note heard first.
                app.idleUntil(() -> "1".equals(others.getAttribute("listenedBy"))
                        && String.valueOf(length).equals(others.getAttribute("maxCursor")));
                assertEquals(0, patient(app, screen.voiceModule, patient[0]).tags.size());
                // The notes' second tab keeps its title with the count of unheard notes.
                assertTrue(((TextView) notes.unheardTab.view.getChildAt(1)).getText().toString()
                        .startsWith(screen.getString(R.string.voice_tab_unheard) + " ("));

                // The nurse's own note: its recording is not on the server, so nothing is downloaded or played.
                Element own = note(app, patient[0], "Family", "1");
                VoiceMessageItem mine = expand(app, notes, own);
                app.idleUntil(() -> !mine.downloading.get());
                assertFalse(new File(file(app, own)).exists());
                assertFalse(own.hasAttribute("maxCursor"));
                // Its delete button, confirmed, removes it on the server and in the list.
                AppDriver.tap(deleteButton(app, notes, mine));
                AlarmsTest.clickPositive(app);
                app.idleUntil(() -> note(app, patient[0], "Family", "1") == null && notes.findVisibleMessage(own.getAttribute("id")) == null);
                assertEquals(1, notes.allMessages.size());
                screen.getOnBackPressedDispatcher().onBackPressed();
            }

            // Dupont's note from the nurse, its file named without an extension, asks for no download and keeps its
            // play button; gone from the server since the list came, its delete is refused with the server's reason.
            app.idleUntil(() -> screen.patientsListFragment.isVisible());
            AppDriver.tap(screen.patientsListFragment.tabLayout.getTabAt(0).view);
            note(app, "Dupont", "Family", "1").setAttribute("file", "family");
            VoiceMessagesFragment notes = openPatient(app, screen, "Claire Dupont");
            app.idleUntil(() -> notes.allMessages != null && notes.allMessages.size() == 1);
            Element gone = note(app, "Dupont", "Family", "1");
            VoiceMessageItem mine = expand(app, notes, gone);
            assertFalse(mine.downloading.get());
            synchronized (app.server) {
                gone.getParentNode().removeChild(gone);
            }
            AppDriver.tap(deleteButton(app, notes, mine));
            AlarmsTest.clickPositive(app);
            app.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Unknown note " + gone.getAttribute("id")));
            assertEquals(1, notes.allMessages.size());

            // Smith, discharged on the server since the list was built: his notes are refused with the server's reason.
            screen.getOnBackPressedDispatcher().onBackPressed();
            app.idleUntil(() -> screen.patientsListFragment.isVisible());
            Element smith = app.server.hospital().find("patient", "family", "Smith");
            synchronized (app.server) {
                smith.getParentNode().removeChild(smith);
            }
            AppDriver.tap(screen.patientsListFragment.tabLayout.getTabAt(0).view);
            VoiceMessagesFragment refused = openPatient(app, screen, "John Smith");
            app.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Unknown patient " + smith.getAttribute("id")));
            assertEquals(0, refused.allMessages.size());
        }
    }

    @Test
    public void recordedNotesAreUploadedSentAndListed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VNActivity screen = openVoice(app);
            VoiceMessagesFragment notes = openPatient(app, screen, "John Smith");
            app.idleUntil(() -> notes.allMessages != null && notes.allMessages.size() == 2);
            Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                    .grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            // An urgent note on handover, then a plain one on therapy.
            for (String subject : new String[] {"Handover", "Therapy"}) {
                AppDriver.tap(notes.getView().findViewById(R.id.voice_close));
                app.idleUntil(() -> screen.recordFragment != null && screen.recordFragment.subjectNames.size() == 3);
                VoiceRecordFragment record = screen.recordFragment;
                IndicationsTest.header(record.getView(), "Bed 2", "John Smith");
                if (subject.equals("Handover")) {
                    // Saved before anything is recorded: refused, nothing sent.
                    AppDriver.tap(record.saveButton);
                    assertEquals(app.context.getString(R.string.VOICE_NOTE_ERROR), ShadowToast.getTextOfLatestToast());
                    AppDriver.tap(record.getView().findViewById(R.id.voice_urgent_switch));
                }
                record.subjectSpinner.setSelection(record.subjectNames.indexOf(subject));
                // Valid for 8 hours, then for 24.
                record.durationSpinner.setSelection(subject.equals("Handover") ? 6 : 8);
                press(record.recordButton);
                assertTrue(record.recordingSession.recording);
                // What the microphone gives: the recorder (shadowed, it writes nothing) is told this file.
                byte[] audio = ("#!AMR\n" + subject).getBytes("US-ASCII");
                java.nio.file.Files.write(new java.io.File(record.recordingSession.fileName).toPath(), audio);
                app.idleUntil(() -> record.recordingSession.getElapsed() > 1000);
                AppDriver.tap(record.recordButton);
                // Stopped: the time and state read on the panel's colour.
                assertTrue(AppDriver.contrast((TextView) record.getView().findViewById(R.id.voice_status_text)) >= 4.5);
                AppDriver.tap(record.saveButton);

                // Uploaded and sent; the screen closes (confirming the recording's end) on the server's answer.
                app.idleUntil(() -> note(app, "Smith", subject, "1") != null);
                AlarmsTest.clickPositive(app);
                Element sent = note(app, "Smith", subject, "1");
                assertEquals(patient(app, screen.voiceModule, "Smith").getPatientId(), sent.getAttribute("patient"));
                assertEquals(String.valueOf(subject.equals("Handover")), sent.getAttribute("urgent"));
                assertEquals(subject.equals("Handover") ? "480" : "1440", sent.getAttribute("validity"));
                assertTrue(Integer.parseInt(sent.getAttribute("duration")) >= 1000);
                assertEquals(record.recordingId + ".amr", sent.getAttribute("file"));
                assertEquals(java.util.Base64.getEncoder().encodeToString(audio),
                        app.server.hospital().find("file", "name", sent.getAttribute("file")).getTextContent());
                app.idleUntil(() -> notes.isVisible() && notes.findVisibleMessage(sent.getAttribute("id")) != null);
                assertEquals("Anna Nurse", notes.findVisibleMessage(sent.getAttribute("id")).message.authorName);
            }
            assertEquals(4, notes.allMessages.size());
        }
    }

    static VNActivity openVoice(AppDriver app) throws Exception {
        VNActivity screen = (VNActivity) app.openModule(app.context.getString(R.string.vn_module_identifier));
        app.idleUntil(() -> screen.voiceModule != null && screen.patientsListFragment.isVisible());
        return screen;
    }

    /** The screen's texts, read as a user swipes its list from the top to the end. */
    static List<String> texts(AppDriver app, Activity screen) throws Exception {
        RecyclerView list = list(screen.getWindow().getDecorView());
        list.scrollToPosition(0);
        app.idleUntil(() -> true);
        List<String> shown = new ArrayList<>(AppDriver.texts(screen));
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight() / 2);
            app.idleUntil(() -> true);
            shown.addAll(AppDriver.texts(screen));
        }
        return shown;
    }

    /** The module's notification. */
    static Notification notification(AppDriver app, VNModule vn) {
        for (StatusBarNotification n : Shadows.shadowOf((NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            if (vn.identifier.equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE)))
                return n.getNotification();
        return null;
    }

    /** The text of the module's notification. */
    static String notificationText(AppDriver app, VNModule vn) {
        return String.valueOf(notification(app, vn).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Taps the row showing that text in the view's list, swiped into the window as a user does. */
    static void tap(AppDriver app, View view, String text) throws Exception {
        AppDriver.tap(swipeTo(app, view, () -> AppDriver.find(view, text)));
    }

    /**
     * Swipes the view's list from its top until what the supplier finds, looked for again once the list has
     * settled (it rebinds as answers come in), lies in the window; returns it.
     */
    static View swipeTo(AppDriver app, View view, Supplier<View> find) throws Exception {
        app.idleUntil(() -> true);
        View found = find.get();
        for (int i = 0; i < 20 && (found == null || !found.isShown() || !found.getGlobalVisibleRect(new Rect())); i++) {
            if (i == 0)
                list(view).scrollToPosition(0);
            else
                list(view).scrollBy(0, 100);
            app.idleUntil(() -> true);
            found = find.get();
        }
        assertTrue("not in the list: " + found, found != null && found.isShown());
        return found;
    }

    /** A user's long press on the view, as on a button held down: shown, with a size, in its window. */
    static void press(View view) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect()));
        view.performLongClick();
    }

    /** The first shown list in the view. */
    static RecyclerView list(View view) {
        if (view instanceof RecyclerView && view.isShown())
            return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (list(((ViewGroup) view).getChildAt(i)) != null)
                return list(((ViewGroup) view).getChildAt(i));
        return null;
    }

    /** Taps the note's row and waits for its controls; returns the note's item. */
    static VoiceMessageItem expand(AppDriver app, VoiceMessagesFragment notes, Element note) throws Exception {
        tap(app, notes.getView(), note.getAttribute("subject"));
        VoiceMessageItem item = notes.findVisibleMessage(note.getAttribute("id"));
        app.idleUntil(() -> item.playButton != null);
        return item;
    }

    /** The delete button of the expanded note's row, swiped into the window. */
    static View deleteButton(AppDriver app, VoiceMessagesFragment notes, VoiceMessageItem item) throws Exception {
        return swipeTo(app, notes.getView(), () -> {
            View row = item.playButton;
            while (!(row.getParent() instanceof RecyclerView))
                row = (View) row.getParent();
            return row.findViewById(R.id.rec_delete_button);
        });
    }

    /** Where the app keeps the note's recording once downloaded. */
    static String file(AppDriver app, Element note) {
        return FileUtils.getAppDirectory(app.context, app.context.getString(R.string.voice_messages_folder)) + "/" + note.getAttribute("file");
    }

    /** The module's entry for the patient of that family name in the server's data. */
    static TagSet patient(AppDriver app, VNModule vn, String family) {
        return vn.patientsByKey.get(app.server.hospital().find("patient", "family", family).getAttribute("id"));
    }

    /** Taps the patient's row in the Voice screen's list of patients; returns the patient's notes screen. */
    static VoiceMessagesFragment openPatient(AppDriver app, VNActivity screen, String name) throws Exception {
        app.idleUntil(() -> screen.patientsListFragment.isVisible());
        VoiceMessagesFragment before = screen.patientNotesFragment;
        tap(app, screen.patientsListFragment.getView(), name);
        app.idleUntil(() -> screen.patientNotesFragment != before && screen.patientNotesFragment.isVisible());
        return screen.patientNotesFragment;
    }

    /** The voice note of that patient (by family name), subject and author in the server's state. */
    static Element note(AppDriver app, String family, String subject, String author) {
        for (Element n : VoiceService.notes(app.server.hospital()))
            if (n.getAttribute("subject").equals(subject) && n.getAttribute("author").equals(author)
                    && app.server.hospital().find("patient", "id", n.getAttribute("patient")).getAttribute("family").equals(family))
                return n;
        return null;
    }

    /** Another app connected to the server and logged in as that user, sending requests as an app does (its answers go unread). */
    static Socket otherApp(AppDriver app, String user) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), app.server.port());
        send(socket, "Login_RQ", "<Login><Username>" + user + "</Username><Password>" + user + "</Password></Login>");
        app.idleUntil(() -> app.server.sessions().stream().anyMatch(s -> s.user != null && user.equals(s.user.getAttribute("name"))));
        return socket;
    }

    static void send(Socket socket, String command, String body) throws Exception {
        socket.getOutputStream().write((Message.build("VOICE", "VoiceManager", command, null, null, body) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
