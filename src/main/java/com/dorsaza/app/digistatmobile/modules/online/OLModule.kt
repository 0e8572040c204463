/*
 * Connects a patient list to an online web API and reports each API result to a single listener
 * screen. Credentials come from a system option, and the endpoint comes from web-API
 * configuration. An OnlineSession is built from these values once isCommandPending() is true. The
 * patient holders in the patients list drive the module label, which updateTitle recomputes after
 * almost every lifecycle callback. fetchPatientPage builds page request URLs and sends them
 * through the session's HttpClient. The on...Response handlers map DTOs to model objects and post
 * a result, an empty notice or an error to olListener on the main looper.
 */
package com.dorsaza.app.digistatmobile.modules.online

import app.counters.CounterMap
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.OLQueriedType
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PageDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDataAsRowDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDeviceEventDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientLabDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDetailsDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ValidationHistoryResponseDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetDTO
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.CodedError as RequestException
import com.dorsaza.commonlib.network.http.HttpClient
import moduleinfo.ModuleInfo
import dispatch.ApiErrorRunnable
import app.cynelio.domain.DispatchRunnable2
import app.cdss.DispatchTask
import dispatch.EmptyResultRunnable
import dispatch.ListDispatchRunnable
import dispatch.ValueDispatchRunnable
import core.DomainItem
import app.error.ErrorInfo
import app.access.PatientFilter
import app.diary.model.DataSeries
import app.diary.model.DomainItem as Page
import app.diary.model.ParameterConfig
import app.ui.listener.ItemActionListener
import app.archive.Logger2
import online.soldanex.OnlineDtoMapper.mapPage
import online.soldanex.OnlineDtoMapper.mapPatientDataAsRow
import online.soldanex.OnlineDtoMapper.mapPatientDeviceEvents
import online.soldanex.OnlineDtoMapper.mapPatientLabDataAsRow
import online.soldanex.OnlineDtoMapper.mapPatientMicroData
import online.soldanex.OnlineDtoMapper.mapPatientMicroDetails
import online.soldanex.OnlineDtoMapper.mapValidationHistory
import online.soldanex.OnlineDtoMapper.mapWidget
import xml.ParsedMessage
import app.modules.ModuleManager
import app.settings2.PropertyEntry
import core.DomainItemContainer
import app.config.ResultHolder
import app.callbacks.ObjectCallback
import app.velrarel.DataRowCollector
import app.online.pages.OnlineSession
import app.online.pages.PageFetchCallback
import app.vitals.datasets.CallbackDispatcher
import util.StringUtils
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Acts as both a domain module driven by the module manager's lifecycle callbacks and an
 * ItemActionListener that forwards list taps to olListener.
 */
class OLModule : DGMBaseDomainModule(), ItemActionListener {

    companion object {

        /**
         * Fallback stored for DataPointsSelectionOffset when the option value is null or not an
         * integer.
         */
        const val DEFAULT_VALUE: Int = 0
    }

    /**
     * Tag used by nearly every log call in this class; the language helper logs under "h" instead.
     */
    val logTag: String = OLModule::class.java.simpleName

    private val isEnabled: Boolean = true

    /**
     * Rebuilt in place by loadPatients and counted by updateTitle, which casts every element to
     * DomainItemContainer. Holding only entries with a patient is what makes that count
     * meaningful.
     */
    val patients: ArrayList<ResultHolder> = ArrayList()
    /**
     * Username and password start empty and are filled from the WebModulesUser option. A session
     * created before that option arrives is built with empty strings until setUserCredential
     * updates it.
     */
    private var username: String = ""
    private var password: String = ""
    /**
     * Endpoint and version are copied from onWebApiConfiguration; onBootstrapCompleted only
     * applies baseUrl to a new session when it is non-empty.
     */
    private var baseUrl: String = ""
    private var apiVersion: String = ""
    /**
     * Target of every response dispatch; while it is null, responses are logged as
     * missing-listener warnings and otherwise dropped.
     */
    var olListener: OLActivity? = null
    /**
     * Null before login and after logout, and an empty string when login found no user id;
     * fetchPatientPage adds a UserID parameter only when this is non-empty.
     */
    var userId: String? = null

    /**
     * Created only while isCommandPending() is true. While it is null, fetchPatientPage reports an
     * error with code 999 instead of sending a request.
     */
    var apiService: OnlineSession? = null
    /**
     * Created in setServiceHolder; until then the option branches that write preferences do
     * nothing because of the safe calls.
     */
    var localSettings: CallbackDispatcher? = null

    /**
     * Collects row data across several onPatientDataRowResponse calls; the listener is notified
     * only once it reports isReady.
     */
    val patientDataAsRowsRep = DataRowCollector()
    /**
     * Set by onRefreshed and cleared the next time the module is activated or deactivated.
     */
    private var pendingRefresh: Boolean = false

    /**
     * Builds a fresh session with the credentials known at this moment and links it back to this
     * module so failures can be routed to onPageResponse. The label is recomputed whether or not a
     * session was created.
     */
    override fun onBootstrapCompleted(error: ErrorInfo?) {
        super.onBootstrapCompleted(error)
        if (this.isCommandPending()) {
            this.apiService = OnlineSession(this.username, this.password).also { apiService ->
                apiService.let {
                    it.olModule = this
                    it.apiSegment = this.apiVersion
                    // An empty baseUrl is skipped so the session keeps whatever default endpoint
                    // it already has.
                    if (this.baseUrl.isNotEmpty()) {
                        Logger2.debug(
                            this.logTag,
                            String.format("onBootstrapCompleted::service endpoint: %s", this.baseUrl)
                        )
                        it.setBaseUrl(this.baseUrl)
                    }
                }
            }
        }
        this.updateTitle()
    }

