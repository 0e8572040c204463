/*
 * Acts as one callback object for many unrelated listener interfaces, where kind, fixed at
 * construction, picks which branch of a callback runs and target holds the object that branch
 * casts and drives. A caller must pair each kind with a target of the type its branches expect, or
 * the cast throws ClassCastException. Confirm and error callbacks mostly finish or back out of the
 * target's screen. Other callbacks log and forward download, scan, click and MDA connection
 * events. The TypeTable constructor with typeAt serves as an indexed list of protobuf types, and
 * visitArray hands the d1 and d2 arguments to ArgumentArrayVisitor.
 */
package app.fennelia.ui

import android.media.MediaPlayer
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.TextView
import app.archive.Logger2
import app.backpress.ConfigClickListener
import app.backpress.SettingsActionListener
import app.cynelio.domain.BaseOrderFragment
import app.cynelio.domain.OrderSearchFragment
import app.cynelio.listeners.ResultCallback
import app.cdss.ui.PatientRulesFragment
import app.cdss.ui.RuleConfigurationsFragment
import app.cdss.ui.RuleConfigurationsFragment2
import app.cdss.ui.RuleFragment
import app.clicks.WebCamActionRunnable
import app.util.ToastUtils
import app.device.DeviceUtils
import app.dialog.ConfirmCallback
import app.enummap.DomainFragment
import app.error.ErrorInfo
import app.form.MediaPage
import identity.ui.DeviceListFragment
import helpers.LogHelper
import app.rtsp.WebCamProxy
import app.scan.ScanResultListener
import app.ui.dispatch.DeviceInfo
import ui.menu.MenuEntry
import app.ui.rows.MediaEditRow
import app.ui.rows.RefreshTask
import app.ui.util.DispatchRunnable
import app.vitalsigns.dataset.DatasetBaseFragment
import app.vitalsigns.dataset.DomainRefreshFragment
import app.vitalsigns.dataset.VitalSignsBaseFragment
import app.voice.VoiceNoteFragment
import com.zenvovo.imda.sdk.MdaSdk
import com.zenvovo.imda.sdk.client.IMdaClient
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener
import com.zenvovo.imda.sdk.common.MdaSdkResult
import com.zenvovo.imda.sdk.exceptions.MdaSdkException
import com.dorsaza.app.digistatmobile.ConfigActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.SettingsActivityBase
import com.dorsaza.app.digistatmobile.barcode.DGMHWIntentBarcodeActivity
import app.cdss.model.CdssRule
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.UMSError
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue
import visitors.ArgumentArrayVisitor
import java.io.IOException
import evvetia.MdaEventListener
import evvetia.EvveTia
import resource.ResourceDownloadListener
import resource.ResourceInfo
import settings.QuareriaSettings

/**
 * Callbacks that ignore kind, such as onSuccess, sendToServer, onProxyAuthFailed and onConnected,
 * assume one target type whatever kind was given.
 */
