/*
 * Implements many callback interfaces in one class, and the integer type chosen at construction
 * decides what target holds and how shared callbacks such as onConfirm and onError react. Most
 * methods begin by casting target to the one class they expect, so an instance must only be handed
 * to callers whose methods match its type; a wrong pairing fails with a ClassCastException. A type
 * 25 instance owns a bounded ArrayBlockingQueue of Frame objects: producers call offerFrame, and
 * onFrame on a StreamSession target feeds its send buffer the same way, while a consumer calls
 * takeFrame. The RTSP methods clear a StreamSession's buffers, fill its codec fields and then
 * start video and audio decoder threads. Module and media callbacks look up an entry by
 * identifier, check its state and then launch activities, dialogs or downloads.
 */
package app.dispatch

import app.analytics.recorder.EventRecorder
import app.backpress.MainLoginToggleListener
import app.cynelio.domain.DomainFragment
import app.cynelio.domain.BaseOrderFragment
import app.dgm.util.DgmDispatcher
import app.form.MediaListPage
import app.form.MediaPage
import app.form.GridPage
import app.cdss.messages.RuleCopyRequest
import app.cdss.model.KeyValueRule
import app.cdss.ui.PatientRulesFragment
import app.cdss.ui.RuleConfigurationsFragment
import app.cdss.ui.RuleFragment
import app.dialog.ConfirmCallback
import app.vitalsigns.dataset.DatasetBaseFragment
import app.vitalsigns.dataset.DomainRefreshFragment2
import app.vitalsigns.dataset.DatasetSettingsFragment
import dataset.VideoViewHandler
import app.device.DeviceUtils
import app.dialog.ResultCallback
import app.reflect.model.FunctionMember
import image.BitmapUtils
import app.error.ErrorInfo
import app.analytics.events.AnalyticsEvent
import app.util3.AppUtils
import frame.Frame
import frame.StreamAudio
import frame.StreamDecoder
import identity.ui.PatientIdentityFragment
import identity.ui.PhotoSetterRunnable
import identity.ui.TaskRunner
import app.indications.view.DomainIndicationFragment
import app.archive.Logger2
import ui.menu.MenuEntry
import app.ui.rows.MediaEditRow
import app.list2.ItemCallbacks
import mediaui.PictureListener
import app.modules2.ModuleBase
import modulelist.ModuleListener
import app.util2.PermissionUtils
import app.content.model.MediaItem
import resource.ResourceDownloadListener
import resource.ResourceInfo
import resource.ResourceResultListener
import app.webcam.StreamSession
import rtsp.StreamSessionVideo
import savedstate.SavedStateVisitor
import app.scan.ScanResultListener
import app.fennelia.ui.BaseSCMFragment
import app.fennelia.ui.DispatchListener
import app.fennelia.ui.SnapshotFragment
import sdp.AudioTrackInfo
import sdp.VideoTrackInfo
import kotlinx.serialization.KSerializer
import settings.QuareriaSettings
import app.ui.util.DispatchRunnable
import app.util.ToastUtils
import app.ui.util2.FileUtils
import app.dataset.details.CallbackHolder
import app.collections.ViewUtils
import app.voice.VoiceNoteFragment
import app.clicks.WebCamActionRunnable

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.WindowInsets

import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.module.DGMFakeModule
import com.dorsaza.app.digistatmobile.modules.auth.AuthModule
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.fake.cdas.FakeCDASModule
import com.dorsaza.app.digistatmobile.modules.fake.position.FakePositionModule
import com.dorsaza.app.digistatmobile.modules.installer.InstallerModule
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity
import com.dorsaza.commonlib.exception.UMSError

import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Shared callback implementation; [type] selects which kind of object [target] holds.
 */
