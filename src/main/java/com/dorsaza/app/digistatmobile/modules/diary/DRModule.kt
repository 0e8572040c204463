/*
 * Connects the diary screens to the bed selection of the host app and to a diary web API, and
 * keeps a per-patient cache of snapshot metadata and category/tag configs. Lifecycle hooks from
 * the module manager come first: setServiceHolder builds preferences, media folders and the cache
 * cleaner, and onBootstrapCompleted subscribes to the Domain, DomainStatus and Permission modules
 * and creates apiService with the stored credentials and endpoint. Request methods build
 * /api/diary URLs and send them through apiService's httpClient. The on... result methods update
 * patientSnapshots and patientConfigs and forward the result to the activity. Pushed commands
 * arrive in receive, which posts notifications to the main looper and reloads the snapshot of the
 * affected patient.
 */
package com.dorsaza.app.digistatmobile.modules.diary

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import app.lazy.CacheClearPolicy
import app.callbacks.ObjectCallback
import app.chart.data.ChartData
import util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryCategoryPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryDeleteReasonDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteHistoryDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySnapshotDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryTemplateDTO
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.network.http.HttpClient
import com.dorsaza.commonlib.network.http.ResponseCallback as ResponseHandler
import xml.ParsedMessage as Command
import xml.CommandResponse
import app.counters.CounterMap
import app.diary.DiaryUserStore
import diaryapi.MediaUploadCallback
import app.diary.NoteRequestCallback
import zaldelia.ZoomHolder as DiaryConfigurationCommand
import zaldelia.DragHolder as DiaryRefreshCommand
import zaldelia.HighlightHolder as PatientDiaryCommand
import zaldelia.SelectionHolder as PatientMediaCommand
import zaldelia.TouchHolder as PatientNoteCommand
import app.diary.ui.DiaryFragment
import app.diary.ui.DomainItemsFragment as DomainItemFragment
import app.ui.listeners.DiaryMediaHelper
import app.ui.listeners.DiaryPermissions
import app.diary.model2.DiaryMedia
import app.diary.settings.DiaryPreferences
import app.diary2.ViewUpdateTask as ButtonRefresh
import app.diary2.DiaryErrorNotifier
import app.diary2.DiaryListenerNotifier
import app.diary2.DiaryExceptionNotifier as MediaDownloadNotifier
import app.diary2.NoteRefreshTask
import core.DomainItem
import app.error.ErrorInfo
import app.error.ServerError
import app.ui.util2.FileUtils
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.mappers.DiaryNoteMapper
import app.ui.listener.ItemActionListener
import app.archive.Logger2
import moduleinfo.ModuleInfo
import app.modules.ModuleManager
import app.model7.ModuleObserver
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import app.access.PatientFilter
import app.settings2.PropertyEntry
import tasks.ActivityTask

/**
 * Implements ModuleObserver, so pushed commands reach receive, and ItemActionListener, so counter
 * updates reach onItemAction. serviceHolder must be set through setServiceHolder before any other
 * hook runs, because most methods dereference it with !!.
 */
class DRModule : DGMBaseDomainModule(), ModuleObserver, ItemActionListener {

    /**
     * Screen that receives every result callback; while it is null, results only update the caches
     * and the log.
     */
    @JvmField
    var activity: DRActivity? = null
    /**
     * Set and loaded in setServiceHolder; onDataUpdated writes option values into it and into its
     * SharedPreferences.
     */
    var preferences: DiaryPreferences? = null
    /**
     * Stays null until onBootstrapCompleted, so every request method checks it and only logs a
     * warning when it is missing.
     */
    var apiService: DiaryUserStore? = null
    /**
     * Holds the cache folders registered in setServiceHolder; clearCacheFolder asks it whether a
     * clear is due.
     */
    var cacheCleaner: CacheClearPolicy? = null
    var mediaHelper: DiaryMediaHelper? = null

    @JvmField
    val TAG: String = "DRModule"

    /**
     * Filled by loadDomainItems with bed items only; findSelectedItem searches it and
     * updateSummary counts it.
     */
    val domainItemList = ArrayList<ChartData>()
    /**
     * Credentials kept from the WebModulesUser option, so onBootstrapCompleted can build
     * apiService even when the option arrived earlier.
     */
    var username = ""
    var password = ""
    /**
     * Base URL from onWebApiConfiguration; an empty value means not configured, as isConfigured
     * and updateSummary treat it.
     */
    var serviceEndpoint = ""
    val enabled2 = true

    /**
     * Patient ID to snapshot metadata. A key can map to null after a failed request, and
     * getSnapshot then yields an empty string, so the next getPatientDiarySnapshot creates a new
     * snapshot.
     */
    val patientSnapshots = HashMap<String, DiaryMetadataDTO?>()
    /**
     * Patient ID to category/tag config; the phrase callbacks patch these objects in place instead
     * of fetching again when they can.
     */
    val patientConfigs = HashMap<String, DiaryConfigDTO?>()

    /**
     * Attachments whose upload succeeded, matched by uuid in onUploadPatientNoteMedia so a
     * repeated upload updates the existing entry.
     */
    val noteAttachments = ArrayList<DiaryMedia>()
    val pendingRequests = ArrayList<DiaryMedia>()

    /**
     * Media ID to the file path that the next download of that media writes to; a response for an
     * ID that is not here is dropped.
     */
    val mediaDownloadPaths = HashMap<String, String?>()
    /**
     * Same role as mediaDownloadPaths, for thumbnails of the media.
     */
    val thumbnailPaths = HashMap<String, String?>()

    companion object {
        const val DEFAULT_STATE = 0

        // Returns null when the response reports success, otherwise a ServerError carrying its
        // message and code. The cast throws when command is null or is not a CommandResponse.
        @JvmStatic
        fun toCommandResponse(command: Command?): ServerError? {
            val response = command as CommandResponse
            if (response.isSuccess()) {
                return null
            }
            return ServerError(response.errorMessage, response.code)
        }
    }

    /**
     * A null or empty source is accepted. Otherwise the match ignores case, so
     * "indicationsMobile/x" passes and "diary" does not.
     */
    override fun validate(source: String?): Boolean {
        if (source == null || source.isEmpty()) {
            return true;
        }

        return source.contains("INDICATIONSMOBILE", true);
    }

    /**
     * Returns an empty string both for an unknown patient and for a key whose metadata is null;
     * callers read an empty result as "no snapshot yet".
     */
    fun getSnapshot(patientID: String): String {
        if (patientSnapshots.containsKey(patientID)) {
            val snapshot = patientSnapshots[patientID]
            return snapshot?.getSnapshot() ?: ""
        }

        return ""
    }

    fun getPatientMetadata(patientID: String): DiaryMetadataDTO? {
        if (patientSnapshots.containsKey(patientID)) {
            return patientSnapshots[patientID]
        }

        return null
    }

    /**
     * True only when getSnapshot gives a non-empty value, so a key cached with null metadata
     * counts as having no snapshot.
     */
    fun hasSnapshot(patientID: String): Boolean {
        var isOld = false
        val snapshot = getSnapshot(patientID)
        if (snapshot.isNotEmpty()) {
            isOld = true
        }

        return isOld
    }

