package app.cynelio.domain

import alarms.TimeRangeDialog
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import androidx.core.content.FileProvider
import app.adapter.ColorItemViewHolder
import app.cdss.model.RuleItem
import app.dataset.details.AudioRecordDialog
import app.diary.ui.DiaryNoteEditorFragment
import app.diary.ui.PatientNotesFragment
import app.form.ui.ActionViewHolder
import app.form.ui.MediaGroupViewHolder
import app.mappers.DiaryNoteMapper
import app.model4.PlaybackSession
import app.transfer.TransferQueue
import app.vitals.dataset.DatasetController
import app.vitals.row.CallbackDispatcher
import app.vitals.row.CheckBoxRow
import app.vitals.row.PanelRow
import app.vitals.row.VitalsRow
import com.dorsaza.app.digistatmobile.LoginActivity
import com.dorsaza.app.digistatmobile.LoginActivityAlt
import com.dorsaza.app.digistatmobile.NLoginActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import core.DomainItemContainer
import fennelia.ui.BedDetailViewHolder
import fennelia.ui.HtmlTextAdapter
import java.io.File
import java.util.UUID
import settings.QuareriaSettings
import util.ToastUtils

// One click listener class for many screens; the kind picks the behaviour and the type of target.
class ClickHandler(
    @JvmField
    val kind: Int,
    @JvmField
    val target: Any?
) : View.OnClickListener {

    /**
     * The order whose allergies the header icon shows, for the order fragments' kinds 0 and 1.
     */
    var order: TransferQueue? = null

    constructor(fragment: BaseOrderFragment, order: TransferQueue, kind: Int) : this(kind, fragment) {
        this.order = order
    }

    /**
     * A line of a detail row's inner list acts as a click on the row's header.
     */
    fun link(v: View, adapter: HtmlTextAdapter) {
        (target as BedDetailViewHolder).headerPanel.performClick()
    }

    /**
     * Each kind casts target to its own type. Kinds not listed do nothing.
     */
    override fun onClick(v: View) {
        when (kind) {
            0, 1 -> (target as BaseOrderFragment).bmActivity?.showAllergyDialog(order?.logText)
            4 -> {
                // The standard login screen replaces the web login.
                val activity = target as NLoginActivity
                val cls = if (QuareriaSettings.getInstance(activity).isStandalone()) LoginActivity::class.java else LoginActivityAlt::class.java
                activity.startActivity(Intent(activity, cls))
                activity.finish()
            }
            7 -> (target as IDActivity).startMainDomainModeFragment()
            8 -> (target as IDScannerActivity).startBarcodeScannerViaCamera(null)
            9 -> (target as RuleItem).value = (v as CheckBox).isChecked.toString()
            16 -> (target as MediaGroupViewHolder).apply {
                container.visibility = View.GONE
                actionView.visibility = View.GONE
            }
            17 -> (target as ActionViewHolder).leftContainer.visibility = View.GONE
            19 -> (target as ColorItemViewHolder).apply {
                // The row's own listener flips the box back and updates the selection.
                checkBox.toggle()
                rootView.performClick()
            }
            20 -> (target as TimeRangeDialog).dismiss()
            21 -> {
                val builder = target as DatasetController
                ToastUtils.showToast(builder.getAppContext(), builder.getStringRes(R.string.text_not_implemented))
            }
            22 -> {
                val row = target as VitalsRow
                val activity = row.builder?.fragment?.vtActivity ?: return
                val media = PlaybackSession()
                media.lastItemId = row.item?.id ?: ""
                val dialog = AudioRecordDialog(activity, media, DomainItemContainer())
                dialog.progressListener = CallbackDispatcher(0, row)
                dialog.show()
            }
            23 -> (target as CheckBoxRow).apply {
                setLastValue(checkBox!!.isChecked.toString())
                setChanged(true)
            }
            24 -> {
                // An image row takes a picture: the camera writes it to the file that the dataset's
                // controller reads back (itemId) when the activity's result comes (DispatchTask 6).
                val row = target as PanelRow
                val builder = row.builder ?: return
                val activity = builder.getVtActivity() ?: return
                val photo = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID().toString() + ".jpg")
                builder.itemId = photo.path
                builder.fileName = photo.nameWithoutExtension
                builder.listener = row.clickListener
                val uri = FileProvider.getUriForFile(activity, "com.dorsaza.app.digistatmobile.provider.DGMFileProvider", photo)
                activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), VTActivity.PICTURE_REQUEST)
            }
            25 -> {
                val fragment = target as DiaryNoteEditorFragment
                val activity = fragment.diaryActivity ?: return
                fragment.note.content = fragment.htmlTextEditor.currentText
                val user = activity.serviceHelper!!.userModule.session
                activity.editPatientNote(
                    fragment.patient!!.patientId,
                    DiaryNoteMapper.toDTO(fragment.note, user?.userId, user?.abbrev)
                )
            }
            26 -> (target as PatientNotesFragment).apply { diaryActivity?.startNoteFragment(patient!!, null) }
        }
    }
}