    /**
     * On failure only a toast is shown and no session is built; on success the work is delegated
     * to onBootstrapCompleted with a null error.
     */
    override fun onBootstrapFinished(error: ErrorInfo?) {
        if (error != null) {
            val service = this.serviceHolder!!.holder as DGMService
            service.showToast(service.getString(R.string.remote_invocation_failed))
        } else {
            this.onBootstrapCompleted(error)
        }
    }

    /**
     * The user id is read only after a successful login while isCommandPending() is true;
     * otherwise userId keeps its previous value.
     */
    override fun onLoginCompleted(error: ErrorInfo?) {
        super.onLoginCompleted(error)
        if (error == null && this.isCommandPending()) {
            // Resolves to null when the User module is missing or not a UserModule, to an empty
            // string when there is no session, and otherwise to the session's userId, which may
            // itself be null.
            val user: String? =
                (serviceHolder!!.getModule("User") as? UserModule)?.let { userModule: UserModule ->
                    if (userModule.hasSession()) userModule.session?.userId else ""
                }
            // Null and empty results both become an empty string with a warning, so after a login
            // userId is never null.
            this.userId = if (user.isNullOrEmpty()) {
                Logger2.warn(this.logTag, "getCurrentUserID: WARN: missing userID")
                ""
            } else user
            this.updateTitle()
        }
    }

    /**
     * Clears userId so later page requests omit UserID, then replaces the label with the
     * communication-error text and notifies the badge display; the session object is not cleared
     * here.
     */
    override fun onLogout(error: ErrorInfo?) {
        super.onLogout(error)
        Logger2.verbose(this.logTag, String.format("onLogout: error=%s", error))
        this.userId = null
        this.label = (this.serviceHolder!!.holder as DGMService).getString(R.string.communication_error)
        (this.serviceHolder!!.holder as DGMService).notifyModuleBadgesUpdated()
    }

    /**
     * Routes each option by name and ignores names not listed. An exception in any branch is only
     * logged, so a branch can stop partway through: for example, the username can be updated while
     * the password decode throws.
     */
    override fun onDataUpdated(objSysOpt: PropertyEntry) {
        val option: String = objSysOpt.name
        Logger2.verbose(
            this.logTag,
            String.format("onSystemOptionUpdate: objSysOpt=%s", objSysOpt)
        )
        try {
            when (option) {
                "WebModulesUser" -> {
                    // The option value is Base64-encoded JSON; each of Username and Password is
                    // decoded separately, and a missing key yields an empty string with a warning.
                    val value: JSONObject = StringUtils.decodeBase64(objSysOpt.value)
                    this.username =
                        if (value.has("Username")) app.util.ToastUtils.decode(value.getString("Username")) else {
                            Logger2.warn(
                                this.logTag,
                                String.format(
                                    "onSystemOptionUpdate::WARN: %s: Username is empty",
                                    option
                                )
                            )
                            ""
                        }
                    this.password =
                        if (value.has("Password")) app.util.ToastUtils.decode(value.getString("Password")) else {
                            Logger2.warn(
                                this.logTag,
                                String.format(
                                    "onSystemOptionUpdate::WARN: %s: Password is empty",
                                    option
                                )
                            )
                            ""
                        }
                    // Only an existing session receives the new credentials; otherwise they are
                    // just stored for the next session created in onBootstrapCompleted or
                    // onWebApiConfiguration.
                    this.apiService?.setUserCredential(this.username, this.password) ?: Logger2.warn(
                        this.logTag,
                        "onSystemOptionUpdate: WARN! ApiService is null"
                    )
                }
                "DataPointsSelectionOffset" -> {
                    // For example, "5" is saved as 5, while null or "abc" is saved as
                    // DEFAULT_VALUE, which is 0.
                    this.localSettings?.saveIntPreference(
                        objSysOpt.value?.toIntOrNull() ?: DEFAULT_VALUE,
                        "DataPointsSelectionOffset"
                    )
                }
                "DefaultOnlineMobileTheme" -> {
                    // A null option value throws here; the catch below logs it and no theme is
                    // set.
                    this.localSettings?.setDefaultTheme(objSysOpt.value!!)
                }
                "LaboratoryDataTimeRange" -> {
                    // Null or non-integer values fall back to 14; the microbiology range below
                    // uses the same fallback.
                    this.localSettings?.saveIntPreference(
                        objSysOpt.value?.toIntOrNull() ?: 14,
                        "LaboratoryDataTimeRange"
                    )
                }
                "MicrobiologyDataTimeRange" -> {
                    this.localSettings?.saveIntPreference(
                        objSysOpt.value?.toIntOrNull() ?: 14,
                        "MicrobiologyDataTimeRange"
                    )
                }
            }
        } catch (e: Exception) {
            Logger2.error(
                this.logTag,
                String.format("onSystemOptionUpdate::ERR: error message %s", e.message)
            )
        }
    }