    /**
     * Rebuilds the list from scratch on each call and keeps only items that have a bed. The cast
     * throws when no "Domain" module is registered as a DomainModule.
     */
    fun loadDomainItems() {
        domainItemList.clear()

        val conf = this.serviceHolder!!.getModule("Domain") as DomainModule
        val listing = conf.buildDomainItems(true)

        listing.forEach {
            val chartData = ChartData()
            chartData.item = it

            if(chartData.hasBed()){
                domainItemList.add(chartData)
            }
        }
    }

    /**
     * Returns the bed ID for bed items and null for anything else, including a null item.
     */
    override fun getDomainItemIdentifier(domainItem: DomainItem?): String? {
        Logger2.info(TAG, String.format("getDomainItemIdentifier: domainItem=%s", domainItem))
        var id: String? = null
        if(domainItem?.hasBed() == true){
            id    = domainItem.getBedId()
        }

        return id
    }

    /**
     * A fixed bed wraps the container's own item. Other beds and central units take the
     * first entry in domainItemList whose name starts with the selected name. When several names
     * share that prefix, list order decides.
     */
    fun findSelectedItem(): ChartData?{
        // Stays null when nothing is selected or when neither search below finds a match.
        var retValue: ChartData? = null
        if (this.selectedItem != null){
            if(this.selectedItem!!.hasBed()){
                if(this.selectedItem!!.item != null && this.selectedItem!!.item!!.bed.isFixed) {
                    retValue = ChartData(this.selectedItem!!.item!!);
                }
                else{
                    val domainItemBed = this.selectedItem!!.getBedName();
                    if(domainItemBed != null){
                        val iterator = domainItemList.iterator();
                        while (iterator.hasNext()) {
                            val current: ChartData = iterator.next();
                            val bedCurrentUnit: String? = current.getBedName();
                            if (bedCurrentUnit != null && bedCurrentUnit.startsWith(domainItemBed)) {
                                retValue = current;
                                break;
                            }
                        }
                    }
                }
            }
            // Also runs when the item has a bed but the bed-name search failed, so a selection
            // that is both a bed and a central unit falls back to the central-unit search.
            if(retValue == null && this.selectedItem!!.isCentralUnitItem()){
                val domainItemCentralUnit = this.selectedItem!!.getCentralUnitName();
                if(domainItemCentralUnit != null) {
                    val iterator = domainItemList.iterator();
                    while (iterator.hasNext()) {
                        val current: ChartData = iterator.next();
                        val centralUnitCurrent: String? = current.getCentralUnitName();
                        if (centralUnitCurrent != null && centralUnitCurrent.startsWith(domainItemCentralUnit)) {
                            retValue = current;
                            break;
                        }
                    }

                }
            }
        }

        return retValue;
    }

    override fun onItemsLoaded(arr: ArrayList<*>) {
        Logger2.info(TAG, String.format(Locale.getDefault(),"onMyPatientsBedDataChanged: marrPatients size: %d, arr=%s", domainItemList.size, arr))
    }

    /**
     * onStart, onActivated, onDeactivated and onRefreshed only refresh the summary label, which
     * depends on configuration, mode and selection.
     */
    override fun onStart() {
        this.updateSummary()
    }

    override fun onActivated() {
        this.updateSummary()
    }

    override fun onDeactivated() {
        this.updateSummary()
    }

    override fun onRefreshed() {
        this.updateSummary()
    }

    override fun setServiceHolder(objModuleManager: ModuleManager) {
        this.serviceHolder = objModuleManager

        // The holder must be a DGMService with a non-null application context; the cast and !!
        // throw otherwise.
        val applicationContext: Context = (objModuleManager.holder as DGMService).applicationContext!!
        preferences = DiaryPreferences(applicationContext)
        // Loads the stored values before anything reads them, including the last-clear timestamp
        // used by clearCacheFolder.
        preferences!!.load()

        mediaHelper = DiaryMediaHelper(applicationContext)
        // The photo, audio, document, other and fallback folders are created here, before any
        // download or upload can write into them.
        FileUtils.createFolder(applicationContext, mediaHelper!!.photoFolder)
        FileUtils.createFolder(applicationContext, mediaHelper!!.audioFolder)
        FileUtils.createFolder(applicationContext, mediaHelper!!.docFolder)
        FileUtils.createFolder(applicationContext, mediaHelper!!.otherFolder)
        FileUtils.createFolder(applicationContext, mediaHelper!!.fallbackFolder)

        // Each folder comes from a string resource and is passed to FileUtils.getCacheFolder; the
        // cleaner only deletes within folders added here.
        cacheCleaner = CacheClearPolicy()
        cacheCleaner!!.addDirectory(FileUtils.getCacheFolder(applicationContext, applicationContext.getString(R.string.module_settings_summary_cache_clear_1)))
        cacheCleaner?.addDirectory(FileUtils.getCacheFolder(applicationContext, applicationContext.getString(R.string.module_settings_summary_cache_52)))
        cacheCleaner?.addDirectory(FileUtils.getCacheFolder(applicationContext, applicationContext.getString(R.string.module_settings_summary_cache_156)))
        cacheCleaner?.addDirectory(FileUtils.getCacheFolder(applicationContext, applicationContext.getString(R.string.module_settings_clear)))
        cacheCleaner?.addDirectory(FileUtils.getCacheFolder(applicationContext, applicationContext.getString(R.string.cache_clear_policy_settings_infinite)))

        this.title = applicationContext.getString(R.string.drawer_item_diary)

        String.format("%s %s %s", applicationContext.getString(R.string.diary_main_index), title, "11.1.0.0")

        this.label = applicationContext.getString(R.string.diary_main_selected_beds)
    }

    /**
     * Unsubscribes from both domain modules, clears the selection and refreshes the label, then
     * empties both caches. A missing Domain module is only logged, but the DomainStatus cast
     * throws if that module is missing.
     */
    override fun reset() {
        super.reset()
        Logger2.info(TAG, "resetModule")

        val conf = this.serviceHolder!!.getModule("Domain") as DomainModule?
        if(conf !== null){
            conf.unsubscribe(this)
        }else{
            Logger2.warn(TAG, "unsubscribeFromDomain: WARN: domain module already null!")
        }

        val confDS = this.serviceHolder!!.getModule("DomainStatus")  as DomainStatusModule
        confDS.unsubscribe(this)

        // Cleared before updateSummary, so the label computed next reflects no selection.
        this.selectedItem = null;

        this.updateSummary();

        this.patientSnapshots.clear();
        this.patientConfigs.clear();
    }

