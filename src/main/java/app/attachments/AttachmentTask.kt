package app.attachments

/**
 * Applies a change of one row on the UI thread: [code] 3 marks it updated, 4 removes it. The
 * controller's listener is told in both cases.
 */
class AttachmentTask(
    private val controller: AttachmentsController,
    private val row: AttachmentsController.Row,
    private val code: Int
) : Runnable {
    override fun run() {
        if (code == 4) {
            for (section in controller.sections) {
                section.files.remove(row)
            }
        }
        controller.onChanged?.run()
    }
}