    /**
     * Stores the endpoint before the pending check so a session created later in
     * onBootstrapCompleted can use it. When isCommandPending() is true, the method reloads
     * patients, subscribes to the Domain and DomainStatus modules, and replaces any existing
     * session with a new one.
     */
    override fun onWebApiConfiguration(objModuleInfo: ModuleInfo) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onWebApiConfiguration: isAuthorized=%s, info=%s",
                isCommandPending(),
                objModuleInfo
            )
        )
        super.onWebApiConfiguration(objModuleInfo)
        this.baseUrl = objModuleInfo.baseUrl
        // A null version becomes an empty string, which then becomes the session's apiSegment.
        this.apiVersion = objModuleInfo.version.orEmpty()
        "release".equals("debug", ignoreCase = false)

        if (this.isCommandPending()) {
            // Patients are loaded before subscribing, so the list is already filled when domain
            // notifications start arriving.
            this.loadPatients()

            // The non-null cast requires both modules to be registered; a failed subscription is
            // only logged and does not stop session creation.
            if (!(this.serviceHolder!!.getModule("Domain") as DomainModule).subscribe(this)) {
                Logger2.warn(this.logTag, "subscribeToDomain: subscribe failed!")
            }
            if (!(this.serviceHolder!!.getModule("DomainStatus") as DomainStatusModule).subscribe(this)) {
                Logger2.warn(this.logTag, "subscribeToDomainStatus: subscribe failed!")
            }
            // Unlike onBootstrapCompleted, this always calls setBaseUrl, even with an empty
            // baseUrl.
            this.apiService =
                OnlineSession(this.username, this.password).apply {
                    this.olModule = this@OLModule
                    this.apiSegment = this@OLModule.apiVersion
                    this.setBaseUrl(this@OLModule.baseUrl)
                }
        }
    }

    override fun onStart() {
        this.updateTitle()
    }

    /**
     * Undoes the subscriptions made in onWebApiConfiguration, clears the selection and recomputes
     * the label.
     */
    override fun reset() {
        super.reset()
        Logger2.verbose(this.logTag, "resetModule")

        // A missing Domain module is tolerated with a warning. The DomainStatus cast below has no
        // such check and requires that module to be registered.
        val domainModule: DomainModule? = this.serviceHolder!!.getModule("Domain") as DomainModule?
        if (domainModule != null) {
            domainModule.unsubscribe(this)
        } else {
            Logger2.warn(
                this.logTag,
                "unsubscribeFromDomain: WARN: domain module already null!"
            )
        }

        (this.serviceHolder!!.getModule("DomainStatus") as DomainStatusModule).unsubscribe(this)
        Logger2.verbose(this.logTag, "unregisterDomainModuleListener")

        this.selectedItem = null
        this.updateTitle()
    }

    /**
     * Must run before any option update or label computation, because it creates localSettings and
     * sets the serviceHolder that almost every other method dereferences with !!.
     */
    override fun setServiceHolder(objModuleManager: ModuleManager) {
        this.serviceHolder = objModuleManager
        val context: Context = (objModuleManager.holder as DGMService).applicationContext
        this.localSettings = CallbackDispatcher(context)
        this.title = context.getString(R.string.menu_my_patients)
        String.format(
            "%s %s %s",
            context.getString(R.string.show_version_),
            this.title,
            "11.1.0.0"
        )
        // Set to the raw patients_n resource text until updateTitle formats it with a count.
        this.label = context.getString(R.string.patients_n)
    }

    /**
     * Nothing happens unless isCommandPending() is true. The list is reloaded before updateTitle
     * so the label counts the fresh list, and only then is the base class called.
     */
    override fun onNext() {
        if (this.isCommandPending()) {
            loadPatients()
            updateTitle()
            super.onNext()
        }
    }

    /**
     * The patient id serves as the item key; items without a patient, and a null item, have no
     * key.
     */
    override fun getDomainItemIdentifier(domainItem: DomainItem?): String? {
        Logger2.verbose(
            this.logTag,
            String.format("getDomainItemIdentifier: domainItem=%s", domainItem)
        )
        return if (domainItem == null || !domainItem.hasPatient()) {
            null
        } else {
            domainItem.patient.id
        }
    }

    /**
     * Only items with a patient are shown by this module.
     */
    override fun isVisibleFor(objDomainItem: DomainItem): Boolean {
        Logger2.verbose(
            this.logTag,
            String.format("isDomainItemSupported: domainItem=%s", objDomainItem)
        )
        return objDomainItem.hasPatient()
    }

    /**
     * Only logs; the received list is not stored, and the logged size is that of the existing
     * patients list.
     */
    override fun onItemsLoaded(list: ArrayList<Any>) {
        Logger2.verbose(
            this.logTag,
            String.format(
                Locale.getDefault(),
                "onMyPatientsBedDataChanged: marrPatients size: %d, arr=%s",
                this.patients.size,
                list
            )
        )
    }

    /**
     * The label is always recomputed; when a refresh was flagged it is recomputed once more and
     * the flag is cleared. onDeactivated follows the same steps.
     */
    override fun onActivated() {
        if (this.pendingRefresh) {
            this.updateTitle()
            this.pendingRefresh = false
        }
        this.updateTitle()
    }

    override fun onDeactivated() {
        if (this.pendingRefresh) {
            this.updateTitle()
            this.pendingRefresh = false
        }
        this.updateTitle()
    }

    /**
     * Only raises the flag; the label itself is updated on the next activation or deactivation.
     */
    override fun onRefreshed() {
        this.pendingRefresh = true
    }

    /**
     * Sets label to one of three things. While isCommandPending() is false, it shows the loading
     * text. While the Domain module has a pending item, it shows a count of 1. Otherwise it shows
     * the number of patients that pass the filter below.
     */
    fun updateTitle() {
        if (!this.isCommandPending()) {
            this.label = (this.serviceHolder!!.holder as DGMService).getString(R.string.loading)
            return
        }

        // Replaced by a formatted count on every path that continues past this line.
        this.label = this.context!!.getString(R.string.patients_n)
        val domainModule = this.serviceHolder!!.getModule("Domain") as DomainModule

        // When the holder is not a DGMService instance, service is null, filtering is skipped and
        // every patient is counted.
        val service: DGMService? = this.serviceHolder!!.holder as DGMService?
        if (domainModule.hasPendingItem()) {
            this.label = String.format(this.context!!.getString(R.string.patients_n), 1)
            return
        }

        // A bed is counted unless the active patient filter excludes it
        val pCounter: Int = this.patients.count { item: Any ->
            val container = item as DomainItemContainer
            // The filter is checked only when the service exists and its list filter is active.
            // Beds assigned to the user are counted whatever filter is selected.
            if (service != null && service.getMyPatientOptionStatus().isActive()) {
                val bed = container.item.bed
                if (!bed.assignedToMe) {
                    // A null or unlisted filter mode excludes beds not assigned to the user.
                    // ONLY_MY_PATIENTS also excludes them, so only assigned beds are counted under
                    // that mode.
                    return@count when (service.getMyPatientsMode()?.target as PatientFilter?) {
                        PatientFilter.ONLY_MY_PATIENTS -> false
                        PatientFilter.UNASSIGNED -> bed.isUnassigned()
                        PatientFilter.DISCONNECTED -> bed.isDisconnected()
                        // A bed passes this filter when it is unattended, unassigned, or both.
                        PatientFilter.ALL -> bed.isDisconnected() || bed.isUnassigned()
                        else -> false
                    }
                }
            }
            true
        }

        // Example: with the filter active in UNASSIGNED mode and three beds, where one is assigned
        // to the user, one is unassigned and one is neither, the count is 2.
        this.label = String.format(this.context!!.getString(R.string.patients_n), pCounter)
    }

    /**
     * A null or empty message is accepted; any other message is accepted only if it contains
     * INDICATIONSMOBILE ignoring case, so "xindicationsmobilex" passes.
     */
    override fun validate(objMessage: String?): Boolean {
        return if (objMessage == null || objMessage.isEmpty()) true else objMessage.contains(
            "INDICATIONSMOBILE",
            true
        )
    }

    /**
     * Uses the DeviceLanguage launcher option if it is set, otherwise the system locale. The
     * two-letter code is then mapped to an upper-case language name that fetchPatientPage sends as
     * the Language query parameter.
     */
    fun getQuareriaLanguage(): String {
        var language: String? =
            (this.serviceHolder!!.getModule("SystemOptions")
                    as SystemOptionsModule).getLauncherSystemOption("DeviceLanguage").value
        // Both null and empty option values trigger the fallback to the locale of the "android"
        // package resources.
        if (language.isNullOrEmpty()) {
            try {
                val context: Context? = this.context
                val resources: Resources =
                    context!!.packageManager.getResourcesForApplication("android")
                language = resources.configuration.locale.language
            } catch (e: Exception) {
                // If the locale cannot be read, the empty language falls through to the English
                // default below.
                Logger2.warn("h", "getSystemLocale: WARN: cannot get system locale")
                language = ""
            }
        }

        // Only exact lowercase codes match, so values such as "IT" or "it-IT" map to English; "no"
        // and "nb" both give Norwegian.
        val quareriaLanguage: String =
            when (language) {
                "it" -> "Italian"
                "de" -> "German"
                "fr" -> "French"
                "nl" -> "Dutch"
                "da" -> "Danish"
                "fi" -> "Finnish"
                "no", "nb" -> "Norwegian"
                "es" -> "Spanish"
                "sv" -> "Swedish"
                "ro" -> "Romanian"
                "hu" -> "Hungarian"
                else -> "English"
            }
        Logger2.verbose("h", "fromAndroidToQuareriaLanguage: DEBUG: input=$language, output=$quareriaLanguage")
        // The result is never empty, because every branch yields a name; for example, "de" becomes
        // "GERMAN" and "pt" becomes "ENGLISH".
        return quareriaLanguage.uppercase(Locale.getDefault())
    }

    /**
     * Builds and sends the page request for one patient. The outcome depends on what is available.
     * With no session, onPageResponse gets error 999. With no session module, the method returns
     * silently. With no HTTP client, the session module gets error 500. Otherwise, the request is
     * handed to HttpClient.get with a PageFetchCallback.
     */
    fun fetchPatientPage(patient: DomainItemContainer, pageId: Int) {
        val session = this.apiService
        if (session != null) {
            val patientId: String = patient.getPatientId()
            val userId = this.userId
            val language = getQuareriaLanguage()
            // Returns without any callback, so the listener hears nothing for this request.
            if (session.olModule == null) {
                Logger2.verbose(session.tag, "getPatientPage: IOLApiListener is null")
                return
            }
            val httpClient: HttpClient? = session.httpClient
            if (httpClient != null) {
                // url and query are held in shared references because the same holders are handed
                // to PageFetchCallback, so the callback sees the final strings built below.
                val url = Ref.ObjectRef<String>()
                // The version comes from the session's apiVersion, not from this module's
                // apiVersion field; for example, version v1 and patient P7 give
                // /api/v1/online/patientPages/P7.
                url.element = String.format("/api/%s/online/patientPages/%s", session.apiVersion, patientId)
                val query = Ref.ObjectRef<String>()
                query.element = ""
                // Since the language is never empty, the first branch applies whenever userId is
                // non-empty, giving for example ?Language=ITALIAN&UserID=u7; otherwise the third
                // branch gives ?Language=ITALIAN.
                if (userId != null && userId.isNotEmpty() && language.isNotEmpty()) {
                    query.element = String.format("%s?Language=%s&UserID=%s", query.element, language, userId)
                } else if (userId != null && userId.isNotEmpty()) {
                    query.element = String.format("%s?UserID=%s", query.element, userId)
                } else if (language.isNotEmpty()) {
                    query.element = String.format("%s?Language=%s", query.element, language)
                }
                // The query starts as an empty string, so it is appended only when one of the
                // branches above filled it.
                if (query.element.isNotEmpty()) {
                    url.element = String.format("%s%s", url.element, query.element)
                }
                androidx.savedstate.SavedStateHelpers.logDebug(
                    "getPatientPage: requesting url %s",
                    1,
                    session.tag,
                    arrayOf<Any?>(url.element)
                )
                val requestUrl: String = url.element
                // The callback receives the URL and query holders along with the session, client
                // and ids; ObjectCallback is set up to parse the body as an array of PageDTO.
                val callback = PageFetchCallback(url, session, query, httpClient, patientId, pageId)
                val handler = ObjectCallback(Array<PageDTO>::class.java, 2)
                handler.handler = callback
                httpClient.get(requestUrl, handler)
                return
            }
            // Reported through the session's module rather than directly, so the listener still
            // receives an error with code 500.
            Logger2.warn(session.tag, "getPatientPages: _httpClient is null")
            session.olModule?.onPageResponse(
                patientId,
                null,
                RequestException("Http not configured", 500, null)
            )
            return
        }
        // Reached only when there is no session; the error uses code 999 to keep it apart from the
        // HTTP-configuration failure above.
        this.onPageResponse(patient.getPatientId(), null, RequestException("Api Service not found", 999, null))
    }

    /**
     * Forwards the tapped index and the patient reference to the listener; taps on items without a
     * patient, or taps while no listener is set, are ignored.
     */
    override fun onItemAction(item: CounterMap, i: Int) {
        if (item.hasPatient() && this.olListener != null) {
            this.olListener!!.onPatientRefChanged(i, (item.item.patient).reference)
        }
    }

    /**
     * The list is rebuilt from scratch on every call. Only containers that hold a patient are
     * kept, and marrPatients is the same list as patients.
     */
    fun loadPatients() {
        // Clearing in place keeps the same list object, so any holder of the patients reference
        // sees the rebuilt contents, and patients no longer in the domain disappear.
        this.patients.clear()
        val domainItems: ArrayList<DomainItem> =
            (this.serviceHolder!!.getModule("Domain") as DomainModule).buildDomainItems(true)
        val marrPatients: ArrayList<ResultHolder> = this.patients
        domainItems.forEach { it: DomainItem ->
            val container = ResultHolder(it)
            if (container.hasPatient()) marrPatients.add(container)
        }
    }

    /**
     * Follows the pattern shared by the response handlers below. A request error is posted as
     * ApiErrorRunnable with the server's message and code. A null body gives an
     * EmptyResultRunnable. Mapped data goes out in a ListDispatchRunnable. An exception during
     * mapping becomes an ApiErrorRunnable with code 500. Each handler passes its own integer to
     * these runnables.
     */
    fun onPageWidgetsResponse(obj: Array<WidgetDTO>?, error: RequestException?) {
        if (this.olListener == null) {
            Logger2.warn(this.logTag, "onPageWidgetsResponse: WARN: missing olListener")
        }
        if (error != null) {
            Logger2.warn(
                this.logTag,
                String.format("onPageWidgetsResponse: WARN: %s error: %s", obj.contentToString(), error)
            )
            val holder = ErrorInfo(error.message, error.code)
            if (this.olListener != null) {
                // Posting to the main looper runs the listener callback on the main thread,
                // whichever thread delivered the response.
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        holder,
                        3
                    )
                )
                return
            }
            return
        }

        androidx.savedstate.SavedStateHelpers.logInfo(
            "onPageWidgetsResponse: %s error: %s",
            2,
            this.logTag,
            arrayOf<Any?>(obj.contentToString(), error)
        )
        try {
            if (obj != null) {
                val marrWidgets = ArrayList<Any>()
                // Widgets are mapped in array order; an exception from any one widget drops the
                // whole list and is reported through the catch below.
                obj.forEach { widget: WidgetDTO -> marrWidgets.add(mapWidget(widget)) }
                if (this.olListener != null) {
                    Handler(Looper.getMainLooper()).post(
                        ListDispatchRunnable(
                            this.olListener!!,
                            marrWidgets,
                            0
                        )
                    )
                    return
                }
                return
            }
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    EmptyResultRunnable(
                        this.olListener!!,
                        1
                    )
                )
                return
            }
            return
        } catch (ex: Exception) {
            val datatype = ErrorInfo(ex.message, 500)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        3
                    )
                )
            }
        }
    }

    /**
     * Same flow as onPageWidgetsResponse, with the device events converted as a list before
     * mapping; an exception from mapping or logging is reported with code 500.
     */
    fun onPatientDeviceEventsResponse(
        obj: Array<PatientDeviceEventDTO>?,
        error: RequestException?
    ) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onPatientDeviceEventsResponse: error: %s, response: %s",
                error,
                obj
            )
        )
        if (this.olListener == null) {
            Logger2.warn(
                this.logTag,
                "onPatientDeviceEventsResponse: WARN: missing olListener"
            )
        }

        if (error != null) {
            val holder = ErrorInfo(error.message, error.code)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        holder,
                        4
                    )
                )
                return
            }
            return
        }

        try {
            if (obj != null) {
                // The array is copied into a list for the mapper; the resulting rows are sent to
                // the listener as a single list.
                val rowMap = mapPatientDeviceEvents(obj.toList())
                Logger2.debug(
                    this.logTag,
                    String.format(
                        "onPatientDeviceEventsResponse: DEBUG response rows length: %d",
                        rowMap.size
                    )
                )
                if (this.olListener != null) {
                    Handler(Looper.getMainLooper()).post(
                        ListDispatchRunnable(
                            this.olListener!!, rowMap, 3
                        )
                    )
                    return
                }
                return
            }
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    EmptyResultRunnable(
                        this.olListener!!,
                        0
                    )
                )
                return
            }
            return
        } catch (ex: Exception) {
            val datatype = ErrorInfo(ex.message, 500)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        4
                    )
                )
            }
        }
    }

    /**
     * Same flow as the other handlers. The paired debug lines around the mapper call let the
     * mapping time be read from the log.
     */
    fun onPatientLabDataResponse(obj: PatientLabDataDTO?, error: RequestException?) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onPatientLabDataResponse: error: %s, response: %s",
                error,
                obj
            )
        )
        if (this.olListener == null) {
            Logger2.warn(
                this.logTag,
                "onPatientLabDataResponse: WARN: missing olListener"
            )
        }

        if (error != null) {
            val holder = ErrorInfo(error.message, error.code)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        holder,
                        5
                    )
                )
                return
            }
            return
        }

        try {
            if (obj != null) {
                Logger2.debug(
                    this.logTag,
                    String.format("Performance check lab: Start")
                )
                Logger2.debug(
                    this.logTag,
                    String.format("Performance check lab: Mapping start")
                )
                val rowMap = mapPatientLabDataAsRow(obj)
                Logger2.debug(
                    this.logTag,
                    String.format("Performance check lab: Mapping End")
                )
                Logger2.debug(
                    this.logTag,
                    String.format(
                        "onPatientLabDataResponse: DEBUG response rows length: %d",
                        rowMap.size
                    )
                )
                // Logs one line per row with its key and number of data points, before the rows
                // are dispatched.
                rowMap.forEach { row: ParameterConfig ->
                    Logger2.verbose(
                        this.logTag,
                        String.format(
                            "onPatientLabDataResponse: DEBUG olPatientData row key=%s, datapoints: %d",
                            row.key,
                            row.dataPoints.size
                        )
                    )
                }

                if (this.olListener != null) {
                    Handler(Looper.getMainLooper()).post(
                        ListDispatchRunnable(
                            this.olListener!!, rowMap, 4
                        )
                    )
                    return
                }
                return
            }
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    EmptyResultRunnable(
                        this.olListener!!,
                        6
                    )
                )
                return
            }
            return
        } catch (ex: Exception) {
            val datatype = ErrorInfo(ex.message, 500)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        5
                    )
                )
            }
        }
    }

    /**
     * Same flow as the lab handler, applied to microbiology data and with its own dispatch
     * integers.
     */
    fun onPatientMicroDataResponse(obj: PatientMicroDataDTO?, error: RequestException?) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onPatientMicroDataResponse: error: %s, response: %s",
                error,
                obj
            )
        )
        if (this.olListener == null) {
            Logger2.warn(
                this.logTag,
                "onPatientMicroDataResponse: WARN: missing olListener"
            )
        }

        if (error != null) {
            val holder = ErrorInfo(error.message, error.code)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        holder,
                        6
                    )
                )
                return
            }
            return
        }

        try {
            if (obj != null) {
                Logger2.debug(
                    this.logTag,
                    String.format("Performance check micro: Start")
                )
                val rowMap = mapPatientMicroData(obj)
                Logger2.debug(
                    this.logTag,
                    String.format("Performance check micro: End")
                )
                Logger2.debug(
                    this.logTag,
                    String.format(
                        "onPatientMicroDataResponse: DEBUG response rows length: %d",
                        rowMap.size
                    )
                )
                if (this.olListener != null) {
                    Handler(Looper.getMainLooper()).post(
                        ListDispatchRunnable(
                            this.olListener!!, rowMap, 5
                        )
                    )
                    return
                }
                return
            }
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    EmptyResultRunnable(
                        this.olListener!!,
                        4
                    )
                )
                return
            }
            return
        } catch (ex: Exception) {
            val datatype = ErrorInfo(ex.message, 500)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        6
                    )
                )
            }
        }
    }

    /**
     * Unlike the handlers above, the listener is checked first, so with no listener nothing is
     * posted. The request exception itself, rather than an ErrorInfo built from it, goes to
     * ApiErrorRunnable.
     */
    fun onValidationHistoryResponse(
        obj: ValidationHistoryResponseDTO?,
        error: RequestException?
    ) {
        if (this.olListener != null) {
            if (error != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        error,
                        1
                    )
                )
                return
            }
            try {
                if (obj != null) {
                    // Mapping failures land in the catch below and are posted as an error with
                    // code 500.
                    val validationHistory = mapValidationHistory(obj)
                    Handler(Looper.getMainLooper()).post(
                        ListDispatchRunnable(
                            this.olListener!!,
                            validationHistory,
                            1
                        )
                    )
                } else {
                    Handler(Looper.getMainLooper()).post(
                        EmptyResultRunnable(
                            this.olListener!!,
                            7
                        )
                    )
                }
            } catch (ex: Exception) {
                val datatype = ErrorInfo(ex.message, 500)
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        1
                    )
                )
            }
        } else {
            Logger2.warn(
                this.logTag,
                "onPatientMicroDetailsResponse: WARN: missing olListener"
            )
        }
    }

    /**
     * Errors and empty bodies go through the shared runnables, but mapped details are posted with
     * DispatchRunnable2 as a single object rather than as a list.
     */
    fun onPatientMicroDetailsResponse(
        obj: PatientMicroDetailsDTO?,
        error: RequestException?
    ) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onPatientMicroDetailsResponse: error: %s, response: %s",
                error,
                obj
            )
        )
        if (this.olListener != null) {
            if (error != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        error,
                        0
                    )
                )
                return
            }
            try {
                if (obj != null) {
                    val microbioloigDetials = mapPatientMicroDetails(obj)
                    Handler(Looper.getMainLooper()).post(
                        DispatchRunnable2(
                            26,
                            this.olListener!!,
                            microbioloigDetials
                        )
                    )
                } else {
                    Handler(Looper.getMainLooper()).post(
                        EmptyResultRunnable(
                            this.olListener!!,
                            3
                        )
                    )
                }
            } catch (ex: Exception) {
                val datatype = ErrorInfo(ex.message, 500)
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        0
                    )
                )
            }
        } else {
            Logger2.warn(
                this.logTag,
                "onPatientMicroDetailsResponse: WARN: missing olListener"
            )
        }
    }

    /**
     * Handles a single page for one patient; fetchPatientPage also calls this directly to report
     * the 999 and 500 failures.
     */
    fun onPageResponse(patientId: String?, dto: PageDTO?, error: RequestException?) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onPagesResponse: %s error: %s",
                dto,
                error
            )
        )
        if (this.olListener == null) {
            Logger2.warn(this.logTag, "onPagesResponse: WARN: missing olListener")
        }

        if (error != null) {
            val errorInfo = ErrorInfo(error.message, error.code)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        errorInfo,
                        7
                    )
                )
            }
        } else {
            try {
                if (dto != null) {
                    // The mapped page is stamped with the requesting patient's id; a null id
                    // becomes an empty string.
                    val page: Page = mapPage(dto).apply {
                        this.patientId = patientId.orEmpty()
                    }
                    if (this.olListener != null) {
                        // DispatchTask carries the patient id alongside the page, so the listener
                        // can tell which patient the page belongs to.
                        Handler(Looper.getMainLooper()).post(
                            DispatchTask(
                                this.olListener!!,
                                page, 8, patientId
                            )
                        )
                    }
                } else if (this.olListener != null) {
                    Handler(Looper.getMainLooper()).post(
                        EmptyResultRunnable(
                            this.olListener!!,
                            5
                        )
                    )
                }
            } catch (ex: Exception) {
                val errorInfo = ErrorInfo(ex.message, 500)
                if (this.olListener != null) {
                    Handler(Looper.getMainLooper()).post(
                        ApiErrorRunnable(
                        this.olListener!!,
                        errorInfo,
                        7
                    )
                    )
                }
            }
        }
    }

    /**
     * Maps each page DTO and stamps every page with str as its patient id. Any mapping exception
     * drops the whole set, and a missing listener is logged with a separate numbered warning on
     * each path.
     */
    fun onPagesResponse(str: String?, objPageDTOs: Array<PageDTO>?, error: RequestException?) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onPagesResponse: %s error: %s",
                objPageDTOs.contentToString(), error
            )
        )

        if (error != null) {
            val datatype = ErrorInfo(error.message, error.code)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        8
                    )
                )
            }
            return
        }

        try {
            if (objPageDTOs != null) {
                val pages: ArrayList<Any> = arrayListOf()
                objPageDTOs.forEach { objPageDTO: PageDTO ->
                    val page: Page = mapPage(objPageDTO).apply { this.patientId = str.orEmpty() }
                    pages.add(page)
                }
                if (this.olListener != null) {
                    Handler(Looper.getMainLooper()).post(
                        ListDispatchRunnable(
                            this.olListener!!,
                            pages,
                            2
                        )
                    )
                    return
                } else {
                    Logger2.warn(
                        this.logTag,
                        "onPagesResponse: WARN: missing olListener #1"
                    )
                    return
                }
            }
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    EmptyResultRunnable(
                        this.olListener!!,
                        8
                    )
                )
                return
            }
            Logger2.warn(this.logTag, "onPagesResponse: WARN: missing olListener #2")
            return
        } catch (ex: Exception) {
            val datatype = ErrorInfo(ex.message, 500)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        8
                    )
                )
                return
            }
            Logger2.warn(this.logTag, "onPagesResponse: WARN: missing olListener #3")
        }
    }

    /**
     * Row responses are accumulated rather than sent one by one. Each mapped response adds its
     * series and queried types to patientDataAsRowsRep. The listener is told only once the
     * collector reports isReady, and it is given this module so it can read the collected rows.
     */
    fun onPatientDataRowResponse(
        dto: PatientDataAsRowDTO?,
        error: RequestException?
    ) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onPatientDataRowResponse: error: %s, response: %s",
                error,
                dto
            )
        )

        // Logs the collector's readiness before the new rows are added, so the value shown is the
        // state left by earlier responses.
        androidx.savedstate.SavedStateHelpers.logInfo(
            "onPatientDataRowResponse: patientDataAsRowsRep.isReady: %s",
            1,
            this.logTag,
            arrayOf<Any?>(this.patientDataAsRowsRep.isReady)
        )

        if (this.olListener == null) {
            Logger2.warn(
                this.logTag,
                "onPatientDataRowResponse: WARN: missing olListener"
            )
        }

        if (error != null) {
            val datatype = ErrorInfo(error.message, error.code)
            if (this.olListener != null) {
                // Errors in this handler go through DispatchTask with this module attached, not
                // through ApiErrorRunnable as in the other handlers.
                Handler(Looper.getMainLooper()).post(
                    DispatchTask(
                        this,
                        this.olListener!!,
                        7,
                        datatype,
                    )
                )
                return
            }
            return
        }

        try {
            if (dto != null) {
                mapPatientDataAsRow(dto).let {
                    Logger2.debug(
                        this.logTag,
                        String.format(
                            "onPatientDataRowResponse: DEBUG response rows length: %d",
                            it.dataSeries.size
                        )
                    )
                    it.dataSeries.forEach { row ->
                        Logger2.verbose(
                            this.logTag,
                            String.format(
                                "onPatientDataRowResponse: DEBUG olPatientData row key=%s, datapoints: %d",
                                row.getKey(), row.dataPoints.size
                            )
                        )
                    }
                    // Rows are added to the collector only while a listener is set; responses that
                    // arrive with no listener are not collected.
                    if (this.olListener != null) {
                        // The casts require the mapper to return ArrayList instances; any other
                        // list type throws, and the catch below reports it as error 500.
                        this.patientDataAsRowsRep.add(
                            it.dataSeries as ArrayList<DataSeries>,
                            it.queriedTypes as ArrayList<OLQueriedType>
                        )
                        // Until the collector is ready the method returns without notifying
                        // anyone, so earlier responses wait in the collector for later ones.
                        if (this.patientDataAsRowsRep.isReady) {
                            Handler(Looper.getMainLooper()).post(
                                DispatchRunnable2(
                                    25, this,
                                    this.olListener!!
                                )
                            )
                            return
                        }
                        return
                    }
                }
                return
            }

            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    EmptyResultRunnable(
                        this.olListener!!,
                        2
                    )
                )
                return
            }
            return
        } catch (ex: Exception) {
            val datatype = ErrorInfo(ex.message, 500)
            if (this.olListener != null) {
                Handler(Looper.getMainLooper()).post(
                    DispatchTask(
                        this,
                        this.olListener!!,
                        7,
                        datatype
                    )
                )
            }
        }
    }

    /**
     * A value and a missing value are both delivered through ValueDispatchRunnable, told apart by
     * the integer 0 or 1, so the listener is always answered when no error occurred.
     */
    fun onUnformattedValue(unformattedValue: String?, error: RequestException?) {
        Logger2.verbose(
            this.logTag,
            String.format(
                "onUnformattedValue: error: %s, response: %s",
                error, unformattedValue
            )
        )
        if (this.olListener != null) {
            if (error != null) {
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        error,
                        2
                    )
                )
                return
            }
            try {
                if (unformattedValue != null) {
                    Handler(Looper.getMainLooper()).post(
                        ValueDispatchRunnable(
                            this.olListener!!,
                            unformattedValue,
                            0
                        )
                    )
                } else {
                    Handler(Looper.getMainLooper()).post(
                        ValueDispatchRunnable(
                            this.olListener!!,
                            unformattedValue,
                            1
                        )
                    )
                }
            } catch (ex: Exception) {
                val datatype = ErrorInfo(ex.message, 500)
                Handler(Looper.getMainLooper()).post(
                    ApiErrorRunnable(
                        this.olListener!!,
                        datatype,
                        2
                    )
                )
            }
        } else {
            Logger2.warn(
                this.logTag,
                "onUnformattedValue: WARN: missing olListener"
            )
        }
    }

    /**
     * The label is recomputed before the base class handles back navigation.
     */
    override fun onBack() {
        this.updateTitle()
        super.onBack()
    }

    /**
     * The base class handles the item first, so updateTitle sees any state it changes.
     */
    override fun showItem(objDomainItem: DomainItem?) {
        Logger2.verbose(
            this.logTag,
            String.format("onDomainItemDeselected: domainItem=%s", objDomainItem)
        )
        super.showItem(objDomainItem)
        this.updateTitle()
    }

    /**
     * Only items with a patient become the selection; any other item clears it. The label is
     * recomputed either way.
     */
    override fun updateItem(objItem: DomainItem) {
        this.selectedItem = if (objItem.hasPatient()) {
            DomainItemContainer(objItem)
        } else {
            null
        }
        this.updateTitle()
    }

    /**
     * Logs each message and returns false for every one.
     */
    override fun receive(message: ParsedMessage): Boolean {
        Logger2.verbose(this.logTag, String.format("onCommandReceived: %s", message))
        return false
    }
}