    /**
     * Only stores and forwards the endpoint. When apiService does not exist yet, the ?. call does
     * nothing and onBootstrapCompleted applies the stored value later.
     */
    override fun onWebApiConfiguration(info: ModuleInfo) {

        Logger2.info(TAG, String.format("onWebApiConfiguration: isAuthorized=%s, info=%s", this.isCommandPending() as Any, info))
        super.onWebApiConfiguration(info)

        serviceEndpoint = info.baseUrl
        if(serviceEndpoint.isNotEmpty()){
            Logger2.debug(this.TAG, "onWebApiConfiguration::service endpoint: " + serviceEndpoint)
            this.apiService?.setServiceEndpoint(serviceEndpoint)
        }else{
            Logger2.debug(this.TAG, "onWebApiConfiguration::service endpoint is empty")
        }
    }

    /**
     * Does the setup only when isCommandPending() is true; updateSummary and clearCacheFolder run
     * in either case. Subscription failures are logged and do not stop the rest of the setup.
     */
    override fun onBootstrapCompleted(error: ErrorInfo?) {
        super.onBootstrapCompleted(error)
        Logger2.info(TAG, String.format("onBootstrapCompleted: isAuthorized=%s", this.isCommandPending() as Any))
        if(this.isCommandPending()){
            this.loadDomainItems()

            val conf = this.serviceHolder!!.getModule("Domain")  as DomainModule
            val bSubscribeToDomain = conf.subscribe(this);
            if(!bSubscribeToDomain){
                Logger2.warn(TAG, "subscribeToDomain: subscribe failed!")
            }

            val confDS = this.serviceHolder!!.getModule("DomainStatus") as DomainStatusModule
            val bSubscribeToDomainStatus = confDS.subscribe(this);
            if(!bSubscribeToDomainStatus){
                Logger2.warn(TAG, "subscribeToDomainStatus: subscribe failed!")
            }

            val confPer = this.serviceHolder!!.getModule("Permission")  as PermissionModule?
            if(confPer != null) {
                val bSubscribeToPermission = confPer.subscribe(this);
                if (!bSubscribeToPermission) {
                    Logger2.warn(TAG, "subscribeToPermission: subscribe failed!")
                }
            }else{
                Logger2.warn(TAG, "subscribeToPermission: WARN: permissionModule module already null!")
            }

            // The credentials are taken from the fields as they are at this moment.
            // onDataUpdated stores them in the fields even while apiService is null, so a
            // login option that arrives first is not lost.
            this.apiService = DiaryUserStore(username, password)
            this.apiService?.listener = this
            this.apiService?.setUserId(this.getCurrentUserID())
            // A missing or empty device ID becomes an empty string, so the ums-client-id header is
            // always added, possibly with an empty value.
            var clientID = ToastUtils.getDeviceId((this.serviceHolder!!.holder as DGMService).applicationContext)
            if (clientID == null || clientID.isEmpty()) {
                Logger2.warn(TAG, "getCurrentClientID: WARN: invalid value")
                clientID = ""
            }

            this.apiService!!.clientID = clientID
            Logger2.info(this.apiService!!.TAG, String.format("setClientID: %s", clientID))
            // Added to the shared headers, so every request below that sends service.headers
            // carries it, including the multipart upload.
            this.apiService!!.addHeader("ums-client-id", this.apiService!!.clientID)

            if(serviceEndpoint.isNotEmpty()){
                Logger2.debug(this.TAG, "onWebApiConfiguration::service endpoint: " + serviceEndpoint)
                this.apiService!!.setServiceEndpoint(serviceEndpoint)
                // a value of 0 disables the HTTP timeouts
                this.apiService!!.connectTimeout = 0
                this.apiService!!.readTimeout = 0
                this.apiService!!.writeTimeout = 0
                if (this.apiService!!.httpClient != null) {
                    // This replaces the shared HttpClient.httpClient. Every later call built
                    // from it, including media uploads, gets the zero (unlimited) timeouts, not
                    // only calls from this module.
                    val builder = HttpClient.httpClient.newBuilder()
                    builder.connectTimeout(0, TimeUnit.SECONDS)
                    builder.writeTimeout(0, TimeUnit.SECONDS)
                    builder.readTimeout(0, TimeUnit.SECONDS)
                    HttpClient.httpClient = builder.build()
                }
            }else{
                Logger2.debug(this.TAG, "onWebApiConfiguration::service endpoint is empty")
            }
        }
        this.updateSummary()
        this.clearCacheFolder();
    }

    /**
     * Warns and returns when the cleaner or the preferences are missing, so it is a no-op when
     * called before setServiceHolder.
     */
    fun clearCacheFolder() {
        val cleaner = this.cacheCleaner
        if (cleaner != null) {
            val prefs = this.preferences
            if (prefs != null) {
                // Nothing is done while a clear is already running. The timestamp is written only
                // when shouldClear reports that it cleared.
                if (!cleaner.busy && cleaner.shouldClear(prefs.lastCacheClear, prefs.cacheClearMode, prefs.cacheMaxAge)) {
                    // Stored in whole seconds: 5250 milliseconds become 5. shouldClear receives
                    // the value in this unit on the next call.
                    prefs.lastCacheClear = System.currentTimeMillis() / 1000
                    val editor = prefs.sharedPreferences.edit()
                    editor.putLong("last_cache_clear", prefs.lastCacheClear)
                    editor.apply()
                }
                return
            }
            Logger2.warn(TAG, "clearCacheFolder: WARN: drPreferences is null ")
            return
        }
        Logger2.warn(TAG, "clearCacheFolder: WARN: drCacheCleaner is null ")
    }

    /**
     * A non-null error shows the not-authorised message and skips the whole bootstrap setup, so no
     * subscriptions are made and apiService is not created.
     */
    override fun onBootstrapFinished(error: ErrorInfo?) {
        if (error == null) {
            this.onBootstrapCompleted(null);
        } else {
            val dgmService = this.serviceHolder!!.holder as DGMService
            dgmService.showMessage(dgmService.getString(R.string.diary_login_user_not_authorize))
        }
    }

    override fun onModuleResumed() {
        updateSummary()
        super.onModuleResumed()
    }

    /**
     * Reloads the bed list before the label is counted, and calls super.onNext only when
     * isCommandPending() is true.
     */
    override fun onNext() {
        if (this.isCommandPending()) {
            this.loadDomainItems()
            this.updateSummary()
            super.onNext();
        }
    }

    override fun getMenuItems(): ArrayList<Any> {
        return arrayListOf("VIEW")
    }

    /**
     * Refreshes the user ID on apiService after a successful login; before bootstrap the ?. call
     * does nothing.
     */
    override fun onLoginCompleted(error: ErrorInfo?) {
        super.onLoginCompleted(error)
        if (error == null && this.isCommandPending()) {
            this.updateSummary()
            this.apiService?.setUserId(this.getCurrentUserID());
        }
    }

    /**
     * Sets the label to the not-configured text and asks the service to refresh module badges;
     * caches and apiService are left as they are.
     */
    override fun onLogout(error: ErrorInfo?) {
        super.onLogout(error)
        Logger2.info(TAG, String.format("onLogout: error=%s", error));
        this.label = (this.serviceHolder!!.holder as DGMService).getString(R.string.diary_website_not_configured)
        (this.serviceHolder!!.holder as DGMService).notifyModuleBadgesUpdated();
    }

