/*
 * Base for app modules: holds settings copied from a ModuleDescriptor, the latest CommandResponse,
 * a numeric status, and links to the ModuleManager and host controller. Its lifecycle hooks do
 * nothing or only log, and subclasses override them. loadConfig should run before the launch
 * helpers, because it builds intentTarget and launcher from the class name and two descriptor
 * flags, and createLaunchIntent and createModuleIntent return null while those are null.
 * Preference, icon and asset lookups reach the service through serviceHolder's holder cast to
 * DGMService, so serviceHolder must be set first; only context tolerates it being null.
 */
package app.modules2

import app.archive.Logger2
import app.backpress.BottomNavMenuController
import app.backpress.DispatchLambda
import app.backpress.ModuleKey
import app.carousel.TaskRunnable
import app.collections.ViewUtils
import app.common.CallbackHandler
import app.dataset.details.CallbackHolder
import app.dispatch2.CommandReceiver
import app.error.ErrorInfo
import app.modules.ModuleManager
import app.prefs.AppPreferences
import app.settings2.PropertyEntry
import xml.CommandResponse
import xml.ParsedMessage
import moduleinfo.ModuleInfo
import com.dorsaza.app.digistatmobile.service.DGMService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Looper
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

abstract class ModuleBase : CommandReceiver {
    @JvmField
    var title: String? = null
    @JvmField var identifier: String? = null
    @JvmField
    var iconPath: String? = null
    @JvmField
    var description: String? = null
    @JvmField
    var version: String? = null
    @JvmField var category: String? = null
    @JvmField var className: String? = null
    /**
     * The getter copies command text into the backing field only while a command exists and
     * isCommandPending is false. Otherwise it returns whatever was stored last, such as the value
     * reset assigns. A positive code is prefixed: code 7 with text Denied yields [7] Denied, while
     * a code of 0 or below leaves the text unchanged.
     */
    open var label: String? = null
        get() {
            if (!isCommandPending()) {
                val commandResponse = command
                if (commandResponse != null) {
                    var text = commandResponse.text
                    val code = commandResponse.code
                    if (code > 0) {
                        try {
                            text = String.format("[%d] %s", *arrayOf<Any?>(Integer.valueOf(code), text))
                        } catch (ignore: Exception) {
                            // en caso de que falle el formato del texto
                        }
                    }
                    field = text
                }
            }
            return field
        }
    @JvmField
    var currentStatus = 0
    @JvmField
    var pendingStatus: Int = 0
    var errorStatus: Int = 0
    /**
     * Copied from descriptor.sortOrder. When loadConfig builds a launch target this becomes its
     * flag bits, where bit 1 demands a bed id and bit 2 a patient id.
     */
    @JvmField
    var moduleType = 0
    @JvmField
    var enabled = false
    @JvmField
    var hidden: Boolean = false
    @JvmField
    var order: Int = 0
    @JvmField
    var serviceHolder: ModuleManager? = null
    @JvmField
    var command: CommandResponse? = null
    /**
     * TimerHeap serves here as a plain holder: nodes carries the module Class and size carries
     * moduleType's flag bits, both read by createLaunchIntent.
     */
    @JvmField
    var intentTarget: TimerHeap? = null
    /**
     * Its owner holds the Class that createModuleIntent targets; null makes that method return
     * null.
     */
    @JvmField
    var launcher: CallbackHolder? = null
    @JvmField
    var listener: Any? = null
    @JvmField
    var hostActivity: BottomNavMenuController? = null
    /**
     * Created in the constructor; unsubscribe removes the first equal entry and does nothing if
     * none matches.
     */
    @JvmField
    val subscriptions: ArrayList<Any?>

    open fun onBootstrapCompleted(
        error: ErrorInfo?
    ) {
        Logger2.verbose(
            "c",
            String.format(
                "onBootstrapCompleted: {%s} error=%s",
                *arrayOf<Any?>(javaClass.simpleName, error)
            )
        )
    }

    open fun onBootstrapFinished(error: ErrorInfo?) {}

    open fun onLogout(error: ErrorInfo?) {
        Logger2.verbose(
            "c",
            String.format(
                "onLogout: {%s} error=%s",
                *arrayOf<Any?>(javaClass.simpleName, error)
            )
        )
    }

    open fun onLoginCompleted(error: ErrorInfo?) {
        Logger2.verbose(
            "c",
            String.format(
                "onLoginCompleted: {%s} error=%s",
                *arrayOf<Any?>(javaClass.simpleName, error)
            )
        )
    }

