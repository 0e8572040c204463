package app.vitals.row

import app.cynelio.actions.NoteCollection
import app.cynelio.domain.OrdersFragment
import app.cynelio.listeners2.ActionMode
import app.model.display.Order
import android.graphics.Bitmap
import androidx.appcompat.content.res.AppCompatResources
import app.alarm.rule.AlarmFormula
import app.alarm.rule.FormulaActionHandler
import app.alarm.rule.JoinOperator
import app.archive.Logger2
import app.cdss.driver.CdssParam
import app.cdss.model.ComparisonOperator
import app.cdss.model.DeviceAssignment
import app.cdss.model.Priority
import app.cdss.ui.RuleConfigurationsFragment
import app.cdss.ui.RuleConfigurationsFragment2
import app.clicks.WebCamActionRunnable
import app.dialog.ConfirmCallback
import core.BedInfo
import core.DomainItem
import core.PatientData
import identity.ui.LocationSelectionFragment
import java.text.SimpleDateFormat
import java.util.Locale
import app.dialog.ResultCallback
import app.entries.EntryBuffer
import app.error.ErrorInfo
import app.form.ui.MediaViewHolder
import app.log.ResultListener
import app.ui.util.DispatchRunnable
import app.vitalsigns.dataset.DispatchTask
import app.vitalsigns.dataset.MediaFragment
import app.vitalsigns.dataset.VitalSignsDatasetFragment
import app.vitalsigns.dataset.VitalsHistoryFragment
import app.voice.VoiceRecordFragment
import app.zentalin.ui.DeviceMonitorDialog
import app.zentalin.ui.OperatorChoiceDialog
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.ConfigActivityNFC
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.exception.UMSError
import resource.ResourceInfo
import recorder.RecordCompleteListener
import resource.ResourceResultListener

/**
 * One callback object for many screens; `kind` picks the behaviour and the type that `owner` is
 * cast to. Kinds 0, 6, 11 and 12 only carry their owner; kind 7 serves the order buttons.
 */