    /**
     * Unknown option names are ignored. Any exception, such as a non-numeric value passed to
     * Integer.parseInt, is caught and logged, and the preference keeps its old value.
     */
    override fun onDataUpdated(objSysOpt: PropertyEntry) {
        val optionName = objSysOpt.name
        val activity = this.activity
        Logger2.info(
            this.TAG, String.format(
                "onSystemOptionUpdate: listener=%s, objSysOpt=%s",
                if(activity != null) "DRActivity" else null,
                objSysOpt
            )
        )
        try {
            // Locals with the same names as the fields; the fields are updated explicitly from
            // them below.
            var username = ""
            var password = ""
            when (optionName) {
                "WebModulesUser" -> {
                    val objson = DiaryNoteMapper.toJsonObject(objSysOpt.value)
                    username =
                        if(objson.has("Username")) app.util.ToastUtils.decode(objson.getString("Username")) else {
                            Logger2.warn(this.TAG, String.format("onSystemOptionUpdate::WARN: %s: Username is empty", optionName))
                            ""
                        }
                    this.username = username
                    password =
                        if(objson.has("Password")) app.util.ToastUtils.decode(objson.getString("Password")) else {
                            Logger2.warn(this.TAG, String.format("onSystemOptionUpdate::WARN: %s: Password is empty", optionName))
                            ""
                        }
                    this.password = password
                    this.apiService?.setUserCredential(this.username, this.password)
                    if(this.apiService == null){
                        Logger2.warn(TAG, "onSystemOptionUpdate: WARN! ApiService is null")
                    }
                }
                "ShowSignatureField" -> {
                    // Only "1" turns the flag on: "0" and "2" both give false. The value is saved
                    // under the option's own name.
                    preferences?.showSignatureField = Integer.parseInt(objSysOpt.value) == 1
                    val prefs = preferences
                    if (prefs != null) {
                        val editor = prefs.sharedPreferences.edit()
                        editor.putBoolean("ShowSignatureField", prefs.showSignatureField)
                        editor.apply()
                    }
                    // The refresh is posted to the main looper because this callback can run on
                    // another thread; the flag branches post different codes.
                    Handler(Looper.getMainLooper()).post(ButtonRefresh(this, 0))

                }

                "FreeSubject" -> {
                    preferences?.freeSubject = Integer.parseInt(objSysOpt.value) == 1
                    val prefs = preferences
                    if (prefs != null) {
                        val editor = prefs.sharedPreferences.edit()
                        editor.putBoolean("FreeSubject", prefs.freeSubject)
                        editor.apply()
                    }
                    Handler(Looper.getMainLooper()).post(ButtonRefresh(this, 1))
                }

                "DIARY_PICTURE_QUALITY" -> {
                    // Stored as the parsed integer without any range check and, unlike the two
                    // flags, with no UI refresh posted.
                    preferences?.pictureQuality = Integer.parseInt(objSysOpt.value)
                    val prefs = preferences
                    if (prefs != null) {
                        val editor = prefs.sharedPreferences.edit()
                        editor.putInt("DIARY_PICTURE_QUALITY", prefs.pictureQuality)
                        editor.apply()
                    }
                }
            }
        } catch (e: Exception) {
            Logger2.error(TAG, String.format("onSystemOptionUpdate::ERR: error message %s", e.message))
        }
    }

    /**
     * Only a bed item becomes the selection; any other item clears it, and the label then shows
     * the missing-bed text in single-bed mode.
     */
    override fun updateItem(objItem: DomainItem) {
        Logger2.info(this.TAG, "onDomainItemSelected: domainItem=".plus(objItem))
        if(objItem.hasBed()){
            val chartData = ChartData()
            chartData.item = objItem
            this.selectedItem = chartData
        }else{
            this.selectedItem = null
        }

        this.updateSummary();
    }

    override fun showItem(objDomainItem: DomainItem?) {
        Logger2.info(TAG, "onDomainItemDeselected: domainItem=" + objDomainItem)
        super.showItem(objDomainItem)
        this.updateSummary();
    }

    /**
     * On the first update the checker is created; on later updates the existing one re-reads
     * permissions for the activity. Nothing happens while no activity is attached.
     */
    override fun onPermissionsUpdate() {
        Logger2.info(TAG, String.format("onPermissionsUpdate: permission update. Listener: %s", if(activity != null) "DRActivity" else null));
        val activity = this.activity
        if(activity != null){
            Logger2.info(activity.logTag4, String.format("onPermissionUpdate: error=%s", null as? Any));
            if(activity.permissionChecker != null){
                activity.permissionChecker!!.refreshPermissions(activity)
            }else{
                activity.permissionChecker = DiaryPermissions(activity)
            }

            Handler(Looper.getMainLooper()).post(ActivityTask(21, activity))
        }
    }

    /**
     * Returns true for all five diary command types, even when the response reports failure, and
     * false for any other command so the caller knows it was not handled here. A failed command is
     * only logged: no notification and no reload.
     */
    override fun receive(command: Command): Boolean {
        Logger2.info(this.TAG, String.format("onCommandReceived: %s", command))
        if (command is PatientDiaryCommand) {
            if (!command.isSuccess()) {
                Logger2.warn(this.TAG, "onCommandReceived: WARN: failure in response")
                return true
            }
            // Each command type posts its own code: 0 for PatientDiaryCommand, 1 for
            // PatientNoteCommand, 2 for DiaryRefreshCommand, 3 for PatientMediaCommand and 4 for
            // DiaryConfigurationCommand.
            Handler(Looper.getMainLooper()).post(DiaryListenerNotifier(this, command,0))

            val payload = command.config
            if (payload != null) {
                // For example, a payload with patientId "P1" reloads P1's snapshot, or creates one
                // when none is cached. DiaryRefreshCommand and DiaryConfigurationCommand do not
                // reload anything.
                getPatientDiarySnapshot(payload.patientId)
                return true
            }
        } else if(command is PatientNoteCommand){
            if (!command.isSuccess()) {
                Logger2.warn(this.TAG, "onCommandReceived: WARN: failure in response")
                return true
            }
            Handler(Looper.getMainLooper()).post(DiaryListenerNotifier(this, command,1))

            val payload = command.config
            if (payload != null) {
                getPatientDiarySnapshot(payload.patientId)
                return true
            }
        }else if(command is DiaryRefreshCommand){
            if (!command.isSuccess()) {
                Logger2.warn(this.TAG, "onCommandReceived: WARN: failure in response")
                return true
            }
            Handler(Looper.getMainLooper()).post(DiaryListenerNotifier(this, command,2))
            return true
        }else if(command is PatientMediaCommand){
            if (!command.isSuccess()) {
                Logger2.warn(this.TAG, "onCommandReceived: WARN: failure in response")
                return true
            }
            Handler(Looper.getMainLooper()).post(DiaryListenerNotifier(this, command,3))
            val payload = command.config
            if(payload != null){
                getPatientDiarySnapshot(payload.patientId)
            }
        }
        else if(command is DiaryConfigurationCommand){
            if (!command.isSuccess()) {
                Logger2.warn(this.TAG, "onNotifyDiaryConfigurationChange: WARN: failure in response")
                return true
            }
            Handler(Looper.getMainLooper()).post(DiaryListenerNotifier(this, command,4))
            return true
        }
        else {
            return false
        }
        return true;
    }

