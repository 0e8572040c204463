package app.diary.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import state.MediaTypeResolver;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiaryNoteTest {

    private static DiaryNote validNote() {
        DiaryNote note = new DiaryNote();
        note.setPatient(new DateHeaderItem(1, 0, "Nursing"));
        note.setOwner(new ColorTag(3, 0, "Nurse", "#00ff00"));
        note.setCreationTime(1_000_000L);
        note.setContent("Patient slept well");
        note.setStatus(MediaTypeResolver.VALIDATED);
        return note;
    }

    @Test
    public void aNoteIsValidOnlyWithSubjectCategoryCreationTimeContentAndAKnownStatus() {
        assertTrue(validNote().isValid());

        DiaryNote note = validNote();
        note.setStatus(MediaTypeResolver.UNKNOWN);
        assertFalse(note.isValid());
        note = validNote();
        note.setOwner(new ColorTag());
        assertFalse(note.isValid());
        note = validNote();
        note.setContent("");
        assertFalse(note.isValid());
        note = validNote();
        note.setCreationTime(-1);
        assertFalse(note.isValid());
        note = validNote();
        note.setPatient(new DateHeaderItem(1, 0, ""));
        assertFalse(note.isValid());
    }

    @Test
    public void anEditCountsAsLateOnlyPastTheLimitAndAnUneditedNoteUsesItsClinicalTime() {
        DiaryNote note = validNote();
        note.setEditTime(1_400_000L);
        assertTrue(note.hasTimeDifference(5));
        note.setEditTime(1_300_000L);
        assertFalse(note.hasTimeDifference(5));

        note.setEditTime(-1);
        note.setClinicalTime(1_300_001L);
        assertTrue(note.hasTimeDifference(5));
        note.setClinicalTime(1_200_000L);
        assertFalse(note.hasTimeDifference(5));
    }

    @Test
    public void mediaTakeTheirKindFromTheServerTypeAndAPictureIsAvailableOnceItsFileIsCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PictureItem picture = new PictureItem();
        picture.assignMedia(new DiaryMediaDTO("42", "scan", "jpg", 1));
        FileItem report = new FileItem();
        report.assignMedia(new DiaryMediaDTO("43", "report", "pdf", 3));
        DiaryNote note = validNote();
        note.getMedia().add(picture);
        note.getMedia().add(report);

        assertEquals(MediaType.PICTURE, picture.getKind());
        assertEquals("FILE", report.getTypeName());
        assertEquals(1, note.getMediaOfKind(MediaType.FILE).size());
        assertTrue(note.getMediaOfKind(MediaType.AUDIO).isEmpty());

        picture.generateFullpath(context);
        report.generateFullpath(context);
        assertTrue(report.getFilePath().endsWith("/43/report.pdf"));
        assertNull(report.getAttachmentPath());
        File cached = new File(picture.getAttachmentPath());
        assertEquals("42.jpg", cached.getName());
        assertFalse(picture.isAvailable(context));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        assertTrue(picture.isAvailable(context));
    }
}