class CallbackHandler(
    @JvmField
    val kind: Int,
    @JvmField
    val owner: Any?
) : ConfirmCallback, ResultCallback, ResultListener, ResourceResultListener, FormulaActionHandler,
    RecordCompleteListener {

    /**
     * Kind 1 closes the camera screen, 3 and 4 leave the dataset screen, 9 closes the NFC
     * configuration screen that got no usable tag, 18 reloads the rule that was edited
     * elsewhere, and 21 creates the patient entered on the location screen in the chosen bed.
     */
    override fun onConfirm() {
        when (kind) {
            1 -> (owner as WebCamActionRunnable).activity.finish()
            3 -> (owner as MediaFragment).activity?.onBackPressedDispatcher?.onBackPressed()
            4 -> (owner as VitalsHistoryFragment).activity?.onBackPressedDispatcher?.onBackPressed()
            9 -> (owner as ConfigActivityNFC).finish()
            18 -> (owner as RuleConfigurationsFragment2).onDataRefresh()
            21 -> (owner as LocationSelectionFragment).run {
                val patient = PatientData()
                patient.codeText = firstInputField.text.toString()
                patient.suffix = secondInputField.text.toString()
                patient.lastName = confirmInputField.text.toString()
                calendar?.let { patient.birthDate = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(it.time) }
                activity.addPatient(DomainItem(BedInfo(), patient), selectedLocationId, selectedName)
            }
            else -> Logger2.verbose("CallbackHandler", String.format("onConfirm: kind=%d", kind))
        }
    }

    /**
     * Kinds 1, 3, 4 and 9 react as on confirm; kind 27 shows the error preview; the others only
     * log.
     */
    override fun onError(error: UMSError?) {
        when (kind) {
            1, 3, 4, 9 -> onConfirm()
            27 -> onSuccess(null)
            else -> Logger2.warn("CallbackHandler", String.format("onError: kind=%d, %s", kind, error))
        }
    }

    /**
     * Kind 27: the retried thumbnail of a media row; anything but a live bitmap shows the error
     * preview.
     */
    override fun onSuccess(value: Any?) {
        val thumbnail = (owner as MediaViewHolder).thumbnail ?: return
        if (value is Bitmap && !value.isRecycled) {
            thumbnail.setImageBitmap(value)
        } else {
            thumbnail.setImageDrawable(AppCompatResources.getDrawable(thumbnail.context, R.drawable.img_playback_error_preview))
        }
    }

    /**
     * Kind 8: the system check of the main activity is over; the result is shown on its UI thread.
     */
    override fun deliver(entries: EntryBuffer?, error: ErrorInfo?) {
        (owner as BaseMainActivity).runOnUiThread(DispatchTask(this, error, 3, entries))
    }

    /**
     * Kind 20: the recorded voice note was uploaded, so the note is sent and can no longer be deleted.
     */
    override fun onResult(info: ResourceInfo?, error: ErrorInfo?) {
        Logger2.verbose("CallbackHandler", String.format("onUpload: %s, error=%s", info?.name, error))
        val fragment = owner as VoiceRecordFragment
        if (error == null) fragment.activity?.voiceModule?.addMessage(fragment.recordingData, "${info?.name}.${info?.version}")
        fragment.activity?.runOnUiThread(DispatchRunnable(29, this))
    }

    /**
     * Kind 23: a device that the monitor acquired joins the dialog's list.
     */
    fun onResult(value: Any?) {
        val dialog = owner as DeviceMonitorDialog
        val device = (value as DeviceAssignment).device ?: return
        if (!dialog.devices.contains(device)) dialog.devices.add(device)
        dialog.hideLoader()
        dialog.devicesAdapter.notifyDataSetChanged()
    }

    /**
     * The rows of a dataset were all drawn; the fragment finishes its set-up on the UI thread.
     */
    fun onRenderComplete(value: Any?) {
        (owner as VitalSignsDatasetFragment).activity?.runOnUiThread(DispatchRunnable(7, this))
    }

    fun onItemClick(item: Any?) {
        Logger2.verbose("CallbackHandler", String.format("onItemClick: kind=%d, item=%s", kind, item))
    }

    /**
     * Kind 17: the parameter of a comparison is picked in the device monitor of the rule's patient.
     */
    override fun selectDeviceParameter(param: CdssParam?, operator: ComparisonOperator, listener: ResultCallback) {
        val fragment = owner as RuleConfigurationsFragment
        val dialog = DeviceMonitorDialog(fragment.ccActivity ?: return)
        dialog.domainItem = fragment.patientItem!!.item
        dialog.cdssParam = param
        dialog.operator = operator
        dialog.listener = listener
        dialog.show()
    }

    /**
     * Kind 17: AND or OR is picked for a join of the formula.
     */
    override fun selectFormulaElement(operator: JoinOperator, listener: ResultCallback) {
        val dialog = OperatorChoiceDialog((owner as RuleConfigurationsFragment).ccActivity ?: return, operator)
        dialog.listener = listener
        dialog.show()
    }

    /**
     * Kind 17: the formula raises alarms of the chosen level from now on.
     */
    override fun applyAlarmLevel(formula: AlarmFormula, priority: Priority) {
        formula.level = when (priority) {
            Priority.HIGH -> "H"
            Priority.MEDIUM -> "M"
            Priority.LOW -> "L"
            Priority.NONE -> ""
        }
    }

    /** Kind 7: the OrdersFragment whose order buttons this handler serves. */
    val view: Any?
        get() = owner

    /**
     * Kind 7: the order list's and the order dialog's buttons start actions of the host activity.
     * Each looks the order up by id among the fragment's orders and starts the action for the
     * selected patient; scanned marks an order that was identified by its barcode.
     */
    fun findOrder(orderId: String): Order? {
        val orders = (owner as OrdersFragment).orders
        return synchronized(orders) { orders.firstOrNull { it.owner.orderId == orderId }?.owner }
    }

    fun startOrder(orderId: String, scanned: Boolean) = performOrder(orderId, NoteCollection(ActionMode.START), scanned)

    fun modifyOrder(orderId: String, scanned: Boolean) = performOrder(orderId, NoteCollection(ActionMode.MODIFY), scanned)

    fun cancelOrder(orderId: String, scanned: Boolean) = performOrder(orderId, NoteCollection(ActionMode.CANCEL), scanned)

    fun executeOrder(orderId: String, scanned: Boolean) = performOrder(orderId, NoteCollection(ActionMode.EXECUTE), scanned)

    fun executeBarcodeOrder(orderId: String, action: NoteCollection, scanned: Boolean) = performOrder(orderId, action, scanned)

    private fun performOrder(orderId: String, action: NoteCollection, scanned: Boolean) {
        val fragment = owner as OrdersFragment
        val order = findOrder(orderId) ?: return
        val patient = fragment.domainItem ?: return
        val activity = fragment.bmActivity ?: return
        if (scanned) {
            activity.session.orderCheckTime = System.currentTimeMillis() / 1000
        }
        activity.startActionFlow(patient, order, action)
    }

    /**
     * Kind 11 hears that a media page's voice recording has ended; the page adds the file itself
     * when the button is released, so the path is only logged.
     */
    override fun onRecordComplete(mediaFilePath: String) {
        Logger2.info("a", "onRecordComplete: kind=$kind, path=$mediaFilePath")
    }
}