    /**
     * Counter updates reach only bed counters and only DomainItemFragment instances that are
     * visible at that moment; hidden fragments miss the update.
     */
    override fun onItemAction(counter: CounterMap, count: Int) {
        if (counter.hasBed()) {
            val activity = this.activity
            if (activity != null) {
                val objItem = counter.item
                for (fragment in activity.getFragments2()) {
                    if (fragment is DomainItemFragment) {
                        if (fragment.isVisible) {
                            fragment.onDomainItemUpdated(count, objItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pubbliche API
     */

    fun createPatientDiarySnapshot(patientID: String) {
        // Sends POST /api/diary/{patientID}/view. Without a listener nothing is sent and no
        // callback runs. Without an httpClient the listener gets a 500 error right away.
        Logger2.info(this.TAG, String.format("createPatientDiarySnapshot: patient id: %s", patientID))
        val service = this.apiService
        if (service != null) {
            if (service.listener == null) {
                Logger2.info(service.TAG, "createPatientDiarySnapshot: IDRApiListener is null")
                return
            }
            val httpClient = service.httpClient
            if (httpClient != null) {
                val url = String.format("/api/diary/%s/view", patientID)
                Logger2.info(service.TAG, String.format("createPatientDiarySnapshot: requesting url %s --- listener: %s, headers: %s", url, service.listener, service.headers))
                val listener = NoteRequestCallback(service, patientID, 5)
                val callback = ObjectCallback(DiaryMetadataDTO::class.java, 0)
                callback.handler = listener
                httpClient.postWithParamsCallback(url, null, service.headers, callback)
                return
            }
            Logger2.warn(service.TAG, "createPatientDiarySnapshot: httpClient is null")
            service.listener?.onCreatePatientDiarySnapshot(patientID, null, CodedError("Http not configured", 500, null))
            return
        }
        Logger2.warn(this.TAG, "createPatientDiarySnapshot:: WARN: apiService is null")
    }

    /**
     * A null or empty ID does nothing. With no cached snapshot it creates one; otherwise it GETs
     * that snapshot, for example "/api/diary/P1/view/S9" for patient "P1" with snapshot "S9".
     */
    fun getPatientDiarySnapshot(patientID: String?) {
        if (patientID != null && patientID.isNotEmpty()) {
            val observer = getSnapshot(patientID)
            if (observer.isEmpty()) {
                createPatientDiarySnapshot(patientID)
            } else {
                val service = this.apiService
                if (service != null) {
                    if (service.listener == null) {
                        Logger2.info(service.TAG, "getPatientDiarySnapshot: IDRApiListener is null")
                        return
                    }
                    val httpClient = service.httpClient
                    if (httpClient != null) {
                        val url = String.format("/api/diary/%s/view/%s", patientID, observer)
                        Logger2.info(service.TAG, String.format("getPatientDiarySnapshot: requesting url %s", url))
                        val listener = NoteRequestCallback(service, patientID, observer, 10)
                        val callback = ObjectCallback(DiaryMetadataDTO::class.java, 0)
                        callback.handler = listener
                        httpClient.getWithParams(url, service.headers, callback)
                        return
                    }
                    Logger2.info(service.TAG, "getPatientDiarySnapshot: httpClient is null")
                    service.listener?.onGetPatientDiarySnapshot(patientID, observer, null, CodedError("Http not configured", 500, null))
                } else {
                    Logger2.warn(this.TAG, "getPatientDiarySnapshot:: WARN: apiService is null")
                }
            }
        }
    }

    /**
     * Returns an empty string when the User module is missing or is not a UserModule, when nobody
     * is logged in, or when the session has no user ID.
     */
    fun getCurrentUserID(): String{
        var uid: String? = ""

        val conf = this.serviceHolder!!.getModule("User")
        if (conf is UserModule) {
            if(conf.isLoggedIn()){
                val user = conf.session
                uid = user?.userId
            }
        }

        if (uid == null || uid.isEmpty()) {
            Logger2.warn(this.TAG, "getCurrentUserID: WARN: missing userID")
            return ""
        } else {
            return uid
        }
    }

    /**
     * Code 410 drops the cached entry when it is non-empty and requests a new snapshot; the
     * activity still receives the original error.
     */
    fun onGetPatientNotes(patientID: String, snapshot: String?, note: DiarySnapshotDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onGetPatientNotes: diarySnapshot=%s", note))
        } else {
            Logger2.warn(this.TAG, String.format("onGetPatientNotes: error=(%d) %s", error.code, error))
            if (error.code == 410) {
                if (this.hasSnapshot(patientID)) {
                    this.patientSnapshots.remove(patientID)
                }
                createPatientDiarySnapshot(patientID)
            }
        }
        this.activity?.onSnapshotLoaded(patientID, snapshot, note, error)
    }

    fun onCreatePatientDiarySnapshot(patientID: String, diaryMetadata: DiaryMetadataDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onCreatePatientDiarySnapshot: diaryMetadata=%s", diaryMetadata))
        } else {
            Logger2.warn(this.TAG, String.format("onCreatePatientDiarySnapshot: error=(%d) %s", error.code, error))
        }
        // Written on every path, so a failed create stores null under the key; getSnapshot then
        // returns empty and the next load tries to create again.
        this.patientSnapshots[patientID] = diaryMetadata
        this.activity?.onMetadataSaved(patientID, diaryMetadata, error)
    }

    /**
     * Same 410 handling as onGetPatientNotes. The store that follows runs on every path, so after
     * a 410 the key holds whatever diaryMetadata carries.
     */
    fun onGetPatientDiarySnapshot(patientID: String, snapshot: String?, diaryMetadata: DiaryMetadataDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onGetPatientDiarySnapshot: diaryMetadata=%s", diaryMetadata))
        } else {
            Logger2.warn(this.TAG, String.format("onGetPatientDiarySnapshot: error=(%d) %s", error.code, error))
            if (error.code == 410) {
                if (this.hasSnapshot(patientID)) {
                    this.patientSnapshots.remove(patientID)
                }
                createPatientDiarySnapshot(patientID)
            }
        }
        this.patientSnapshots[patientID] = diaryMetadata
        this.activity?.onMetadataLoaded(patientID, snapshot, diaryMetadata, error)
    }

    fun onGetPatientCategoriesAndTagsConfig(patientID: String, diaryConfig: DiaryConfigDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onGetPatientCategoriesAndTagsConfig: diaryConfig=%s", diaryConfig))
        } else {
            Logger2.warn(this.TAG, String.format("onGetPatientCategoriesAndTagsConfig: error=(%d) %s", error.code, error))
        }
        // Cached even when null, so getPatientConfig cannot tell a failed load from a config that
        // was never requested.
        this.patientConfigs[patientID] = diaryConfig
        this.activity?.onConfigLoaded(patientID, diaryConfig, error)
    }

    fun getPatientConfig(patientID: String): DiaryConfigDTO? {
        if (this.patientConfigs.containsKey(patientID)) {
            return this.patientConfigs[patientID]
        }
        return null
    }

    /**
     * Sends GET /api/diary/{patientID}/config. The result is cached in patientConfigs, and the
     * phrase and template callbacks call this to refresh that cache.
     */
    fun getPatientCategoryAndTagConfig(patientID: String) {
        val service = this.apiService
        if (service != null) {
            if (service.listener == null) {
                Logger2.info(service.TAG, "getPatientCategoryAndTagConfig: IDRApiListener is null")
                return
            }
            val httpClient = service.httpClient
            if (httpClient != null) {
                val url = String.format("/api/diary/%s/config", patientID)
                Logger2.info(service.TAG, String.format("getPatientCategoryAndTagConfig: requesting url %s", url))
                val listener = NoteRequestCallback(service, patientID, 8)
                val callback = ObjectCallback(DiaryConfigDTO::class.java, 0)
                callback.handler = listener
                httpClient.getWithParams(url, service.headers, callback)
                return
            }
            Logger2.info(service.TAG, "getPatientCategoryAndTagConfig: httpClient is null")
            service.listener?.onGetPatientCategoriesAndTagsConfig(patientID, null, CodedError("Http not configured", 500, null))
            return
        }
        Logger2.warn(this.TAG, "getPatientCategoryAndTagConfig:: WARN: apiService is null")
    }

    fun onGetPatientNoteHistory(patientID: String?, noteID: String?, noteHistory: DiaryNoteHistoryDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onGetPatientNoteHistory: noteHistory=%s", noteHistory))
        } else {
            Logger2.warn(this.TAG, String.format("onGetPatientNoteHistory: error=(%d) %s", error.code, error))
        }
        this.activity?.onNoteHistoryLoaded(patientID, noteID, noteHistory, error)
    }

    /**
     * On success reasonList must not be null, because the !! throws. Its Reasons list is passed on
     * as an ArrayList, and on error the activity gets null.
     */
    fun onGetDeleteReasons(reasonList: DiaryDeleteReasonDTO?, error: CodedError?) {
        if (error == null)
        {
            Logger2.info(this.TAG, String.format("getDeleteReasons: reasons=%s, listener=%s", reasonList, this.activity))
            if (this.activity != null) {
                this.activity?.onGetDeleteReasons(reasonList!!.Reasons as ArrayList<Any?>?, error)
            }
        }
        else {
            Logger2.warn(this.TAG, String.format("getDeleteReasons: error=(%d) %s", error.code, error))
            this.activity?.onGetDeleteReasons(null, error)
        }
    }

    fun onAddPatientNote(patientID: String?, note: DiaryNoteDTO?, error: CodedError?) {
        if (error == null)
        {
            Logger2.info(this.TAG, String.format("onAddPatientNote: note=%s", note))
        }
        else
        {
            Logger2.warn(this.TAG, String.format("onAddPatientNote: error=(%d) %s", error.code, error))
        }

        // The refresh task is posted before the activity is told, whether or not the request
        // failed. Add, edit, delete and relevance each post their own code: 2, 3, 1 and 0.
        Handler(Looper.getMainLooper()).post(NoteRefreshTask(this, patientID, 2))

        Logger2.info(this.TAG, "onAddPatientNote:: onAddPatientNote")
        this.activity?.onNoteAdded(patientID, note, error)
    }

    fun onEditPatientNote(patientID: String?, note: DiaryNoteDTO?, error: CodedError?) {
        if (error == null)
        {
            Logger2.info(this.TAG, String.format("onEditPatientNote: note=%s", note))
        }
        else
        {
            Logger2.warn(this.TAG, String.format("onEditPatientNote: error=(%d) %s", error.code, error))
        }

        Handler(Looper.getMainLooper()).post(NoteRefreshTask(this, patientID, 3))

        this.activity?.onNoteEdited(patientID, note, error)
    }

    fun onDeletePatientNote(patientID: String?, note: DiaryNoteDTO?, error: CodedError?) {
        if (error == null)
        {
            Logger2.info(this.TAG, String.format("onDeletePatientNote: note=%s", note))
        }
        else
        {
            Logger2.warn(this.TAG, String.format("onDeletePatientNote: error=(%d) %s", error.code, error))
        }

        Handler(Looper.getMainLooper()).post(NoteRefreshTask(this, patientID, 1))

        this.activity?.onNoteDeleted(patientID, note, error)
    }

    fun onSetPatientNoteRelevant(patientID: String?, note: DiaryNoteDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onSetPatientNoteRelevant: note=%s", note))
        } else {
            Logger2.warn(this.TAG, String.format("onSetPatientNoteRelevant: error=(%d) %s", error.code, error))
        }

        Handler(Looper.getMainLooper()).post(NoteRefreshTask(this, patientID, 0))

        this.activity?.onNoteRelevanceChanged(patientID, note, error)
    }

    /**
     * Only a successful template creation triggers a config refetch; the activity is told in both
     * cases.
     */
    fun onCreateTemplateForSubject(patientID: String, category: DiaryTemplateDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onCreateTemplateForSubject: template=%s", category))
            this.getPatientCategoryAndTagConfig(patientID)
        } else {
            Logger2.warn(this.TAG, String.format("onCreateTemplateForSubject: error=(%d) %s", error.code, error))
        }

        this.activity?.onTemplateLoaded(patientID, category, error)
    }