class CommandDispatcher : FrameListener, PictureListener, ResultCallback, ResourceResultListener, ScanResultListener,
    ConfirmCallback, ItemCallbacks, ResourceDownloadListener, ModuleListener, SavedStateVisitor {
    /**
     * Fixed at construction. onConfirm, onError and toString branch on it, and it tells which
     * class target must be.
     */
    @JvmField
    val type: Int

    /**
     * Mutable and untyped. Each method casts it to the one class it expects, so a target that does
     * not match the type throws ClassCastException.
     */
    @JvmField
    var target: Any? = null

    /**
     * Type 0 with a null target, which toString prints in its not-initialized form.
     */
    constructor() {
        this.type = 0
    }

    /**
     * General form. Callers pair a type code with a target of the matching class, for example 13
     * with a CCActivity for onConfirm and onError.
     */
    constructor(type: Int, target: Any?) {
        this.type = type
        this.target = target
    }

    // Frame queue holder
    constructor(capacity: Int) {
        this.type = 25
        // Capacity bounds the queue: offerFrame drops frames once it is full, and takeFrame waits
        // when it is empty. A capacity below 1 makes ArrayBlockingQueue throw
        // IllegalArgumentException.
        this.target = ArrayBlockingQueue<Frame>(capacity)
    }

    /**
     * Only the listener is stored, as type 10; the entry is not kept.
     */
    constructor(listener: DispatchListener, entry: MenuEntry) {
        this.type = 10
        this.target = listener
    }

    private fun onIgnoredError(e1: UMSError?) {}

    private fun onIgnoredErrorL(e1: UMSError?) {}

    private fun onIgnoredErrorM(e1: UMSError?) {}

    private fun onIgnoredErrorN(e1: UMSError?) {}

    private fun onIgnoredErrorR(e1: UMSError?) {}

    private fun onIgnoredErrorS(e1: UMSError?) {}

    private fun onIgnoredErrorT(e1: UMSError?) {}

    /**
     * Target is a StreamSession here. Reads with a length of zero or less are dropped; otherwise
     * the bytes are wrapped with their length and timestamp and handed to the session send
     * buffer's offerFrame.
     */
    override fun onFrame(data: ByteArray, length: Int, timestamp: Long) {
        if (length > 0) {
            (this.target as StreamSession).sendBuffer.offerFrame(Frame(data, length, timestamp))
        }
    }

    /**
     * Consumer side of the type 25 queue. It blocks up to one second for the next frame and
     * returns null on timeout after logging a warning.
     */
    fun takeFrame(): Frame? {
        return try {
            val frame = (this.target as ArrayBlockingQueue<Frame>).poll(1000L, TimeUnit.MILLISECONDS)
            if (frame == null) {
                Logger2.warn("a", "Cannot get frame, queue is empty")
            }
            frame
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that poll cleared, so a caller's loop can still notice
            // the interruption after it receives null.
            Thread.currentThread().interrupt()
            null
        }
    }

    /**
     * Target is a RuleConfigurationsFragment and data carries the selected patients. The method
     * builds the list of configuration names to copy and sends one RuleCopyRequest, as XML,
     * through the module's DGMService.
     */
    override fun onSuccess(data: Any) {
        val fragment = this.target as RuleConfigurationsFragment
        val logTag = fragment.logTag
        Logger2.verbose(logTag, String.format("onPatientsSelected::onSuccess: %s", data))
        Logger2.verbose(logTag, "onPatientsSelected: originator: buttonCopyOnOtherBeds")
        androidx.savedstate.SavedStateHelpers.logInfo("onPatientsSelected: rule: %s", 1, logTag, arrayOf<Any?>(fragment.rule))

        val activity = fragment.ccActivity
        // Nothing is sent when the fragment has no activity or the activity has no module; the
        // later !! on ccModule relies on this check.
        if (activity == null || activity.ccModule == null) {
            return
        }

        val configurationNames = ArrayList<String>()
        val patientIds = ArrayList<String>()

        // Only String elements are kept. Any other data, or a list without strings, yields an
        // empty patient list, and the request is still sent. For data ["p1", 5, "p2"], patientIds
        // becomes [p1, p2].
        if (data is ArrayList<*>) {
            for (obj in data) {
                if (obj is String) {
                    patientIds.add(obj)
                }
            }
        }

        // A key-value configuration copies every key of its KeyValueRule, while any other kind
        // copies only its own key. With items keyed a and b the names are [a, b].
        if (fragment.ruleConfiguration.isKeyAndValue()) {
            val keyValueRule = fragment.ruleConfiguration.item as KeyValueRule
            for (keyValueItem in keyValueRule.items) {
                configurationNames.add(keyValueItem.key)
            }
        } else {
            configurationNames.add(fragment.ruleConfiguration.key)
        }
        val module = fragment.ccActivity?.ccModule!!
        val ruleId = fragment.rule.ruleId
        // Throws NullPointerException when the fragment has no patientItem.
        val sourcePatientId = fragment.patientItem!!.getPatientId()
        Logger2.verbose(
            module.TAG,
            String.format(
                "copyConfigurationOnPatients: rule_id: %d, sourcePatientId: %s, configurationNames: %s, destPatientID: %s",
                ruleId, sourcePatientId, configurationNames, patientIds
            )
        )
        (module.serviceHolder!!.holder as DGMService).sendMessage(
            RuleCopyRequest(ruleId, sourcePatientId, configurationNames, patientIds).toXml()
        )
    }

    /**
     * Producer side of the type 25 queue. It waits at most 5 ms for space, then drops the frame
     * with a warning rather than blocking the producer.
     */
    fun offerFrame(frame: Frame) {
        if ((this.target as ArrayBlockingQueue<Frame>).offer(frame, 5L, TimeUnit.MILLISECONDS)) {
            return
        }
        Logger2.warn("a", "Cannot add frame, queue is full")
    }

    /**
     * Target is a BaseOrderFragment; a null scan result is ignored.
     */
    override fun onScanResult(result: String?) {
        if (result != null) {
            (this.target as BaseOrderFragment).onBarcodeScanned(result)
        }
    }

    /**
     * Runs the confirm action chosen by type, and each branch casts target to a different class.
     * Branches that go through a fragment's activity skip the action when the fragment has none.
     */
    override fun onConfirm() {
        when (this.type) {
            1 -> (this.target as WebCamActionRunnable).activity.finish()
            2 -> {
                val activity = (this.target as DomainRefreshFragment2).activity
                if (activity != null) {
                    activity.onBackPressedDispatcher.onBackPressed()
                }
            }

            3 -> (this.target as DatasetBaseFragment).cancelPressed()
            4 -> {
                val activity = (this.target as DatasetSettingsFragment).activity
                if (activity != null) {
                    activity.onBackPressedDispatcher.onBackPressed()
                }
            }

            6 -> {
                val activity = (this.target as DomainFragment).bmActivity
                if (activity != null) {
                    activity.patientsFragment = activity.startPatientsFragment()
                }
            }

            9 -> {
                val serviceHelper = (this.target as MainLoginToggleListener).activity.serviceHelper
                Logger2.verbose("o", "makeLogoutAsync")
                // The logout work runs on a new thread instead of the caller's thread.
                Thread(TaskRunner(14, serviceHelper)).start()
            }

            13 -> (this.target as CCActivity).finish()
            14 -> {
                val activity = (this.target as BaseSCMFragment).activity
                if (activity != null) {
                    activity.finish()
                }
            }

            15 -> {
                val activity = (this.target as SnapshotFragment).activity
                if (activity != null) {
                    activity.onBackPressed()
                }
            }

            16 -> {
                val activity = (this.target as RuleFragment).activity
                if (activity != null) {
                    activity.onBackPressed()
                }
            }

            18 -> {
                val activity = (this.target as PatientRulesFragment).activity
                if (activity != null) {
                    activity.onBackPressed()
                }
            }

            19 -> {
                val activity = (this.target as VoiceNoteFragment).activity
                if (activity != null) {
                    activity.finish()
                }
            }

            23 -> {
                val activity = (this.target as DomainIndicationFragment).parentActivity
                if (activity != null) {
                    Logger2.verbose(activity.logTag, "startMainFragment")
                    activity.myPatientsFragment = activity.startPatientsFragment()
                }
            }

            // Leaves fullscreen only when a fullscreen view is set; otherwise nothing happens.
            26 -> {
                val activity = this.target as VTActivity
                if (activity.fullscreenView != null) {
                    activity.fullscreenView = null
                    // Navigation bars are shown again when the setting enables them or the device
                    // is not in kiosk mode; below API 30 that case does nothing. In every other
                    // case the system UI is kept hidden.
                    if (QuareriaSettings.getInstance(activity.applicationContext)
                            .navigationBarEnabled || !DeviceUtils.isKioskMode()
                    ) {
                        if (Build.VERSION.SDK_INT >= 30) {
                            val insetsController = activity.window.insetsController
                            insetsController?.show(WindowInsets.Type.navigationBars())
                        }
                    } else {
                        ToastUtils.hideSystemUi(activity)
                    }
                    // The up arrow is removed before updateUpButton and updateLayout run.
                    if (activity.supportActionBar != null) {
                        activity.supportActionBar!!.setHomeAsUpIndicator(null)
                        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                    }
                    activity.updateUpButton()
                    activity.updateLayout()
                }
            }

            // Any type not matched above falls to the final branch, which casts target to
            // DRActivity.
            28 -> (this.target as OLActivity).finish()
            else -> (this.target as DRActivity).finish()
        }
    }

    /**
     * Handles failures by type. Types 1, 2, 4, 13, 15 and 18 repeat their confirm action, and 23
     * goes back instead of opening the patients list. Types 9, 17 and 28 only log, while 3, 6, 14,
     * 16, 19, 26 and any unlisted type do nothing.
     */
    override fun onError(error: UMSError?) {
        when (this.type) {
            1 -> (this.target as WebCamActionRunnable).activity.finish()
            2 -> {
                val activity = (this.target as DomainRefreshFragment2).activity
                if (activity != null) {
                    activity.onBackPressedDispatcher.onBackPressed()
                }
            }

            3 -> {}
            4 -> {
                val activity = (this.target as DatasetSettingsFragment).activity
                if (activity != null) {
                    activity.onBackPressedDispatcher.onBackPressed()
                }
            }

            9 -> Logger2.debug(
                "MainActivity",
                String.format("displayLogoutDialog::onFailure: reason=%s", error)
            )

            6 -> {}
            13 -> (this.target as CCActivity).finish()
            15 -> {
                val activity = (this.target as SnapshotFragment).activity
                if (activity != null) {
                    activity.onBackPressed()
                }
            }

            14 -> {}
            17 -> {
                val fragment = this.target as RuleConfigurationsFragment
                Logger2.verbose(fragment.logTag, String.format("onPatientsSelected::onFailure: %s", error))
            }

            16 -> {}
            18 -> {
                val activity = (this.target as PatientRulesFragment).activity
                if (activity != null) {
                    activity.onBackPressed()
                }
            }

            23 -> {
                val activity = (this.target as DomainIndicationFragment).parentActivity
                if (activity != null) {
                    activity.onBackPressed()
                }
            }

            19 -> {}
            // For type 28 the error must be non-null, because its message is read with !!.
            28 -> androidx.savedstate.SavedStateHelpers.logInfo(
                "showEndingDialog error: %s",
                1,
                (this.target as OLActivity).TAG,
                arrayOf<Any?>(error!!.message)
            )

            26 -> {}
            else -> {}
        }
    }

    /**
     * Each visit method requires target to be a SavedStateVisitor and forwards the same call to
     * it.
     */
    override fun visitList(path: FunctionMember, provider: Function1<*, *>) {
        (this.target as SavedStateVisitor).visitList(path, provider)
    }

    /**
     * target must be a GridPage. A null bitmap means the picture the controller stored is copied
     * into the page's folder instead of encoded. Then the entry is listed, added to the page's
     * parameter and uploaded. The UI refresh is posted only while a host activity exists.
     */
    override fun onPictureTaken(bitmap: Bitmap?) {
        val g1 = this.target as GridPage
        Logger2.verbose("B", "onPictureTaken: bitmap=" + bitmap)
        val controller = g1.controller
        val mediaId = controller.photoId
        // The media id names both the saved file and the list entry: id 42 gives 42.jpg inside the
        // folder held in subtitle.
        val fileName = "$mediaId.jpg"
        val picture = File(g1.subtitle, fileName)
        if (bitmap != null) {
            // Quality 100 is the highest JPEG setting. The file is written before the entry is
            // listed.
            BitmapUtils.save(bitmap, picture.path, Bitmap.CompressFormat.JPEG, 100)
        } else {
            // The source path is rebuilt from the host context, the picture directory string and
            // the same media id, so it must match where the controller stored the capture.
            val stored = FileUtils.createPhotoFileName(controller.hostContext,
                controller.getHostString(R.string.picture_directory_path), mediaId)
            FileUtils.copyFile(File(stored), picture)
        }
        val entry = MenuEntry()
        entry.mediaId = mediaId
        entry.rootPath = g1.title
        entry.folder = g1.subtitle
        entry.filename = fileName
        entry.label = ""
        // The entry's media type is 2, and onItemSelected opens media of type 2 in the image
        // viewer.
        entry.mediaType = 2
        g1.items.add(entry)
        val record = MediaItem(2)
        record.mediaId = mediaId
        record.filename = fileName
        record.added = true
        g1.parameter.addMediaItem(record)
        // The upload always uses the jpg extension.
        controller.saveImage(mediaId, entry, CallbackHolder(11, g1))
        // Posted through runOnUiThread so that the page refresh runs on the UI thread.
        val host = controller.hostActivity
        if (host != null) {
            host.runOnUiThread(DispatchRunnable(17, g1))
        }
    }

    override fun visitValue(path: FunctionMember, provider: Function1<*, *>) {
        (this.target as SavedStateVisitor).visitValue(path, provider)
    }

    fun onEmpty() {}

    override fun visitObject(path: FunctionMember, serializer: KSerializer<*>) {
        (this.target as SavedStateVisitor).visitObject(path, serializer)
    }

    /**
     * Target is a MediaEditRow, and nothing happens while an image view is already open. The
     * method finds the first media whose id equals the clicked id, ignoring case. Type 2 opens the
     * image viewer and type 3 the video player, both with durationCode as the path; any other type
     * logs a warning and stops. If nothing matches, nothing happens.
     */
    override fun onItemSelected(item: MenuEntry) {
        Logger2.info("e", "MEDIA: clicked " + item.mediaId)
        val row = this.target as MediaEditRow
        if (row.controller.vsActivity.imageViewFragment != null) {
            return
        }
        for (media in row.parameter.mediaItems) {
            if (!media.mediaId.equals(item.mediaId, ignoreCase = true)) {
                continue
            }
            val cType = media.mediaType
            if (cType != 0 && cType == 2) {
                val controller = row.controller
                val path = media.durationCode
                controller.vsActivity.showViewImage(controller.listener.selectedPatient, path, "", item)
                return
            }
            if (cType != 0 && cType == 3) {
                val controller = row.controller
                val path = media.durationCode
                val activity = controller.vsActivity
                val mediaContext = controller.listener.selectedPatient
                activity.openVideo(VideoViewHandler(), mediaContext, path, "", "")
                return
            }
            Logger2.warn("e", "onClick: WARN: media type not handled: $media")
            break
        }
    }

    override fun visitMerge(key: FunctionMember, parentKey: FunctionMember, baseInputs: KSerializer<*>) {
        (this.target as SavedStateVisitor).visitMerge(key, parentKey, baseInputs)
    }

    /**
     * Opens a dialog through a DgmDispatcher that carries this dispatcher and the long-pressed
     * entry.
     */
    override fun onItemRemoved(item: MenuEntry) {
        Logger2.info("e", "MEDIA: longpressed")
        (this.target as MediaEditRow).controller.showDialog(DgmDispatcher(this, item, 8, false))
    }

    /**
     * The format is ignored. Only the text goes to onScanResult, so the same null check applies.
     */
    override fun onScanResultWithFormat(stringData: String?, stringType: String?) {
        onScanResult(stringData)
    }

    override fun visitConfig(key: FunctionMember, config: KSerializer<*>) {
        (this.target as SavedStateVisitor).visitConfig(key, config)
    }

    override fun onRefresh() {
        Logger2.info("e", "MEDIA: nopress")
    }

    /**
     * Target is a PatientIdentityFragment. The UI update is posted only while the fragment has an
     * activity and is not detached. PhotoSetterRunnable gets this dispatcher with 0 on success, or
     * with 1 after the error is logged.
     */
    override fun onResult(info: ResourceInfo?, error: ErrorInfo?) {
        val fragment = this.target as PatientIdentityFragment
        if (error == null) {
            if (fragment.activity != null && !fragment.isDetached) {
                fragment.activity!!.runOnUiThread(PhotoSetterRunnable(this, 0))
                return
            }
        } else {
            Logger2.error("s", error.formatMessage())
            if (fragment.activity != null && !fragment.isDetached) {
                fragment.activity!!.runOnUiThread(PhotoSetterRunnable(this, 1))
            }
        }
    }

    /**
     * Target is a DispatchListener whose page must be a MediaPage. On success the page refresh is
     * posted to the UI thread when a host activity exists; on error only the message is logged.
     */
    override fun onDownloadResult(info: ResourceInfo?, error: ErrorInfo?) {
        if (error == null) {
            val page: MediaListPage = (this.target as DispatchListener).page as MediaPage
            if (page.controller.hostActivity != null) {
                page.controller.hostActivity!!.runOnUiThread(DispatchRunnable(15, page))
            }
            return
        }
        Logger2.error(MediaPage.TAG, error.formatMessage())
    }

    /**
     * Type 0 reads target as a nullable Int. Target 5 prints NotNullProperty(value=5) and null
     * prints NotNullProperty(value not initialized yet); a non-Int target throws. Any other type
     * uses the default Object string.
     */
    override fun toString(): String {
        return when (this.type) {
            0 -> "NotNullProperty(" +
                (if ((this.target as Int?) != null) "value=" + (this.target as Int?) else "value not initialized yet") +
                ')'

            else -> super.toString()
        }
    }

    /**
     * Target is a BaseMainActivity. The method scans modules for the first identifier equal to
     * moduleId, ignoring case, and handles only that one; with no match nothing happens. Fake
     * modules are dispatched by id. Any other module needs a pending command, a user module and
     * authorization before its activity starts.
     */
    override fun onModuleClicked(moduleId: String) {
        ViewUtils.logConcat("onModuleClicked: id=", moduleId, "BaseMainActivity")
        val activity = this.target as BaseMainActivity
        // Throws when serviceHelper is null. The domain module is fetched before the scan, and its
        // pending item later fills the ModuleCommand extra.
        val module = activity.serviceHelper!!.getDomainModule()
        var i2 = 0
        while (i2 < activity.modules.size) {
            if (!(activity.modules[i2] as ModuleBase).identifier.equals(moduleId, ignoreCase = true)) {
                i2++
                continue
            }
            val clickedModule = activity.modules[i2] as ModuleBase
            if (clickedModule is DGMFakeModule) {
                Logger2.verbose("FAKE MODULE", moduleId)
                if (moduleId.equals(activity.getString(R.string.checkout_for_errors), ignoreCase = true)) {
                    // When the upload flag string parses as true, the check-out is refused and an
                    // upload-in-progress message is shown instead.
                    if (ToastUtils.parseBool(activity.getString(R.string.dmobile_ttl_device_upload_in_progress))) {
                        activity.showUploadInProgress()
                        return
                    }
                    activity.checkoutForErrors()
                    return
                }
                if (moduleId.equals(activity.getString(R.string.title_app_name), ignoreCase = true)) {
                    Logger2.verbose("BaseMainActivity", "handleUpdateModule")
                    // Below API 33 the update needs WRITE_EXTERNAL_STORAGE. From API 33 on, this
                    // check is skipped.
                    if (Build.VERSION.SDK_INT < 33 && !PermissionUtils.hasPermission(
                            activity.serviceHelper!!.service,
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                    ) {
                        ToastUtils.showToast(activity, activity.getString(R.string.menu_error_permissionwrite_external))
                        return
                    }
                    val installerModule =
                        activity.serviceHelper!!.service.moduleRegistry!!.getModule("Installer") as InstallerModule?
                    if (installerModule != null && installerModule.updatePending) {
                        val map = installerModule.appVersions
                        var exists = false
                        // The version comes from appVersions under DIGISTATMOBILE, and only a
                        // positive value is checked. A value of 42 looks for the manifest path
                        // built for version "42".
                        if (map.containsKey("DIGISTATMOBILE")) {
                            val intValue = map["DIGISTATMOBILE"] as Int
                            if (intValue > 0) {
                                val applicationContext =
                                    (installerModule.serviceHolder!!.holder as DGMService).applicationContext
                                val version = intValue.toString()
                                exists = File(AppUtils.getManifestPath(applicationContext, "DIGISTATMOBILE", version)).exists()
                            }
                        }
                        val downloaded: Boolean
                        if (!exists) {
                            downloaded = false
                        } else {
                            // The download counts as done only when the manifest exists and the
                            // info loaded from it has a non-empty size.
                            val info = ResourceInfo((map["DIGISTATMOBILE"] as Int).toString())
                            info.loadFromFile((installerModule.serviceHolder!!.holder as DGMService).applicationContext)
                            downloaded = !info.size.isEmpty()
                        }
                        // A missing or incomplete download deletes that version's manifest, when
                        // the version is positive, and shows a download error toast.
                        if (!downloaded) {
                            if (map.containsKey("DIGISTATMOBILE")) {
                                val intValue1 = map["DIGISTATMOBILE"] as Int
                                if (intValue1 > 0) {
                                    val applicationContext =
                                        (installerModule.serviceHolder!!.holder as DGMService).applicationContext
                                    AppUtils.deleteFileUri(
                                        applicationContext,
                                        AppUtils.getManifestPath(applicationContext, "DIGISTATMOBILE", intValue1.toString())
                                    )
                                }
                            }
                            ToastUtils.showToast(activity, activity.getString(R.string.info_error_download_apk_file))
                            return
                        }
                        // An APK already on disk is installed at once. Otherwise a progress bar is
                        // shown, and the download starts with a DgmDispatcher as its listener.
                        if (installerModule.isApkDownloaded()) {
                            activity.performInstallation(installerModule)
                            return
                        }
                        activity.showLoadingProgressBar()
                        val listener = DgmDispatcher(activity, installerModule, 5, false)
                        Logger2.verbose("InstallerModule", "downloadNewVersion")
                        // A missing entry gives -1, which skips the download and lets the loop
                        // break.
                        val intValue =
                            if (map.containsKey("DIGISTATMOBILE")) map["DIGISTATMOBILE"] as Int else -1
                        if (intValue != -1) {
                            val version = intValue.toString()
                            Logger2.verbose("InstallerModule", "downloadAPKFile: DIGISTATMOBILE")
                            val resourceInfo = ResourceInfo(0)
                            resourceInfo.name = version
                            resourceInfo.version = "apk"
                            resourceInfo.size = AppUtils.getApkPath(
                                (installerModule.serviceHolder!!.holder as DGMService).applicationContext,
                                "DIGISTATMOBILE",
                                version
                            )
                            resourceInfo.md5 = "DIGISTATMOBILE"
                            (installerModule.serviceHolder!!.holder as DGMService).resourceManager!!.downloadFileResource(resourceInfo, listener)
                            return
                        }
                    }
                } else if (moduleId.equals("CDAS Test", ignoreCase = true)) {
                    val moduleClass = (clickedModule as FakeCDASModule).getModuleClass()
                    if (moduleClass != null) {
                        val intent = Intent(activity, moduleClass)
                        // launchingModule is set before startActivity here, as in the other launch
                        // branches.
                        activity.launchingModule = true
                        activity.startActivity(intent)
                        return
                    }
                } else if (moduleId.equals("PositionSIM", ignoreCase = true)) {
                    val moduleClass = (clickedModule as FakePositionModule).getModuleClass()
                    if (moduleClass != null) {
                        val intent = Intent(activity, moduleClass)
                        activity.launchingModule = true
                        activity.startActivity(intent)
                        return
                    }
                }
            } else {
                // A module without a pending command is not launched. If its command is running,
                // its label is shown; otherwise an unknown-status toast is shown.
                if (!clickedModule.isCommandPending()) {
                    if (clickedModule.isCommandRunning()) {
                        ToastUtils.showToast(activity, clickedModule.label)
                        return
                    }
                    ToastUtils.showToast(activity, activity.getString(R.string.module_unknown_status))
                    return
                }
                val userModule = activity.serviceHelper!!.getUserModule()
                if (userModule == null) {
                    ToastUtils.showToast(activity, activity.getString(R.string.info_no_authorization))
                    return
                }
                // The effect is that modules requiring user auth are refused unless a user is
                // logged in.
                if (clickedModule.isEnabled() && (!clickedModule.isEnabled() || !userModule.isLoggedIn())) {
                    ToastUtils.showToast(activity, activity.getString(R.string.info_no_authorization))
                    return
                }
                Logger2.verbose("STARTACTIVITY", moduleId)
                val moduleClass = clickedModule.getModuleClass()
                if (moduleClass != null) {
                    val intent = Intent(activity, moduleClass)
                    intent.putExtra("ModuleName", clickedModule.title)
                    // ModuleCommand is added only when the domain module has a pending item and
                    // the clicked module is a DGMBaseDomainModule that turns that item into an
                    // identifier.
                    if (module.hasPendingItem() && clickedModule is DGMBaseDomainModule) {
                        intent.putExtra("ModuleCommand", clickedModule.getDomainItemIdentifier(module.pendingItem))
                    }
                    // The launch is recorded as an analytics event tagged with its origin before
                    // the activity starts.
                    EventRecorder.recordEvent(AnalyticsEvent(clickedModule.title).addTag("ORIGIN", "MainActivity"))
                    activity.launchingModule = true
                    activity.startActivity(intent)
                    return
                }
            }
            // Reached when a matched module started nothing; the scan stops after the first match
            // in every case.
            break
        }
    }

    /**
     * Target is a BaseMainActivity and is cast again on each pass. Only the first module whose
     * identifier matches moduleId is handled, and no match returns silently. A module with a
     * pending command needs no license request, so the method returns at once.
     */
    override fun onModuleLicenseClicked(moduleId: String) {
        var requested = true
        ViewUtils.logConcat("onModuleLicenseClicked: id=", moduleId, "BaseMainActivity")
        var i2 = 0
        while (true) {
            val activity = this.target as BaseMainActivity
            if (i2 >= activity.modules.size) {
                return
            }
            val clickedModule = activity.modules[i2] as ModuleBase
            if (clickedModule.identifier.equals(moduleId, ignoreCase = true)) {
                if (!clickedModule.isCommandPending()) {
                    // A module that is neither pending nor running shows an unknown-status toast.
                    // Only a running module goes on to request a license.
                    if (!clickedModule.isCommandRunning()) {
                        ToastUtils.showToast(activity, activity.getString(R.string.module_unknown_status))
                        return
                    }
                    val service = activity.serviceHelper!!.service
                    // A null title becomes an empty string, which is used both for the pending
                    // marker and for the ModuleID element.
                    val lTitle = clickedModule.title ?: ""
                    Logger2.verbose("DGMService", "requestSingleModuleLicense")
                    // Only one request is allowed at a time. A non-empty pendingLicenseModule or a
                    // missing Auth module refuses the request. The title is stored before sending,
                    // so another click while it is still set is refused.
                    if (service.pendingLicenseModule.isEmpty() &&
                        (service.moduleRegistry!!.getModule("Auth") as AuthModule?) != null
                    ) {
                        service.pendingLicenseModule = lTitle
                        service.sendMessage(
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Auth</SourceModule><DestinationModule>AuthorizationManager</DestinationModule><Command>ModuleAuthorization_RQ</Command><Body><ModuleIDs><ModuleID>" +
                            lTitle +
                            "</ModuleID></ModuleIDs></Body></MobileMessage>"
                        )
                    } else {
                        requested = false
                    }
                    // Logs the outcome; a refused request also shows a toast.
                    ViewUtils.logFlag("requestSingleModuleLicense: ret=", "DGMService", requested)
                    if (!requested) {
                        ToastUtils.showToast(activity, activity.getString(R.string.menu_cannot_request_license_module))
                        return
                    }
                }
                return
            }
            i2++
        }
    }

    /**
     * tracks.first holds the video track and tracks.second the audio track, and either may be null. Each
     * track present resets its own queue and codec fields. Decoders start only for the codecs
     * whose names ended up non-empty.
     */
    fun onRtspConnected2(tracks: DgmDispatcher) {
        Logger2.verbose("c", "onRtspConnected()")
        val mediaFormat = tracks.first as VideoTrackInfo?
        val streamSession = this.target as StreamSession
        if (mediaFormat != null) {
            (streamSession.sendBuffer.target as ArrayBlockingQueue<*>).clear()
            val videoCodec = (tracks.first as VideoTrackInfo?)?.codec
            // Codec 0 selects video/avc and codec 1 selects video/hevc. Any other value, or null,
            // leaves mimeType unchanged.
            if (videoCodec == null || videoCodec != 0) {
                if (videoCodec != null && videoCodec == 1) {
                    streamSession.mimeType = "video/hevc"
                }
            } else {
                streamSession.mimeType = "video/avc"
            }
            val audioCodec = (tracks.second as AudioTrackInfo?)?.codec
            // The audio codec name is also set here when a video track is present, and the audio
            // branch below sets it again.
            if (audioCodec != null && audioCodec == 0) {
                streamSession.codecName = "audio/mp4a-latm"
            }
            val videoTrack = tracks.first as VideoTrackInfo?
            val sps = videoTrack?.sps
            val pps = videoTrack?.pps
            // SPS and then PPS are joined into one frame with timestamp 0. A 20-byte SPS and a
            // 4-byte PPS give a 24-byte array with the PPS at offset 20. Without both, no such
            // frame is queued.
            if (sps != null && pps != null) {
                val lenght = sps.size + pps.size
                val csd = ByteArray(lenght)
                System.arraycopy(sps, 0, csd, 0, sps.size)
                System.arraycopy(pps, 0, csd, sps.size, pps.size)
                streamSession.sendBuffer.offerFrame(Frame(csd, lenght, 0L))
            } else {
                Logger2.debug("c", "RTSP SPS and PPS NAL units missed in SDP")
            }
        }
        if (tracks.second as AudioTrackInfo? != null) {
            (streamSession.receiveBuffer.target as ArrayBlockingQueue<*>).clear()
            val audioCodec = (tracks.second as AudioTrackInfo?)?.codec
            if (audioCodec != null && audioCodec == 0) {
                streamSession.codecName = "audio/mp4a-latm"
            }
            // The audio sample rate is stored in width and the channel count in height, and
            // StreamAudio receives both in that order. Either value being null throws
            // NullPointerException.
            val sampleRate = (tracks.second as AudioTrackInfo?)?.sampleRate
            streamSession.width = sampleRate!!
            val channelCount = (tracks.second as AudioTrackInfo?)?.channelCount
            streamSession.height = channelCount!!
            val audioTrack = tracks.second as AudioTrackInfo?
            streamSession.frameBuffer = audioTrack?.config
        }
        Logger2.verbose("c", "onRtspClientConnected()")
        // running is cleared before the video decoder is built. The decoder renders to the
        // session's surface at its current width and height, so surface must be non-null here.
        if (streamSession.mimeType.length > 0) {
            streamSession.running = false
            val listener = StreamSessionVideo(streamSession)
            Logger2.info("c", "Starting video decoder with mime type \"" + streamSession.mimeType + "\"")
            val surface = streamSession.surface!!.holder.surface
            val mimeType = streamSession.mimeType
            val width = streamSession.surface!!.width
            val height = streamSession.surface!!.height
            val buffer = streamSession.sendBuffer
            val streamDecoder = StreamDecoder(surface, mimeType, width, height, buffer, listener)
            streamSession.decoder = streamDecoder
            streamDecoder.name = "RTSP video thread [" + StreamSession.hostAndPort(streamSession.uri) + "]"
            streamSession.decoder!!.start()
        }
        // Audio decoding starts only when a codec name is set; on this connection that happens
        // only when a track reports codec 0.
        if (streamSession.codecName.length > 0) {
            Logger2.info("c", "Starting audio decoder with mime type \"" + streamSession.codecName + "\"")
            val audioDecoder = StreamAudio(
                streamSession.codecName, streamSession.width,
                streamSession.height, streamSession.frameBuffer, streamSession.receiveBuffer
            )
            streamSession.decoderConfig = audioDecoder
            audioDecoder.name = "RTSP audio thread [" + StreamSession.hostAndPort(streamSession.uri) + "]"
            streamSession.decoderConfig!!.start()
        }
    }

    fun onRtspConnecting2() {
        Logger2.verbose("c", "onRtspConnecting()")
        val activity = (this.target as StreamSession).activity
    }

    /**
     * Target is a StreamSession. The failure is handed on the UI thread to a WebCamActionRunnable
     * with code 1, and nothing happens when the session has no activity.
     */
    fun onRtspFailed2(message: String) {
        ViewUtils.logWrapped("onRtspFailed(message='", message, "')", "c")
        val activity = (this.target as StreamSession).activity
        if (activity != null) {
            activity.runOnUiThread(WebCamActionRunnable(activity, 1))
        }
    }

    /**
     * Works like onRtspFailed2 but passes code 3, for an unauthorized connection.
     */
    fun onRtspFailedUnauthorized2() {
        Logger2.verbose("c", "onRtspFailedUnauthorized()")
        val activity = (this.target as StreamSession).activity
        if (activity != null) {
            activity.runOnUiThread(WebCamActionRunnable(activity, 3))
        }
    }
}
