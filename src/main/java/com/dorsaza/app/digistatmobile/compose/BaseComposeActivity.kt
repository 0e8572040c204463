/*
 * Base Compose activity that forces the locale stored in preferences, keeps a service binding open
 * while the screen is in the foreground, and receives service, session, network and battery
 * callbacks. The ServiceBindingHelper and DialogManager are created in onCreate and released in
 * onDestroy. The helper binds in onResume and unbinds in onPause or onStop. Once bound,
 * onServiceBound registers this activity as the service's listeners and asks it to authenticate,
 * and onServiceUnbound detaches them again. Most callbacks only log; login errors become toasts,
 * and connection changes post a ConnectionStatusRunnable to the UI thread.
 */
package com.dorsaza.app.digistatmobile.compose

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.PersistableBundle
import android.text.TextUtils
import androidx.activity.ComponentActivity
import androidx.annotation.CallSuper
import app.compose.actions.ConnectionStatusRunnable
import network.BatteryStatus
import app.quareria.service.UploadCallback
import com.dorsaza.app.digistatmobile.DGMApp
import com.dorsaza.app.digistatmobile.service.DGMService
import app.communication.LifecycleObserver2
import app.dialog.DialogManager
import app.dialog.DialogType
import app.cynelio.domain.EventDispatcher
import app.error.ErrorInfo
import app.error.ServerError
import events.UserEventListener
import app.service.helper.ConnectionListener
import app.service.helper.DGMServiceListener
import app.service.helper.ServiceBindingHelper
import app.archive.Logger2
import dalrenex.NotchHelper
import app.prefs.AppPreferences
import Y3.UserInfo
import session.UserSessionListener
import app.util.ToastUtils
import app.user.UserRef
import java.util.HashMap
import java.util.Locale