    fun onAddPhraseForCategory(patientID: String, phrase: DiaryCategoryPhraseDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onAddPhraseForCategory: phrase=%s", phrase))
        } else {
            Logger2.warn(this.TAG, String.format("onAddPhraseForCategory: error=(%d) %s", error.code, error))
        }

        if (phrase != null && this.patientConfigs.containsKey(patientID)) {
            // The cached config is patched only when a phrase came back. Without one, the whole
            // config is fetched again by the else branch below.
            phrase!!
            if (this.getPatientConfig(patientID) != null) {
                try {
                    // first throws when no category has the phrase's CategoryID, and the catch
                    // then falls back to a full refetch. category is null only when Categories
                    // itself is null.
                    val category = this.getPatientConfig(patientID)?.Categories?.first {
                            it.ID == phrase.CategoryID
                        }

                    if (category != null) {
                        if (category.Phrases == null) {
                            category.Phrases = mutableListOf()
                        }

                        // Changes the cached config object itself, so anyone holding a reference
                        // from getPatientConfig sees the new phrase.
                        category.Phrases!!.add(phrase)
                    } else {
                        this.getPatientCategoryAndTagConfig(patientID);
                    }
                } catch (e: Exception) {
                    this.getPatientCategoryAndTagConfig(patientID);
                }
            } else {
                this.getPatientCategoryAndTagConfig(patientID);
            }
        } else {
            this.getPatientCategoryAndTagConfig(patientID);
        }