    open fun onNotificationClicked() {
        Logger2.verbose("c", "onNotificationClicked")
    }

    open fun onDataUpdated(propertyEntry: PropertyEntry) {}
    open fun onActiveChanged(isActive: Boolean) {}

    open fun onWebApiConfiguration(moduleInfo: ModuleInfo) {
        Logger2.verbose(
            "c",
            "onWebApiConfiguration: " + javaClass.simpleName
        )
    }

    open fun onStart() {}
    open fun onConnected() {}
    /**
     * command is cleared first, so onReset already sees no command and a later label read cannot
     * refill the label from the old response.
     */
    open fun reset() {
        command = null
        onReset()
        label = ""
        currentStatus = 0
    }

    /**
     * Stores the status at once. If hostActivity is set, it runs a DispatchLambda for it inline on
     * the main thread, or posts it through runOnUiThread from any other thread; without
     * hostActivity only the field changes.
     */
    fun setStatus(status: Int) {
        currentStatus = status
        val activityStatusChange = hostActivity
        if (activityStatusChange != null) {
            val statusChange = DispatchLambda(
                0, activityStatusChange,
                this
            )
            if (Looper.myLooper() == Looper.getMainLooper()) statusChange.invoke()
            else activityStatusChange.activity.runOnUiThread(
                TaskRunnable(
                    2,
                    statusChange
                )
            )
        }
    }
    open fun onServiceUnbound(
        service: DGMService?
    ) {
        listener = null
    }
    open fun isEnabled(): Boolean {
        return enabled
    }
    open fun setServiceHolder(l: ModuleManager) {
        serviceHolder = l
    }

    open fun onDestroy() {}

    fun unsubscribe(o: Any?) {
        Logger2.verbose("c", "unsubscribe")
        subscriptions.remove(o)
    }
    open fun updateWidget() {
        Logger2.debug("c", "updateWidget: {" + javaClass.simpleName + "}")
    }

    open fun onReset() {}

    /**
     * Returns null unless loadConfig created a launcher. Bed and patient ids go into the extras
     * bundle even when null, while command and its parameters go in only when non-empty. The
     * bundle is attached under MODULE_ACTION_ID, with launcher.owner as the target class.
     */
    fun createModuleIntent(
        bedId: String?,
        patientId: String?,
        command: String?,
        commandParams: String?
    ): Intent? {
        if (launcher != null) {
            val baseContext = context
            val extras = Bundle()
            extras.putString("MODULE_ACTION_BED_ID", bedId)
            extras.putString("MODULE_ACTION_PATIENT_ID", patientId)
            if (!(command == null || command.isEmpty())) {
                extras.putString("MODULE_ACTION_COMMAND", command)
            }
            if (!(commandParams == null || commandParams.isEmpty())) {
                extras.putString("MODULE_ACTION_COMMAND_PARAMS", commandParams)
            }
            val intent = Intent()
            intent.setClass(baseContext, launcher!!.owner as Class<*>)
            intent.putExtra("MODULE_ACTION_ID", extras)
            // FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP
            intent.setFlags(603979776)

            return intent
        }
        return null
    }

    /**
     * Only the exact stored string 1 counts as visible, so a missing key or any other value gives
     * false; serviceHolder must be set or the !! throws.
     */
    fun isRackDeviceVisible(): Boolean {
        val preferences = AppPreferences.getInstance(
            (
                serviceHolder!!
                    .holder as DGMService
            )
                .applicationContext
        )
        return (preferences.holder as SharedPreferences).getString(
            "ShowRackDevice",
            ""
        ) == "1"
    }

    val context: Context?
        get() {
            // Null when serviceHolder is not set.
            return if (serviceHolder != null) {
                (serviceHolder!!.holder as DGMService).baseContext
            } else null
        }
    /**
     * Opens iconPath from the service assets. Any failure inside the try, including a null
     * serviceHolder or iconPath tripping !!, is logged and yields null, and use closes the stream
     * either way.
     */
    fun loadIcon(): Drawable? {
        val drawable = try {
            (
                serviceHolder!!
                    .holder as DGMService
            ).assets.open(
                iconPath!!
            ).use { stream ->
                Drawable.createFromStream(stream, null)
            }
        } catch (e: Exception) {
            Logger2.error(
                "c",
                "Cannot load module icon $iconPath: " + e.message
            )
            null
        }
        return drawable
    }