class CallbackDispatcher : ConfirmCallback, ResultCallback, ResourceDownloadListener, ScanResultListener, IGenericClickListener, IMdaServiceConnectionListener, KotlinJvmBinaryClass.AnnotationArgumentVisitor
 {
    // The no-argument constructor uses 20, the menu constructor 10 and the TypeTable constructor
    // 28; other values come from the general constructor.
    val kind: Int
    // @JvmField exposes target as a plain public field; the type it must hold depends on kind and
    // on which callback is invoked.
    @JvmField var target: Any?

    constructor() : super() {
        // toString casts target to HashMap when kind is 20, so a HashMap must be assigned to
        // target before toString is called.
        kind = 20
        target = null
    }

    // Callers choose kind to match the callbacks routed through this object, for example kind 11
    // with a DGMHWIntentBarcodeActivity for scan results.
    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    // Kind 28: target becomes the list of types that typeAt reads back.
    constructor(typeTable: ProtoBuf.TypeTable) {
        this.kind = 28
        var iterable: Iterable<*> = typeTable.typeList
        // Only a table with a first nullable index is rebuilt; otherwise target is its own type
        // list, not a copy.
        if (typeTable.hasFirstNullable()) {
            // types from the first nullable index on are rebuilt as nullable
            val index = typeTable.firstNullable
            // Example: with firstNullable 2 and four types, entries 0 and 1 are kept as they are
            // and entries 2 and 3 are rebuilt with nullable set.
            var totalCounter = 0
            val destination = ArrayList<ProtoBuf.Type>()
            for (element in iterable) {
                var item = element as ProtoBuf.Type
                // Entries before the index keep their original object. Order and count never
                // change, so positions stay valid for typeAt.
                if (totalCounter >= index) {
                    // build throws when the rebuilt entry is not initialized, which aborts the
                    // whole constructor.
                    item = ProtoBuf.Type.newBuilder(item).setNullable(true).build()
                }
                destination.add(item)
                totalCounter++
            }
            iterable = destination
        }
        target = iterable
    }

    // The entry argument is not stored. Kind 10 routes onDownloadResult, which expects this
    // fragment's own target to be a MediaPage.
    constructor(fragment: DispatchListener, entry: MenuEntry) {
        kind = 10
        target = fragment
    }

    // Each kind casts target to a different screen type. Any kind not listed, including 10, 11, 18
    // and 20, falls to the last branch, which needs a DRActivity.
    override fun onConfirm() {
        when (kind) {
            1 -> {
                (target as WebCamActivity).finish()
                return
            }
            2 -> {
                // A fragment that is no longer attached has a null activity, so the confirm is
                // ignored and nothing is finished.
                val activity = (target as VitalSignsBaseFragment).activity
                if (activity == null) return
                activity.finish()
                return
            }
            3 -> {
                (target as DatasetBaseFragment).cancelPressed()
                return
            }
            5 -> {
                // Kind 5 returns to the patient list on both confirm and error.
                val activity = (target as DomainRefreshFragment).activity ?: return
                activity.startPatientsFragment()
                return
            }
            6 -> {
                // Kind 6 goes back through the OnBackPressedDispatcher rather than finishing the
                // activity, so any registered back callbacks run first.
                val activity = (target as OrderSearchFragment).activity
                if (activity == null) return
                val onBackPressedDispatcher = activity.onBackPressedDispatcher
                if (onBackPressedDispatcher == null) return
                onBackPressedDispatcher.onBackPressed()
            }
            8 -> {
                ConfigActivity.STATE_NONE
                Logger2.debug(
                    "ConfigActivity",
                    "testConnectionToServerAsync::onSuccess"
                )
                // Kind 8 expects a nested callback: target is a DispatchListener whose own target
                // is a ConfigClickListener holding the ConfigActivity.
                val datasetDetailFragment = target as DispatchListener
                ConfigActivity.showContent((datasetDetailFragment.target as ConfigClickListener)
                    .activity)
                val activity2 = (datasetDetailFragment.target as ConfigClickListener)
                    .activity
                // After a successful connection test the footer is made visible with the
                // reboot-required text; the cast assumes footerView is a TextView.
                activity2.footerView.visibility = View.VISIBLE
                (activity2.footerView as TextView).setText(activity2.getString(R.string.rebootRequired))
                return
            }
            9 -> {
                val settingsActionListener = target as SettingsActionListener
                val activity = settingsActionListener.activity
                // The operator field is filled with the device name before the configuration is
                // reset for the same activity.
                activity.operatorInput.setText(
                    ToastUtils.getDeviceName(
                        activity.baseContext
                    )
                )
                SettingsActivityBase.resetConfiguration(settingsActionListener.activity)
                return
            }
            14 -> {
                val activity5 = (target as BaseSCMFragment)
                    .activity
                if (activity5 == null) return

                activity5.finish()
                return
            }
            15 -> {
                val activity6 = (target as WaveformFragment)
                    .activity
                if (activity6 == null) return
                activity6.onBackPressed()
                return
            }
            16 -> {
                val activity6 =
                    (target as RuleFragment).activity
                if (activity6 == null) return
                activity6.onBackPressed()
                return
            }
            17 -> {
                val activity6 =
                    (target as RuleConfigurationsFragment).activity
                if (activity6 == null) return
                activity6.onBackPressed()
                return
            }
            19 -> {
                val activity = (target as VoiceNoteFragment).activity
                if (activity == null) return
                val onBackPressedDispatcher2 = activity.onBackPressedDispatcher
                onBackPressedDispatcher2.onBackPressed()
                return
            }
            25 -> {
                val vTActivity = (target as VTActivity)
                val datasetStatusFragment = vTActivity.datasetStatusFragment
                if (datasetStatusFragment == null) return
                // Clearing datasetStatusFragment first makes a second confirm return early at the
                // null check above.
                vTActivity.datasetStatusFragment = null
                val ctx = vTActivity.applicationContext

                // With duhTheme set, or on a device that is not Sh1, the navigation bars are shown
                // again, but only on API 30 and above where insetsController exists. Otherwise the
                // system UI is hidden.
                if (QuareriaSettings.getInstance(ctx).duhTheme || !DeviceUtils.isSh1()) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        val insetsController = vTActivity.window.insetsController
                        if (insetsController != null) {
                            insetsController.show(WindowInsets.Type.navigationBars())
                        }
                    }
                } else {
                    ToastUtils.hideSystemUi(vTActivity)
                }
                // The up indicator is removed and the drawer toggle resynced before the back press
                // is dispatched.
                if (vTActivity.supportActionBar != null) {
                    vTActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                    vTActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                }
                vTActivity.syncDrawerToggle()
                vTActivity.dispatchBackPressed()
                return
            }
            27 -> {
                val domainFragment = target as DomainFragment
                val activity12 = domainFragment.activity
                if (activity12 == null) return
                Logger2.verbose(
                    activity12.logTag,
                    "startMainFragment"
                )
                // The fragment returned by startPatientsFragment is stored back on the activity.
                activity12.patientsFragment = activity12.startPatientsFragment()
                return
            }
            else -> {
                (target as DRActivity).finish()
                return
            }
        }
    }

    // Mirrors onConfirm for each kind, except that kinds 2, 3, 9, 16, 17 and 25 do nothing on
    // error, and kind 27 goes back instead of starting the patient list.
    override fun onError(errorCode: UMSError) {
        when (kind) {
            1 -> {
                (target as WebCamActivity).finish()
                return
            }
            2, 3 -> return
            5 -> {
                val domainRefreshFragment = target as DomainRefreshFragment
                val activity6 = domainRefreshFragment.activity
                if (activity6 == null) return
                activity6.startPatientsFragment()
                return
            }
            6 -> {
                val activity7 = (target as OrderSearchFragment).activity
                if (activity7 == null) return
                val onBackPressedDispatcher = activity7.onBackPressedDispatcher
                if (onBackPressedDispatcher == null) return
                onBackPressedDispatcher.onBackPressed()
                return
            }
            8 -> {
                ConfigActivity.STATE_NONE
                Logger2.debug(
                    "ConfigActivity",
                    String.format("testConnectionToServerAsync::onFailure: reason: %s", errorCode)
                )
                val datasetDetailFragment = target as DispatchListener
                ConfigActivity.showContent((datasetDetailFragment.target as ConfigClickListener)
                    .activity)
                val errorMessage: String? = errorCode.message
                val activity8 = (datasetDetailFragment.target as ConfigClickListener)
                    .activity
                // An error with a null or empty message is shown as the invalid-credentials
                // string; otherwise the error's own message is shown.
                if (errorMessage == null || errorMessage.isEmpty()) {
                    ConfigActivity.showMessage(activity8, activity8.getString(R.string.invalidCredentials))
                    return
                } else {
                    ConfigActivity.showMessage(
                        activity8,
                        errorCode.message
                    )
                    return
                }
            }
            14 -> {
                val activity9 = (target as BaseSCMFragment).activity
                if (activity9 == null) return
                activity9.finish()
                return
            }
            9 -> return
            15 -> {
                val activity10 = (target as WaveformFragment).activity
                if (activity10 == null) return
                activity10.onBackPressed()
                return
            }
            19 -> {
                val activity11 = (target as VoiceNoteFragment).activity
                if (activity11 == null) return
                val onBackPressedDispatcher = activity11.onBackPressedDispatcher
                onBackPressedDispatcher.onBackPressed()
                return
            }
            16, 17 -> return
            27 -> {
                val activity = (target as DomainFragment).activity ?: return
                activity.onBackPressed()
                return
            }
            25 -> return
            else -> {
                (target as DRActivity).finish()
                return
            }
        }
    }

    // Ignores both patientID and kind; target must be a BaseOrderFragment.
    override fun onSuccess(patientID: String) {
        (target as BaseOrderFragment).updateExecutionLabel()
    }

    override fun onError(patientID: String) {
        // patientCheckDone is set true before the label is refreshed. The refresh runs even when activity
        // or session is null.
        val orderFragment = target as BaseOrderFragment
        val activity = orderFragment.bmActivity

        if (activity != null) {
            val patientMatchState = activity.session
            if (patientMatchState != null) {
                patientMatchState.patientCheckDone = true
                patientMatchState.patientCheckTime = System.currentTimeMillis()
            }
        }
        orderFragment.updateExecutionLabel()
    }

    // Reads the list built by the TypeTable constructor. An index outside it throws
    // IndexOutOfBoundsException, and a target that is not a List fails the cast.
    fun typeAt(index: Int): ProtoBuf.Type {
        return (target as List<*>)[index] as ProtoBuf.Type
    }

    // A null ErrorInfo means success. Kind 10 updates a MediaPage and logs failures as errors;
    // every other kind refreshes a MediaEditRow and logs failures as warnings.
    override fun onDownloadResult(arg0: ResourceInfo?, arg1: ErrorInfo?) {
        when (kind) {
            10 -> {
                if (arg1 == null) {
                    val page = ((target as DispatchListener).target as MediaPage)
                    // Without a host activity there is no UI thread to post to, so a successful
                    // download is dropped.
                    if (page.getHost().getHostActivity() == null) return
                    page.getHost().getHostActivity().runOnUiThread(
                        DispatchRunnable(15, page)
                    )
                    return
                }
                val errorInfo = arg1.formatMessage()
                Logger2.error(MediaPage.TAG, errorInfo)
            }
            else -> {
                if (arg1 != null) {
                    Logger2.warn(
                        "e",
                        String.format("onResourceDownloaded: WARN: %s", arg1)
                    )
                    return
                }
                val mediaEditRow = target as MediaEditRow
                Logger2.verbose(
                    "e",
                    "onDownloadedThumbnailResource"
                )
                if (mediaEditRow.getItem().getHostActivity() == null) return
                // The row refresh is posted to the host activity's UI thread as a RefreshTask
                // built with 1.
                val refreshTask = RefreshTask(
                    mediaEditRow,
                    1
                )
                mediaEditRow.getItem().getHostActivity().runOnUiThread(refreshTask)
                return
            }
        }
    }

    // Writes data as UTF-8 bytes to the output stream of the proxy's videoTrack; with no
    // videoTrack nothing is sent or logged. An IOException is logged and swallowed, so the caller
    // gets no failure signal.
    fun sendToServer(data: String) {
        val proxy = this.target as WebCamProxy
        if (proxy.videoTrack != null) {
            LogHelper.logJoined("Sent message to server: ", data, "b")
            val relay = proxy.videoTrack
            try {
                val stream = relay.outputStream
                val bytes = data.toByteArray(Charsets.UTF_8)
                stream.write(bytes)
            } catch (e: IOException) {
                val message2 = e.message
                Logger2.error("b", message2)
                e.printStackTrace()
            }
        }
    }

    // Clears the media player's error listener, posts WebCamActionRunnable with 6 to the UI
    // thread, then closes the proxy. With no activity the method returns before the proxy is
    // closed.
    fun onProxyAuthFailed() {
        val videoTrack = (target as WebCamProxy)
            .activity
        if (videoTrack == null) return
        val message = "onProxyAuthFailed"
        Logger2.warn("WebCamActivity", message)
        videoTrack.mediaPlayer.setOnErrorListener(null as MediaPlayer.OnErrorListener?)
        val message2 = "Auth error: Authentication failed"
        Logger2.warn("WebCamActivity", message2)
        val webCamActionRunnable = WebCamActionRunnable(videoTrack, 6)
        videoTrack.runOnUiThread(webCamActionRunnable)

        (target as WebCamProxy).close()
    }

    // Empty, as are visit, visitEnum and visitClassLiteral; only visitArray returns a visitor.
    override fun visitEnd() {
    }

    // Kind 18 opens the rule configurations screen for a clicked CdssRule. Every other kind treats
    // the item as a DeviceInfo chosen in a DeviceListFragment.
    override fun onClick(item: Any?) {
        when (kind) {
            18 -> {
                val patientRulesFragment = target as PatientRulesFragment
                val data = "onClick: $item"
                Logger2.verbose(PatientRulesFragment::class.java.simpleName, data)
                val activity = patientRulesFragment.activity
                    ?: return
                // patientItem must already be set when the click arrives, or !! throws
                // NullPointerException.
                val domainItem = patientRulesFragment.patientItem!!
                val rule = item as CdssRule
                val fragmentManager = activity.supportFragmentManager
                val configurationsFragment = RuleConfigurationsFragment2()
                configurationsFragment.setDomainItem(domainItem)
                configurationsFragment.rule = rule
                // commit throws IllegalStateException once the activity has saved its state. The
                // fallback repeats the same transaction with commitAllowingStateLoss, which may be
                // lost if that saved state is later restored.
                try {
                    fragmentManager.beginTransaction()
                        .replace(R.id.content_fragment, configurationsFragment, "CCConfigurations")
                        .addToBackStack(null)
                        .commit()
                    return
                } catch (exception: IllegalStateException) {
                    fragmentManager.beginTransaction()
                        .replace(R.id.content_fragment, configurationsFragment, "CCConfigurations")
                        .addToBackStack(null)
                        .commitAllowingStateLoss()

                    Logger2.warn(activity.javaClass.simpleName, "startConfigurationsFragment: WARN: Main fragment my patients: state loss!")
                    return
                }
            }
            else -> {
                val string = String.format("onItemClick: item=%s", item)
                Logger2.verbose("x", string)
                val fragment = target as DeviceListFragment
                val idActivity = fragment.idActivity
                if (idActivity == null) return
                val deviceInfo = item as DeviceInfo
                val message2 = String.format("selectDevice: item=%s", deviceInfo)
                Logger2.verbose("IDActivity", message2)
                idActivity.setCurrentDevice(deviceInfo)

                // Notes are copied only when present, so a device without notes leaves the
                // previous deviceNotes in place; a null notes value becomes an empty string.
                if (deviceInfo.hasNotes()) {
                    idActivity.deviceNotes = deviceInfo.notes ?: ""
                }
                // The device dialog is dismissed if it is open, and the reference is cleared
                // before the activity refreshes.
                val dialogFragment = fragment.deviceDialog
                if (dialogFragment != null) {
                    dialogFragment.dismiss()
                }

                fragment.deviceDialog = null
                idActivity.refresh()
                return
            }
        }
    }

    // Kind 11 hands the result to the barcode activity. Any other kind forwards it to the
    // IDActivity's addPatientFragment, if one exists.
    override fun onScanResult(result: String?) {
        val strKind: String
        when (kind) {
            11 -> {
                val companion = DGMHWIntentBarcodeActivity.ZERO
                strKind = "DGMHWIntentBarcodeActivity"
                LogHelper.logJoined("onBarcodeResult: result=", result, strKind)
                val barcodeActivity = target as DGMHWIntentBarcodeActivity
                // A null or empty result clears scanResult and passes false to finishWithResult.
                if (result != null && result.isNotEmpty()) {
                    barcodeActivity.scanResult = result
                    barcodeActivity.finishWithResult(true)
                    return
                }
                barcodeActivity.scanResult = null
                barcodeActivity.finishWithResult(false)
                return
            }
            else -> {
                val companion = IDActivity.INITIAL_STATE
                val tag = "IDActivity"
                val message = "onBarcodeResult (intentScanner)"
                Logger2.debug(tag, message)
                val idLocationFragment = (target as IDActivity).addPatientFragment
                if (idLocationFragment == null) return
                // Forwarded with 0 and an empty format, because this path receives no format.
                idLocationFragment.onScanResult(0, result, "")
                return
            }
        }
    }

    // For kind 11 the format is stored first, with empty becoming null, and then onScanResult
    // runs, so the activity finishes with both values set. Other kinds pass the format straight
    // through.
    override fun onScanResultWithFormat(result: String?, format: String) {
        val strKind: String
        when (kind) {
            11 -> {
                val companion = DGMHWIntentBarcodeActivity.ZERO
                strKind = "DGMHWIntentBarcodeActivity"
                val message = "onBarcodeResult: result=$result format=$format"
                Logger2.verbose(strKind, message)
                val barcodeActivity = target as DGMHWIntentBarcodeActivity
                if (format.isEmpty()) {
                    barcodeActivity.scanFormat = null
                } else {
                    barcodeActivity.scanFormat = format
                }
                onScanResult(result)
                return
            }
            else -> {
                val companion = IDActivity.INITIAL_STATE
                val tag = "IDActivity"
                val message = "onBarcodeResult (intentScanner)"
                Logger2.debug(tag, message)
                val idLocationFragment = (target as IDActivity).addPatientFragment
                if (idLocationFragment == null) return
                idLocationFragment.onScanResult(0, result, format)
                return
            }
        }
    }

    // Only the names d1 and d2 get a value: an ArgumentArrayVisitor built on this object with 0 and 1
    // respectively. Any other name returns null.
    override fun visitArray(name: Name?): KotlinJvmBinaryClass.AnnotationArrayArgumentVisitor? {
        // A null name gives a null string, which matches neither name and returns null.
        val string = name?.asString()
        if ("d1" == string) {
            return ArgumentArrayVisitor(this, 0)
        }
        if ("d2" == string) {
            return ArgumentArrayVisitor(this, 1)
        }
        return null
    }

    override fun visitClassLiteral(name: Name?, value: ClassLiteralValue) {
    }

    override fun visitEnum(name: Name?, enumClassId: ClassId, enumEntryName: Name) {
    }

    override fun visit(name: Name?, value: Any?) {
    }

    override fun visitAnnotation(name: Name?, classId: ClassId): KotlinJvmBinaryClass.AnnotationArgumentVisitor? {
        return null
    }

    // Logs the server and local SDK versions, subscribes an MdaEventListener for the EvveTia, then
    // reports a login status change. Each SDK call has its own try, so a failed version query does
    // not stop the subscription, and onZenvovoLoginStatusChanged runs even if both calls fail.
    override fun onConnected() {
        Logger2.info("b", "MDA client connected.")
        val evveTia = this.target as EvveTia
        try {
            // The positional specifiers put the server API version first and the local SDK version
            // second.
            val fmt = String.format("SDK version on MDA: %1\$d My SDK version: %2\$d", (evveTia.delegate as IMdaClient).getServerApiVersion(), MdaSdk.getVersion())
            Logger2.info("b", fmt)
        } catch (err: MdaSdkException) {
            Logger2.error("b", err.message)
        }
        try {
            (evveTia.delegate as IMdaClient).subscribeForMdaEvents(MdaEventListener(evveTia))
        } catch (err: MdaSdkException) {
            Logger2.error("b", err.message)
        }
        evveTia.onZenvovoLoginStatusChanged()
    }

    // Only the result name is logged; nothing is retried and the EvveTia is not notified.
    override fun onConnectionFailed(mdaSdkResult: MdaSdkResult) {
        val logmsg = "Error occurred during client connection: " + mdaSdkResult.name
        Logger2.warn("b", logmsg)
    }

    override fun onDisconnected() {
        // Only logs; the EvveTia is not told about the disconnect.
        Logger2.warn("b", "MDA client disconnected.")
    }

    // Kind 20 prints the target map; any other kind uses the default Any.toString.
    override fun toString(): String {
        if (this.kind == 20) {
            return String.format("%s", this.target as HashMap<*, *>)
        }
        return super.toString()
    }
}
