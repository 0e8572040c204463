package app.ui.listeners

import app.archive.Logger2
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity

/**
 * Helper class for handling user permission on Diary items/pages.
 */
class DiaryPermissions(drActivity: DRActivity) {
    private val tag = DiaryPermissions::class.java.simpleName

    /**
     * Permissions for media items view.
     */
    var imageView = false

    /**
     * Permissions for media items view.
     */
    var audioView = false

    /**
     * Permissions for media items view.
     */
    var docView = false

    /**
     * Permissions for tags items view.
     */
    var tagView = false

    /**
     * Permission for media items edit.
     */
    var imageEdit = false

    /**
     * Permission for media items edit.
     */
    var audioEdit = false

    /**
     * Permission for media items edit.
     */
    var docEdit = false

    /**
     * Permission for tags items edit.
     */
    var tagEdit = false

    /**
     * Permission for templates edit.
     */
    var templateEdit = false

    /**
     * Permission for delete.
     */
    var delete = false

    /**
     * If can view entries.
     */
    var view = false

    /**
     * If can create new entries.
     */
    var newEntry = false

    /**
     * If can validate entries.
     */
    var validate = false

    /**
     * If can edit entries.
     */
    var edit = false

    /**
     * If can edit phrases.
     */
    var phraseEdit: Boolean = false

    /**
     * The flags reflect the activity at construction time. Call refreshPermissions to pick up
     * later changes.
     */
    init {
        refreshPermissions(drActivity)
    }

    /**
     * Only denials are logged, so every message reads "allowed: false".
     */
    private fun logDeniedPermission(these: String, enabled: Boolean) {
        // only denied permissions are logged
        if (enabled) return

        Logger2.info(
            tag,
            String.format("setPermissions: permission %s: allowed: %s", these, enabled)
        )
    }

    /**
     * Assign permission relay on given [DRActivity].
     */
    fun refreshPermissions(drActivity: DRActivity) {
        // Every flag is re-read on each call. No value is kept from the previous refresh.
        Logger2.verbose(
            tag,
            "recalActualPermission"
        )

        imageView = drActivity.isOperationAllowed("IMAGE_VIEW")
        logDeniedPermission("IMAGE_VIEW", imageView)

        audioView = drActivity.isOperationAllowed("AUDIO_VIEW")
        logDeniedPermission("AUDIO_VIEW", audioView)

        docView = drActivity.isOperationAllowed("DOC_VIEW")
        logDeniedPermission("DOC_VIEW", docView)

        tagView = drActivity.isOperationAllowed("TAG_VIEW")
        logDeniedPermission("TAG_VIEW", tagView)

        imageEdit = drActivity.isOperationAllowed("IMAGE_EDIT")
        logDeniedPermission("IMAGE_EDIT", imageEdit)

        audioEdit = drActivity.isOperationAllowed("AUDIO_EDIT")
        logDeniedPermission("AUDIO_EDIT", audioEdit)

        docEdit = drActivity.isOperationAllowed("DOC_EDIT")
        logDeniedPermission("DOC_EDIT", docEdit)

        tagEdit = drActivity.isOperationAllowed("TAG_EDIT")
        logDeniedPermission("TAG_EDIT", tagEdit)

        templateEdit = drActivity.isOperationAllowed("TEMPLATE_EDIT")
        logDeniedPermission("TEMPLATE_EDIT", templateEdit)

        delete = drActivity.isOperationAllowed("DELETE")
        logDeniedPermission("DELETE", delete)

        // edit permissions require the related view permission
        if (!imageView) imageEdit = false
        // These downgrades happen after the edit checks were logged, so an edit right removed here
        // does not appear in the log.
        if (!audioView) audioEdit = false
        if (!docView) docEdit = false
        if (!tagView) tagEdit = false

        // newEntry is logged before the VIEW rule below, so a NEW cleared for missing VIEW is
        // logged as allowed.
        newEntry = drActivity.isOperationAllowed("NEW")
        logDeniedPermission("NEW", newEntry)

        view = drActivity.isOperationAllowed("VIEW")
        logDeniedPermission("VIEW", view)

        // NEW requires VIEW
        if (!view) newEntry = false

        // EDIT, VALIDATE and PHRASE_EDIT do not depend on VIEW.
        edit = drActivity.isOperationAllowed("EDIT")
        logDeniedPermission("EDIT", edit)

        validate = drActivity.isOperationAllowed("VALIDATE")
        logDeniedPermission("VALIDATE", validate)

        phraseEdit = drActivity.isOperationAllowed("PHRASE_EDIT")
        logDeniedPermission("PHRASE_EDIT", phraseEdit)

        drActivity.isOperationAllowed("RELEVANT_EDIT")
    }
}