    open fun hasCommand(): Boolean {
        return command != null
    }
    /**
     * Returns null when no launch target exists, or when an id its flag bits demand is missing or
     * empty. Example: size 3 with patientId null returns null; size 0 with both ids null builds an
     * intent whose bundle is empty.
     */
    fun createLaunchIntent(
        bedId: String?,
        patientId: String?
    ): Intent? {
        return if (intentTarget == null) {
            null
        } else {
            val baseContext = context
            if (intentTarget!!.size and 1 != 0)
            {
                if (bedId == null || bedId.isEmpty()) {
                    return null
                }
            }
            if (intentTarget!!.size and 2 != 0)
            {
                if (patientId == null || patientId.isEmpty()) {
                    return null
                }
            }
            val extras = Bundle()
            if (!(bedId == null || bedId.isEmpty())) {
                extras.putString("MODULE_BED_ID", bedId)
            }
            if (!(patientId == null || patientId.isEmpty())) {
                extras.putString("MODULE_PATIENT_ID", patientId)
            }
            val intent = Intent()
            intent.setClass(baseContext, intentTarget!!.nodes as Class<*>)
            intent.putExtra("MODULE_BUNDLE_ID", extras)
            // FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP
            intent.setFlags(603979776)
            intent
        }
    }

    /**
     * Resolves className by reflection and returns null when it is null, empty or names no
     * loadable class, printing the stack trace in that last case. Errors other than
     * ClassNotFoundException, such as a failing static initializer, propagate.
     */
    fun getModuleClass(): Class<*>? {
        var cls: Class<*>? = null
        if (className != null && !className!!.isEmpty()) {
            try {
                if (className != null) cls = Class.forName(className)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }
        return cls
    }

    /** True once the server's ModuleAuthorization reply for this module came back OK. */
    open fun isCommandPending(): Boolean {
        // Requires a command whose isOk is true; the label getter refreshes its text only when
        // this returns false.
        return command != null && command!!.isOk()
    }
    open fun getMenuItems(): ArrayList<Any> {
        return ArrayList()
    }

    /**
     * Parses the NavigationBarConfiguration preference as XML and makes a ModuleKey for each Item
     * whose Module attribute is in modulesMap, adding it to keys in document order and to modules
     * by name. position counts every Item, known or not, so Items VOICE, UNKNOWN, BCMA get
     * positions 1 and 3. A repeated Module replaces the map entry, but both copies stay in keys.
     */
    fun loadNavigationConfiguration(): CallbackHandler {
        val preferences = AppPreferences.getInstance(
            (
                serviceHolder!!
                    .holder as DGMService
            )
                .applicationContext
        )
        val result = CallbackHandler(1)
        val keys: ArrayList<ModuleKey> =
            ArrayList<ModuleKey>()
        val modules = LinkedHashMap<String, ModuleKey>()
        val modulesMap = mapOf<String, Int>(
            Pair("SMARTCENTRALMOBILE", com.dorsaza.app.digistatmobile.R.drawable.app_icon_fennelia),
            Pair("VITALSMOBILE", com.dorsaza.app.digistatmobile.R.drawable.app_icon_vital),
            Pair("IDENTITY", com.dorsaza.app.digistatmobile.R.drawable.app_icon_identity),
            Pair("COLLECT", com.dorsaza.app.digistatmobile.R.drawable.app_icon_collect),
            Pair("BCMA", com.dorsaza.app.digistatmobile.R.drawable.app_icon_bcma),
            Pair("ONLINEMOBILE", com.dorsaza.app.digistatmobile.R.drawable.app_icon_online),
            Pair("ZENTALIN", com.dorsaza.app.digistatmobile.R.drawable.app_icon_cdss),
            Pair("DIARYMOBILE", com.dorsaza.app.digistatmobile.R.drawable.app_icon_diary),
            Pair("ALARMSTATISTICSMOBILE", com.dorsaza.app.digistatmobile.R.drawable.app_icon_alarm_stat),
            Pair(
                "INDICATIONSMOBILE",
                com.dorsaza.app.digistatmobile.R.drawable.app_icon_indications
            ),
            Pair("VOICE", com.dorsaza.app.digistatmobile.R.drawable.app_icon_voice)
        )
        // The containers are attached before parsing, so a blank preference or a parse failure
        // still returns the handler with whatever was collected, possibly nothing.
        result.target = keys
        result.arg = modules
        result.extra = modulesMap
        val xpp: String? = (preferences.holder as SharedPreferences).getString(
            "NavigationBarConfiguration",
            ""
        )
        if (!(xpp == null || xpp.isBlank())) {
            val xmlFactoryObject = XmlPullParserFactory.newInstance()
            xmlFactoryObject.isNamespaceAware = true
            val parser = xmlFactoryObject.newPullParser()
            parser.setInput(StringReader(xpp))
            var position = 1
            try {
                // Any exception, including an Item missing its Module attribute where !! throws,
                // stops the loop silently and keeps the entries added so far.
                while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                    val name = parser.getName()
                    when (parser.getEventType()) {
                        XmlPullParser.START_TAG -> {
                            if (name == "Item") {
                                val module =
                                    parser.getAttributeValue(null, "Module")!!
                                val moduleVal = modulesMap.get(module)
                                if (moduleVal != null) {
                                    val label =
                                        parser.getAttributeValue(null, "Label")
                                    val moduleKey =
                                        ModuleKey(moduleVal, position, label, module)
                                    keys.add(moduleKey)
                                    modules.put(module, moduleKey)
                                }
                                position++
                            }
                        }
                        else -> {}
                    }
                    parser.next()
                }
            } catch (ignore: Exception) {
            }
        }
        return result
    }

