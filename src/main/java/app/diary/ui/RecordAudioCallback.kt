package app.diary.ui

import app.diary.model2.AudioItem

/**
 * Takes a finished voice recording into the note being written: it joins the note's
 * attachments, is shown, and is sent to the server.
 */
class RecordAudioCallback(val host: DiaryNoteFragment2, val kind: Int) {

    fun onSuccess(item: AudioItem) {
        host.noteAttachments.add(item)
        host.attachmentContainer.addAttachmentView(item)
        val patient = host.patient
        if (patient != null) {
            host.drActivity?.uploadPatientNoteMedia(patient.patientId, item)
        }
        host.updateValidationButtons()
    }
}