open class BaseComposeActivity : ComponentActivity(), DGMServiceListener,
    ConnectionListener, UserSessionListener,
    UploadCallback, network.ConnectionListener,
    UserEventListener,
    LifecycleObserver2 {

    /**
     * Null before onCreate and after onDestroy, which is why every lifecycle method and callback
     * null-checks it.
     */
    var serviceHelper: ServiceBindingHelper? = null
    /**
     * Created in onCreate; its handler is cleared and the reference dropped in onDestroy so queued
     * dialog work cannot outlive the activity.
     */
    var connectionController: DialogManager? = null
    /**
     * Open so subclasses can log under their own tag.
     */
    open val logTag: String = BaseComposeActivity::class.java.simpleName

    /**
     * Wraps the incoming context in one whose configuration carries the preferred locale, so
     * resources resolve in that language.
     */
    @CallSuper
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            val preferences = AppPreferences.getInstance(newBase)
            val preferredLanguage: String = preferences.getDeviceLanguage()

            var configurationLocale: Locale
            try {

                // An empty stored language means the system language from DGMApp is used instead.
                if (!TextUtils.isEmpty(preferredLanguage)) {
                    // Accept both "en-US" and "en_US" forms of the stored language
                    if (Build.VERSION.SDK_INT >= 24) {
                        // Normalising separators makes "en-US" become "en_US", which splits into
                        // ["en","US"] and gives Locale("en","US"); "de" has no separator and gives
                        // Locale("de").
                        val rawString: String = preferredLanguage.replace("-", "_")
                        val array = rawString.split("_").toTypedArray()
                        configurationLocale = if (array.size > 1) {
                            Locale(array[0], array[1])
                        } else {
                            Locale(rawString)
                        }
                    } else {
                        // Below API 24 the whole stored string becomes the language, so "en-US" is
                        // passed through unsplit.
                        configurationLocale = Locale(preferredLanguage)
                    }
                } else {
                    val sysLanguage: String = DGMApp.getSystemLanguage(newBase)
                    configurationLocale = Locale(sysLanguage)
                }
            } catch (exc: Exception) {
                // Any failure while building the locale falls back to the system language rather
                // than leaving configurationLocale unset.
                val sysLanguage: String = DGMApp.getSystemLanguage(newBase)
                configurationLocale = Locale(sysLanguage)
            }

            // Mutates the configuration object held by newBase's resources in place before it is
            // copied into the new context.
            val configuration = newBase.resources.configuration
            configuration.setLocale(configurationLocale)

            // From API 24 the locale list is set both on the configuration and as the process
            // default, so later default-locale lookups agree with the resources.
            if (Build.VERSION.SDK_INT >= 24) {
                val listLocales: LocaleList = LocaleList(configurationLocale)
                LocaleList.setDefault(listLocales)
                configuration.setLocales(listLocales)
            }

            // createConfigurationContext returns a separate context built from the changed
            // configuration; the wrapper is what the activity is attached to.
            val context = newBase.createConfigurationContext(configuration)
            val wrapper = ContextWrapper(context)
            // Must run before the activity's resources are first used, so it comes ahead of
            // super.attachBaseContext.
            applyOverrideConfiguration(wrapper.resources.configuration)
            super.attachBaseContext(wrapper)
        } else {
            // With no base context there is nothing to localise, so it is passed through
            // unchanged.
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Unbinding here means the service binding is not held while the activity is paused; onResume
     * re-binds.
     */
    @CallSuper
    override fun onPause() {
        super.onPause()
        val simpleName: String = this.javaClass.simpleName
        Logger2.verbose(this.logTag, String.format("onPause {%s}", simpleName))
        val helper = this.serviceHelper
        // Unbind is requested only while the helper reports an active binding, so repeated
        // pause/stop calls do not unbind twice.
        if ((helper != null) && helper.serviceBound) {
            helper.unbindFromService()
        }
    }

    /**
     * Repeats the onPause unbind check so the binding is released on stop as well, still only when
     * the helper reports it bound.
     */
    @CallSuper
    override fun onStop() {
        super.onStop()
        Logger2.verbose(logTag, String.format("onStop {%s}", this.javaClass.simpleName))
        val helper: ServiceBindingHelper? = serviceHelper
        if ((helper != null) && helper.serviceBound) {
            helper.unbindFromService();
        }
    }

    /**
     * Drops both helpers; removeCallbacksAndMessages(null) clears every pending message and
     * runnable on the dialog handler before the controller is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger2.verbose(logTag, String.format("onDestroy {%s}", this.javaClass.simpleName))
        serviceHelper = null
        connectionController?.let { ctlr ->
            ctlr.handler.removeCallbacksAndMessages(null)
            connectionController = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    /**
     * Builds all per-activity collaborators; onResume depends on serviceHelper being set here to
     * bind.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appPrefs= AppPreferences.getInstance(this)
        // Reads the saved notch mode straight from the backing SharedPreferences, defaulting to 0
        // when the key is absent.
        val savedNotchMode=(appPrefs.holder as SharedPreferences).getInt("DeviceNotchMode", 0)
        val notchManager: NotchHelper = NotchHelper(this, savedNotchMode)
        val hasNotch= notchManager.isConfigurationAvailable()
        val eventDispatcher= EventDispatcher(this, hasNotch,notchManager)
        // The notch helper and the dispatcher reference each other: the dispatcher is built from
        // the helper, then handed back to it.
        notchManager.setNotchMode(eventDispatcher)

        // This activity is registered as both listeners, so onServiceBound/onServiceUnbound and
        // the connection callbacks below arrive here.
        val svcHelper = ServiceBindingHelper(this)
        serviceHelper = svcHelper
        svcHelper.serviceListener = this
        svcHelper.internalListener = this
        // Dialog controller used by onConnected and cleared in onDestroy.
        connectionController = DialogManager(this)
    }

    /**
     * Binds whenever the helper exists and is not already bound, pairing with the unbind in
     * onPause and onStop.
     */
    override fun onResume() {
        super.onResume()
        Logger2.verbose(logTag, String.format("onResume {%s}", this.javaClass.simpleName))
        val svcHelper: ServiceBindingHelper? = serviceHelper
        // Both the null check and the serviceBound check are needed: the helper is absent after
        // onDestroy, and binding twice must be avoided.
        if ((svcHelper != null) && !svcHelper.serviceBound) {
            svcHelper.bindToService()
        }
    }

    override fun onUserUpdated(error: ErrorInfo?) {
        // Substitutes the literal text "null" when there is no error; the same pattern is used by
        // the logging callbacks below.
        val strErrMsg = if ((error != null)) error else "null"
        Logger2.verbose(logTag, String.format("onUserUpdated: error=%s", strErrMsg))
    }

    override fun onAutomaticLoginCompleted(error: ServerError?) {
        Logger2.verbose(logTag, String.format("onAutomaticLoginCompleted: error=%s", error))
    }

    /**
     * Only a non-null error produces user-visible output: its formatted message is shown as a
     * toast.
     */
    override fun onLoginCompleted(error: ErrorInfo?) {
        Logger2.verbose(logTag, String.format("onLoginCompleted: error=%s", error))
        error?.let { errInfo ->
            var msg = errInfo.formatMessage()
            ToastUtils.showMessage(this, msg)
        }
    }

    override fun onLogout(error: ErrorInfo?) {
        val strErrMsg = if ((error != null)) error else "null"
        Logger2.verbose(logTag, String.format("onLogout: error=%s", strErrMsg))
    }

    override fun onUserBadgeSet(refUser: UserRef?, error: ServerError?) {
        val strErrMsg = if ((error != null)) error else "null"
        Logger2.verbose(logTag, String.format("onUserBadgeSet: error=%s", strErrMsg))
    }

    override fun onUserBadgeRemoved(error: ServerError?) {
        val strErrMsg = if ((error != null)) error else "null"
        Logger2.verbose(logTag, String.format("onUserBadgeRemoved: error=%s", strErrMsg))
    }

    override fun onUserVerified(
        refUser: UserInfo?,
        baseUserAssignments: HashMap<*, *>?,
        paramServerError3: ServerError?
    ) {
        val strErrMsg = if ((paramServerError3 != null)) paramServerError3 else "null"
        Logger2.verbose(logTag, String.format("onUserVerified: error=%s", strErrMsg))
    }

    /**
     * Hooks this activity into the bound service as its activity and as every listener slot, then
     * starts authentication.
     */
    override fun onServiceBound(error: ErrorInfo?) {
        Logger2.verbose(logTag, String.format("onServiceBound {%s}", this.javaClass.simpleName))
        val serviceHelper1 = serviceHelper
        // Can be null if the bind completes after onDestroy cleared the helper; the callback then
        // only logs a warning.
        if (serviceHelper1 == null) {
            Logger2.warn(logTag, "onServiceBound: WARN: service helper is null!")
            return
        }
        val state = serviceHelper1.service.isConnected()
        val service: DGMService = serviceHelper1.service
        service.activity = this
        service.authListener = this
        service.fallbackListener = this
        service.connectivityListener = this
        service.activitySlot = this
        // Called last so that authentication results reach the listeners registered just above.
        service.requestAuthentication()
    }

    /**
     * Reverses onServiceBound by clearing each reference the service holds to this activity.
     */
    override fun onServiceUnbound(error: ErrorInfo?) {
        // The references are cleared only on an error-free unbind; when an error is passed they
        // stay set.
        if (error == null) {
            val serviceHelper1 = serviceHelper
            if (serviceHelper1 != null) {
                val service: DGMService = serviceHelper1.service
                service.activity = null
                service.authListener = null
                service.fallbackListener = null
                service.connectivityListener = null
                service.activitySlot = null
            }
        }
    }

    override fun onAnonymizeStatusChange(value: Boolean) {
        Logger2.verbose(
            logTag,
            String.format("onAnonymizeStatusChange: {%s} bolAnonymize=%s", this.javaClass.simpleName, value)
        )
    }

    override fun onServiceBoundCheckConnection() {
        Logger2.verbose(logTag, "onServiceBoundCheckConnection")
    }

    /**
     * Both reliability callbacks only log, at info and warn level respectively.
     */
    override fun onSystemReliable() {
        Logger2.info(logTag, "onSystemReliable")
        Logger2.info(logTag, "onSystemReliable: WARN: no acme bar view")
    }

    override fun onSystemUnreliable() {
        Logger2.warn(logTag, "onSystemUnreliable")
        Logger2.warn(logTag, "onSystemUnreliable: WARN: no acme bar view")
    }

    override fun onPatientFormatChange() {
        Logger2.verbose(
            logTag,
            String.format("onPatientFormatChange: {%s}", this.javaClass.simpleName)
        )
    }

    override fun onDISLabelChange() {
        Logger2.verbose(
            logTag,
            String.format("onDISLabelChange: {%s}", this.javaClass.simpleName)
        )
    }

    override fun onAutoEnableMyPatientsChange(value: String?) {
        Logger2.verbose(
            logTag,
            String.format("onAutoEnableMyPatients: {%s} value{%s}", this.javaClass.simpleName, value)
        )
    }

    override fun onShowDISLabelChange(value: Boolean) {
        Logger2.verbose(
            logTag,
            String.format("onShowDISLabelChange: {%s} value {%s}", this.javaClass.simpleName, value)
        )
    }

    override fun onEnableAvailabilityChange(value: Boolean) {
        Logger2.verbose(
            logTag,
            String.format("onEnableAvailabilityChange: {%s} value{%s}", this.javaClass.simpleName, value)
        )
    }

    override fun onShareModeChange(value: String?) {
        Logger2.verbose(
            logTag,
            String.format("onShareModeChange: {%s} value{%s}", this.javaClass.simpleName, value)
        )
    }

    override fun onNetworkStatus() {
        // No-op
    }

    /**
     * Logs the reliability flag together with the measured latency in milliseconds.
     */
    override fun onNetworkReliabilityChange(lngLatencyMs: Long, isReliable: Boolean) {
        Logger2.verbose(
            logTag,
            String.format(
                "onNetworkReliabilityChange: isReliable=%s, lngLatencyMs=%s",
                isReliable,
                lngLatencyMs
            )
        )
    }

    override fun onBatteryChargeStatusChange(isCharging: Boolean) {
        val hasBarView: Boolean = false
        Logger2.debug(
            logTag,
            String.format(
                "onBatteryChargeStatusChange: isCharging=%s, hasBarView=%s",
                isCharging,
                hasBarView
            )
        )
    }

    override fun onBatteryRegular(value: Int) {
        Logger2.verbose(logTag, String.format("onBatteryRegular: chargeValue=%s", value))
    }

    override fun onRxRegular() { // No-op
    }

    override fun onTxRegular() { // No-op
    }

    override fun onSettingAvailabilityChanged() { // No-op
    }

    /**
     * Posts a ConnectionStatusRunnable with state 0 to the UI thread; onConnected and
     * onDisconnected post 1 and 2 in the same way.
     */
    override fun onConnecting() {
        Logger2.verbose(logTag, "onConnecting")
        val statusTxt: String = getString(2131952358)
        runOnUiThread(ConnectionStatusRunnable(this, 0))
    }

    /**
     * Besides posting state 1, clears the disconnection dialog when it is showing and hides the
     * spinner.
     */
    override fun onConnected() {
        Logger2.verbose(logTag, String.format("onConnected: {%s}", this.javaClass.simpleName))
        val statusTxt = getString(2131952356)
        runOnUiThread(ConnectionStatusRunnable(this, 1))
        // Skipped entirely when the controller is null, which is the case before onCreate and
        // after onDestroy.
        connectionController?.let { ctlr ->
            if (ctlr.isDialogActive(DialogType.DISCONNECTION_INFO)) {
                ctlr.hideDialog(DialogType.DISCONNECTION_INFO)
            }
            connectionController?.hideSpinnerAsync()
        }
    }

    /**
     * Only logs and posts state 2; unlike onConnected, it opens no dialog.
     */
    override fun onDisconnected(error: ErrorInfo?) {
        Logger2.verbose(logTag, String.format("onDisconnected: {%s}", this.javaClass.simpleName))
        runOnUiThread(ConnectionStatusRunnable(this, 2))
    }

    override fun onStart2() { // No-op
    }

    override fun updateCellularStatus(status: BatteryStatus?) { // No-op
    }

    override fun onFinished() { // No-op
    }

    override fun onWebApiConfigurationCompleted() {
        Logger2.verbose(
            logTag,
            String.format("onWebApiConfigurationCompleted: {%s}", this.javaClass.simpleName)
        )
    }

    override fun onBootstrapCompleted() {
        Logger2.verbose(logTag, String.format("onBootstrapCompleted: {%s}", this.javaClass.simpleName))
    }

    override fun onProgress(value: Int) { // No-op
    }

    override fun onUserUniteAssignmentsReceived(baseUserAssignments: Map<*, *>?) {
        Logger2.verbose(logTag, String.format("onUserUniteAssignmentsReceived"))
    }

    /**
     * Shows the text passed in by a caller as a toast on this activity.
     */
    override fun showMessage(mesg: String?) {
        ToastUtils.showMessage(this, mesg)
    }

    override fun updateUserUniteAssignmentsReceived(baseUserAssignments: Map<*, *>?) {
        Logger2.verbose(logTag, String.format("updateUserUniteAssignmentsReceived"))
    }

    companion object {
        const val DEFAULT_STATE: Int = 0x0
    }
}