    /**
     * A missing key reads as the default 0, and a value that does not parse as an Int logs a
     * warning and returns -1; serviceHolder must be set.
     */
    fun getShareMode(): Int {
        val preferences = AppPreferences.getInstance(
            (
                serviceHolder!!
                    .holder as DGMService
                )
                .applicationContext
        )
        var mode: Int
        val modeString: String? = (preferences.holder as SharedPreferences).getString("ShareMode", "0")
        mode = try {
            modeString!!.toInt()
        } catch (e: Exception) {
            Logger2.warn(
                "c",
                "getShareMode WARN: ShareMode system option does not represent a valid number"
            )
            -1
        }
        return mode
    }

    fun hasListener(): Boolean {
        return listener != null
    }
    /**
     * Only logs the listener and returns false; subclasses that act on messages override this.
     */
    override fun receive(message: ParsedMessage): Boolean {
        Logger2.verbose("c", String.format("onCommandReceived: listener=%s", *arrayOf<Any?>(listener)))
        return false
    }
    open fun isCommandRunning(): Boolean {
        // False with no command; otherwise true for every code except 124.
        return command != null && command!!.code != 124
    }

    final override fun toString(): String {
        return javaClass.simpleName
    }

    /**
     * Each field is copied from the descriptor field on the same line. The descriptor's names differ
     * from the module's, so keep the pairing as written.
     */
    fun loadConfig(descriptor: ModuleDescriptor) {
        // Each call overwrites these fields and also reassigns intentTarget and launcher, so the
        // module reflects only the latest descriptor.
        title = descriptor.title
        identifier = descriptor.moduleName
        iconPath = descriptor.subtitle
        description = descriptor.version
        version = descriptor.packageName
        category = descriptor.url
        className = descriptor.iconUrl
        moduleType = descriptor.sortOrder
        enabled = descriptor.favorite
        order = descriptor.darkAssetPath
        hidden = descriptor.overridePath
        // A local val lets Kotlin smart-cast to non-null in the checks below, which a mutable
        // property would not allow.
        val className = className
        // A launch target is built only when displayTitle is "true" (ignoring case) and a class
        // name is present.
        if (descriptor.displayTitle
            .equals("true", true as Boolean) && className != null && !className.isEmpty()
        ) {
            // nodes receives the resolved class, which is null if the class cannot be loaded, and
            // size receives moduleType as the flag bits createLaunchIntent tests.
            intentTarget = TimerHeap()
            intentTarget!!.size = 0
            intentTarget!!.nodes = null
            intentTarget!!.nodes = getModuleClass()
            intentTarget!!.size = moduleType
        } else {
            intentTarget = null
        }
        val actionFlag = descriptor.assetPath

        // Same rule as the launch target, keyed on descriptor.assetPath; launcher.owner may still
        // end up null if the class cannot be loaded.
        if (actionFlag.equals("true", true as Boolean) && className != null && !className.isEmpty()) {
            launcher = CallbackHolder(24)
            launcher!!.owner = getModuleClass()
        } else {
            launcher = null
        }
    }

    constructor() {
        subscriptions = ArrayList()
    }
}