        this.activity?.onCategoryPhrasesLoaded(patientID, phrase, error);
    }

    fun onDeletePhraseCategory(patientID: String, phraseID: String?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onDeletePhraseCategory: phraseID=%s", phraseID))
        } else {
            Logger2.warn(this.TAG, String.format("onDeletePhraseCategory: error=(%d) %s", error.code, error))
        }

        // A deletion always triggers a full config refetch, even on error, instead of removing the
        // phrase from the cache.
        this.getPatientCategoryAndTagConfig(patientID);
        this.activity?.onNoteDiscarded(patientID, phraseID, error)
    }

    fun onAddPhraseForSubject(patientID: String, phrase: DiarySubjectPhraseDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onAddPhraseForSubject: phrase=%s", phrase))
        } else {
            Logger2.warn(this.TAG, String.format("onAddPhraseForSubject: error=(%d) %s", error.code, error))
        }

        var isFound = false
        if (phrase != null && this.patientConfigs.containsKey(patientID)) {
            phrase!!
            if (this.getPatientConfig(patientID) != null) {
                try {
                    // the result only counts when the whole configuration was walked without errors
                    var found = false
                    // The phrase is added to every subject with a matching ID in every category,
                    // so a subject listed under two categories gets it twice.
                    this.getPatientConfig(patientID)?.Categories?.forEach { category ->
                        category.Subjects?.filter { it.ID != null && it.ID == phrase.SubjectID }?.forEach {
                            if (it.Phrases == null) {
                                it.Phrases = mutableListOf()
                            }
                            it.Phrases?.add(phrase)
                            found = true
                        }
                    }
                    isFound = found

                } catch (e: Exception) {

                }

                if (!isFound) {
                    this.getPatientCategoryAndTagConfig(patientID);
                }
            } else {
                this.getPatientCategoryAndTagConfig(patientID);
            }
        } else {
            this.getPatientCategoryAndTagConfig(patientID);
        }

        this.activity?.onSubjectPhrasesLoaded(patientID, phrase, error)
    }

    fun onDeletePhraseSubject(patientID: String, phraseID: String?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onDeletePhraseSubject: phraseID=%s", phraseID))
        } else {
            Logger2.warn(this.TAG, String.format("onDeletePhraseSubject: error=(%d) %s", error.code, error))
        }

        getPatientCategoryAndTagConfig(patientID)

        this.activity?.onNoteCancelled(patientID, phraseID, error)
    }

    /**
     * A response is written only when a target path was registered for mediaID. On success the
     * entry is removed and code 3 is posted. A failed write or an exception posts an error
     * notification and keeps the entry.
     */
    fun onDownloadPatientNoteMedia(patientID: String?, mediaID: String, response: InputStream?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onDownloadPatientNoteMedia: mediaID=%s", mediaID))
            if (this.mediaDownloadPaths.containsKey(mediaID)) {
                val path = this.mediaDownloadPaths[mediaID] as String?
                try {
                    if (FileUtils.writeStreamToFile(response, path)) {
                        this.mediaDownloadPaths.remove(mediaID)
                        Handler(Looper.getMainLooper()).post(MediaDownloadNotifier(this, patientID, mediaID, error, 3))
                    } else {
                        Logger2.warn(this.TAG, String.format("onDownloadPatientNoteMedia: error on writeFileToFolder"))
                        Handler(Looper.getMainLooper()).post(DiaryErrorNotifier(this, patientID, mediaID, Exception("error on writeFileToFolder"), 0))
                    }
                } catch (e: Exception) {
                    Logger2.warn(this.TAG, String.format("onDownloadPatientNoteMedia: error=%s", e.message))

                    Handler(Looper.getMainLooper()).post(DiaryErrorNotifier(this, patientID, mediaID, e, 0))
                }
            }
        } else {
            Logger2.warn(this.TAG, String.format("onDownloadPatientNoteMedia: error=(%d) %s", error.code, error))
            // A transport error posts code 0 through the same notifier that posts code 3 on
            // success.
            Handler(Looper.getMainLooper()).post(MediaDownloadNotifier(this, patientID, mediaID, error, 0))
        }
    }

    /**
     * Same flow as the full-media download, with thumbnailPaths and codes 1 (written) and 2
     * (request error). A false write result here is only logged, and the path entry stays.
     */
    fun onDownloadPatientNoteMediaThumb(patientID: String?, mediaID: String, response: InputStream?, error: CodedError?) {
        if (error == null) {
            Logger2.info(this.TAG, String.format("onDownloadPatientNoteMediaThumb: mediaID=%s", mediaID))
            if (this.thumbnailPaths.containsKey(mediaID)) {
                val path = this.thumbnailPaths[mediaID] as String?
                try {
                    if (FileUtils.writeStreamToFile(response, path)) {
                        this.thumbnailPaths.remove(mediaID)
                        Handler(Looper.getMainLooper()).post(MediaDownloadNotifier(this, patientID, mediaID, error, 1))
                    } else {
                        Logger2.warn(this.TAG, String.format("onDownloadPatientNoteMediaThumb: error on writeFileToFolder"))
                    }
                } catch (e: Exception) {
                    Logger2.warn(this.TAG, String.format("onDownloadPatientNoteMediaThumb: error=%s", e.message))

                    Handler(Looper.getMainLooper()).post(DiaryErrorNotifier(this, patientID, mediaID, e, 1))
                }
            }
        } else {
            Logger2.warn(this.TAG, String.format("onDownloadPatientNoteMediaThumb: error=(%d) %s", error.code, error))
            Handler(Looper.getMainLooper()).post(MediaDownloadNotifier(this, patientID, mediaID, error, 2))
        }
    }

    /**
     * On success response must not be null, because assignMedia receives it with !!. The
     * pending-upload entry and the visible DiaryFragments are updated whether or not the upload
     * succeeded.
     */
    fun onUploadPatientNoteMedia(patientID: String?, file: File?, noteAttachment: DiaryMedia?, response: DiaryMediaDTO?, error: CodedError?) {
        if (error == null) {
            Logger2.debug(this.TAG, "onUploadPatientNoteMedia: OK!")
            if (noteAttachment != null) {
                var exist = false
                // Every stored attachment with the same uuid gets the media and is copied to the
                // cache; a new attachment is added only when none matched.
                noteAttachments.forEach { value ->
                    if (value.uuid == noteAttachment.uuid) {
                        value.assignMedia(response!!)
                        mediaHelper?.copyAttachmentToCache(value)
                        exist = true
                    }
                }

                if (!exist) {
                    noteAttachment.assignMedia(response!!)
                    noteAttachments.add(noteAttachment)
                    mediaHelper?.copyAttachmentToCache(noteAttachment)
                }
            } else {
                Logger2.warn(this.TAG, "onUploadPatientNoteMedia: WARN: noteAttachment is null")
            }
        } else {
            Logger2.warn(this.TAG, String.format("onUploadPatientNoteMedia: WARN: operation failed. Error: %s", error))
        }

        if (this.activity != null) {
            Logger2.info(this.activity!!.logTag4, String.format("onUploadPatientNoteMedia: attachmentPatientToUpload=%s", this.activity!!.pendingMediaUploads))
            // Locks on the activity's map itself, so other code that locks the same map sees the
            // entry removed. The outer key is the patient ID and the inner key is the attachment
            // uuid.
            synchronized(this.activity!!.pendingMediaUploads, {
                if (this.activity!!.pendingMediaUploads.containsKey(patientID)) {
                    val pairs = this.activity!!.pendingMediaUploads[patientID]
                    if (pairs != null && noteAttachment != null && pairs.containsKey(noteAttachment.uuid)) {
                        pairs.remove(noteAttachment.uuid)
                    }
                }
            })

            for (fragment in activity!!.getFragments2()) {
                if (fragment is DiaryFragment) {
                    if (fragment.isVisible) {
                        fragment.onPatientNoteMediaUploaded(patientID, file, noteAttachment, response, error)
                    }
                }
            }
        }
    }

    /**
     * Builds the multipart request here instead of going through httpClient's helpers. Without a
     * listener nothing is sent; without an httpClient the listener gets a 500 error right away.
     */
    fun uploadPatientNoteMedia(patientID: String?, file: File, noteAttachment: DiaryMedia) {
        val service = this.apiService
        if (service != null) {
            if (service.listener == null) {
                Logger2.info(service.TAG, "uploadPatientNoteMedia: IDRApiListener is null")
                return
            }
            val httpClient = service.httpClient
            if (httpClient != null) {
                val url = String.format("/api/diary/%s/media", patientID)
                Logger2.info(service.TAG, String.format("uploadPatientNoteMedia: requesting url %s", url))
                val headers = service.headers
                val listener = MediaUploadCallback(service, file, patientID, noteAttachment)
                val callback = ObjectCallback(DiaryMediaDTO::class.java, 0)
                callback.handler = listener
                try {
                    // The MIME type comes from the lowercased extension: "scan.JPG" gives "jpg"
                    // and then image/jpeg. An unknown extension gives null, and the part is sent
                    // without a media type.
                    val fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
                    val mimeTypeFromExtension = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(fileExtensionFromUrl.lowercase(Locale.getDefault()))
                    val name = file.name
                    val bodyBuilder = MultipartBody.Builder()
                    bodyBuilder.setType(MultipartBody.FORM)
                    bodyBuilder.addFormDataPart("media", name, file.asRequestBody(mimeTypeFromExtension?.toMediaTypeOrNull()))
                    val body = bodyBuilder.build()
                    val requestBuilder = Request.Builder()
                    // The URL is the client's baseUrl plus the relative path, but the call is
                    // created from the shared HttpClient.httpClient, so it uses the timeouts set
                    // in onBootstrapCompleted.
                    requestBuilder.url(httpClient.baseUrl + url)
                    requestBuilder.post(body)
                    requestBuilder.header("Accept", "text/plain")
                    requestBuilder.header("Content-Type", " multipart/form-data")
                    if (headers.isNotEmpty()) {
                        for (key in headers.keys) {
                            requestBuilder.addHeader(key, headers[key] as String)
                        }
                    }
                    val request = requestBuilder.build()
                    val call = HttpClient.httpClient.newCall(request)
                    // The call is registered under the list's lock before it is enqueued, so it is
                    // already listed when the asynchronous response arrives.
                    synchronized(httpClient.pendingCalls) {
                        httpClient.pendingCalls.add(call)
                    }
                    call.enqueue(ResponseHandler(httpClient, callback, 2))
                } catch (e2: Throwable) {
                    // Any failure while building or enqueueing is reported through the same
                    // callback with code -999, so the upload flow still ends in the listener.
                    callback.onResult(null, CodedError(e2.message, -999, ""))
                    Logger2.error("e", "HttpClient:: upload: " + e2.message)
                }
            } else {
                Logger2.info(service.TAG, "uploadPatientNoteMedia: httpClient is null")
                service.listener?.onUploadPatientNoteMedia(patientID, file, noteAttachment, null, CodedError("Http not configured", 500, null))
            }
            return
        }
        Logger2.warn(this.TAG, "uploadPatientNoteMedia:: WARN: apiService is null")
    }

    fun isConfigured(): Boolean {
        return serviceEndpoint.isNotEmpty()
    }

    fun isSingleBedMode(): Boolean {
        // Any module type other than MODE_ALL counts as single-bed mode.
        return this.moduleType != MODE_ALL
    }

    /**
     * Not configured shows the not-configured text. Single-bed mode shows the count 1 or the
     * missing-bed text, depending on findSelectedItem. Otherwise the beds in domainItemList are
     * counted.
     */
    fun updateSummary() {
        if(!isConfigured()){
            this.label = (this.serviceHolder!!.holder as DGMService).getString(R.string.diary_list_not_configured)
        }else if(this.isSingleBedMode()){
            val selected = this.findSelectedItem()

            if (selected != null) {
                this.label = (this.serviceHolder!!.holder as DGMService).getString(R.string.diary_main_selected_beds).format(1)
            } else {
                this.label = (this.serviceHolder!!.holder as DGMService).getString(R.string.diary_main_missing_bed)
            }
        }else {
            val service = this.serviceHolder!!.holder as DGMService?

            var count = 0
            for (chartData in this@DRModule.domainItemList) {
                // with the patient filter enabled, only beds matching the selected filter are counted
                if (service != null && service.getMyPatientOptionStatus().isActive()) {
                    // Fixed beds skip the filter and are always counted. The !! relies on
                    // loadDomainItems having set item on every entry.
                    val bed = chartData.item!!.bed
                    if (!bed.isFixed) {
                        val selectedFilter = service.getMyPatientsMode()?.target as PatientFilter?

                        var isFilterActive: Boolean

                        // For example, with UNASSIGNED and three non-fixed beds (one mine, one
                        // unassigned, one disconnected), two are counted. A bed assigned to me
                        // passes every filter, and a null filter counts no non-fixed bed.
                        when (selectedFilter) {
                            PatientFilter.ALL     -> isFilterActive = bed.isAssignedToMe() || bed.isUnassigned() || bed.isDisconnected()
                            PatientFilter.ONLY_MY_PATIENTS -> isFilterActive = bed.isAssignedToMe()
                            PatientFilter.UNASSIGNED -> isFilterActive = bed.isAssignedToMe() || bed.isUnassigned()
                            PatientFilter.DISCONNECTED -> isFilterActive = bed.isAssignedToMe() || bed.isDisconnected()
                            else                  -> isFilterActive = false
                        }

                        if (!isFilterActive)
                            continue
                    }
                }
                count++
            }

            this.label = (this.serviceHolder!!.holder as DGMService).getString(R.string.diary_main_selected_beds).format(count)
        }
    }

    /**
     * Only items with a bed are shown by this module, matching what loadDomainItems keeps.
     */
    override fun isVisibleFor(objDomainItem: DomainItem): Boolean {
        Logger2.info(this.TAG, String.format("isDomainItemSupported: domainItem=%s", objDomainItem))
        return objDomainItem.hasBed()
    }
}
