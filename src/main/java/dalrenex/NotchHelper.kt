/*
 * Packs several unrelated roles into one class: each constructor picks a role, records it in mode
 * and loads the untyped fields holder, store and timeout with that role's objects. The methods
 * cast those fields without checking mode, so each method must only be called on an instance built
 * by the matching constructor. The activity role reads notch settings through EvveTia and applies
 * a window cutout mode. The timer role stamps request times and schedules delayed status checks.
 * Other roles search a header list, deliver download results to the UI thread, or render a status
 * line.
 */
package dalrenex

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import androidx.activity.ComponentActivity
import app.archive.Logger2
import app.clicks.DispatchRunnable
import app.common.CallbackHandler
import app.dgm.util.NullableValueField
import app.dgm.util.ValueField
import app.error.ErrorInfo
import app.media.MediaEntry
import app.ui.dispatch.TaskDispatcher
import app.ui.util2.CountdownTimer
import app.ui.util2.LayoutCallback
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule
import okhttp3.Protocol
import identity.ui.PatientItemHolder
import evvetia.EvveTia
import utils.ToastUtils
import resource.ResourceDownloadListener
import resource.ResourceInfo
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * mode decides what the other fields hold. 5 holds a protocol, status code and message. 2 holds a
 * header list. MODE_DEFAULT holds a EvveTia and the activity, or a timestamp and a timer. 4
 * holds a string and an item holder.
 */
class NotchHelper : ResourceDownloadListener {

    /** Represents the type of this instance. */
    val mode: Int

    /**
     * Delay before status check is executed; the notch mode or the status code in the other modes.
     */
    @JvmField
    var timeout = 0

    /**
     * Role-dependent: a Protocol, a NullableValueField, an AtomicLong timestamp, an EvveTia or a
     * String, depending on the constructor used.
     */
    @JvmField
    var holder: Any? = null

    /**
     * Role-dependent: the message String, the header ArrayList, a CountdownTimer, a WeakReference
     * to the activity or a PatientItemHolder.
     */
    var store: Any? = null

    /**
     * Status-line role; for example Protocol.HTTP_2, 404 and "Not Found" print as "HTTP/1.1 404
     * Not Found", because toString writes HTTP/1.1 for every protocol other than HTTP_1_0.
     */
    constructor(protocol: Protocol, code: Int, message: String) {
        mode = 5
        holder = protocol
        timeout = code
        store = message
    }

    /** Creates a new helper. */
    constructor(m: Int) {
        mode = m
        // Case 3 leaves every field null and timeout 0. Any value other than 2 or 3, including 0
        // and 5, gets the timestamp-and-timer setup. Timeout then stays 0 until a caller assigns
        // it, and runStatusCheck schedules nothing while it is 0.
        when (m) {
            2 -> {
                val First = NullableValueField()
                First.value = ""
                holder = First
                store = ArrayList<Any>()
            }
            3 -> {
                // nothing to initialize
            }
            else -> {
                // A zero counter means no check has been stamped yet; reset returns it to this
                // state.
                holder = AtomicLong(0)
                timeout = 0
                store = CountdownTimer()
            }
        }
    }

    /** Creates a Notch helper with a reference to the activity. */
    constructor(activity: ComponentActivity, notchMode: Int) {
        // The EvveTia is fully built and has read its preferences before it is stored in holder.
        // The notch mode is kept in timeout and read later by setNotchMode.
        mode = MODE_DEFAULT
        store = null

        timeout = 0
        // Held weakly so the helper does not keep the activity alive; setNotchMode dereferences it
        // when it runs.
        store = WeakReference(activity)
        val state = EvveTia()
        state.configLoaded = false
        // This private preferences file supplies the serialized cutout rect and areas that
        // readPreferences parses.
        state.holder = activity.getSharedPreferences("NOTCH_PREFS", Context.MODE_PRIVATE)
        state.cutOutRect = Rect()
        state.delegate = ArrayList<BoundingRect>()
        state.readPreferences()
        holder = state
        timeout = notchMode
        // Screen size is written into static fields of BoundingRect, so it is shared by every
        // instance and the latest activity helper wins. Height uses getRealSize, which includes
        // system decoration areas, while width comes from the resource display metrics.
        BoundingRect.screenWidth = activity.getResources().getDisplayMetrics().widthPixels
        val size = Point()
        activity.getWindowManager().getDefaultDisplay().getRealSize(size)
        BoundingRect.screenHeight = size.y
        Logger2.verbose(
            "a",
            String.format(
                Locale.getDefault(),
                "UMSNotchHelper: mode=%d, screen=%dx%d",
                notchMode,
                BoundingRect.screenWidth,
                BoundingRect.screenHeight
            )
        )
    }

    /** Creates a new helper bound to an item holder. */
    constructor(client: PatientItemHolder, str: String, timeout: Int) {
        mode = 4
        holder = str
        this.timeout = timeout
        store = client
    }
    /**
     * Case-insensitive linear search over the header list, returning the first match, or null when
     * nothing matches or the list is empty; header role only.
     */
    fun findHeader(match: String): ValueField? {
        for (currentMatch in (store as ArrayList<ValueField>)) {
            if (currentMatch.value.equals(match,true)) {
                return currentMatch
            }
        }
        return null
    }
    /**
     * Applies the same case-insensitive test as findHeader but reports only whether a match
     * exists.
     */
    fun hasHeader(str: String): Boolean {
        val iterator: MutableIterator<ValueField>
        iterator = (store as ArrayList<ValueField>).iterator()
        while (iterator.hasNext()) {
            val entry: ValueField = iterator.next()
            if (entry.value.equals(
                    str,
                    true
                )
            ) {
                return true
            }
        }
        return false
    }



    /** @return true if the preferences were read and contain bounding rects. */
    fun isConfigurationAvailable(): Boolean {
        // False until readPreferences has completed and parsed at least one area; a stored cutout
        // rect alone does not count.
        val state: EvveTia = holder as EvveTia
        val ret: Boolean = state.configLoaded && (state.delegate as ArrayList<*>).size > 0
        Logger2.verbose(
            "a",
            java.lang.String.format(
                "isConfigurationAvailable: ret=%s, boundingRects=%s",
                ret,
                state.delegate as ArrayList<*>
            )
        )
        return ret
    }

    /**
     * Clears the last check timestamp and replaces the timer with a new one.
     */
    fun reset() {
        (holder as AtomicLong).set(0)
        (store as CountdownTimer).stop()
        // The old timer is stopped before it is replaced, so a check it has already scheduled does
        // not run after reset.
        store = CountdownTimer()
    }

    fun runStatusCheck(request: MediaEntry, module: ResourceModule) {
        // The same value fills both the delay and timeout slots of the log message.
        val delay = timeout
        Logger2.verbose(
            "a",
            String.format(
                Locale.getDefault(),
                SYMBOL_TIMEOUT,
                delay,
                timeout,
                request,
                module
            )
        )


        // Save timestamp of the request
        stampLastCheck(request)
        // The request is stamped before this test, so even with a zero delay request.lastUpdated
        // is refreshed. Only the scheduling is skipped; otherwise a TaskDispatcher with code 1,
        // the module and the request is queued on the current timer after delay.
        if (delay == 0) {
            Logger2.warn("a", "runStatusCheck: WARN: delay is zero!")
            return
        }

        (store as CountdownTimer).scheduleDelayed(
            delay, TaskDispatcher(
                1,
                module,
                request
            )
        )
    }

    /**
     * Writes the current time into the shared counter, then copies that same value onto the
     * request so both agree. A later reset clears only the counter, not the request.
     */
    fun stampLastCheck(request: MediaEntry) {
        val lastUpdatedAtomic: AtomicLong = holder as AtomicLong

        // set timestamp for the last query
        lastUpdatedAtomic.set(System.currentTimeMillis())

        // and assign the value to the request info
        request.lastUpdated = lastUpdatedAtomic.get()
    }

    /**
     * Item-holder role. Errors are only logged. A successful result is posted to the UI thread as
     * a DispatchRunnable carrying this helper and the resource, but only while the item still has
     * an activity and is not detached; otherwise the result is dropped.
     */
    override fun onDownloadResult(resource: ResourceInfo, error: ErrorInfo?) {
        if (error != null) {
            Logger2.warn("D", java.lang.String.format("onResourceDownloaded: error=%s", error))
            return
        }
        val itemHolder = store as PatientItemHolder
        if (itemHolder.item.getActivity() != null) {
            if (!itemHolder.item.isDetached()) {
                itemHolder.item.getActivity()!!.runOnUiThread(
                    DispatchRunnable(23,this,resource)
                )
            }
        }
    }

    /**
     * Applies the cutout mode of the window for the configured notch mode.
     */
    fun setNotchMode(callback: LayoutCallback) {
        // Display cutout modes exist from Android P (API 28); on older levels the call only writes
        // a debug log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val activity: Activity =
                (store as WeakReference<Activity>).get() as Activity

            // apply settings using given mode
            Logger2.verbose(
                "a",
                java.lang.String.format(
                    Locale.getDefault(),
                    SYMBOL_NOTCHMODE,
                    timeout,
                    activity.javaClass.getSimpleName()
                )
            )
            // Notch mode 1 selects SHORT_EDGES, letting the window extend into the cutout on the
            // short edges; every other value, including 0 and 2, selects NEVER.
            when (timeout) {
                1 -> activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else -> activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            }

            // Mode 2 stops after forcing NEVER; every other mode goes on to post a layout callback
            // on the activity.
            if (timeout == 2) {
                Logger2.info("a", "setNotchMode: force mode notch disabled")
                return
            }

            val layoutHandler = CallbackHandler(this, activity, 8, callback)
            ToastUtils.post(activity, Runnable { layoutHandler.onLayoutReady() }, null)
        } else {
            Logger2.debug(
                "a",
                SYMBOL_NOT_AVAILABLE
            )
        }
    }

    override fun toString(): String {
        when (this.mode) {
            5 -> {
                return StringBuilder().apply {
                    // Status-line role only: any other mode falls back to the default Object
                    // representation.
                    if ((holder as Protocol?) == Protocol.HTTP_1_0) {
                        append("HTTP/1.0")
                    } else {
                        append("HTTP/1.1")
                    }
                    append(' ').append(timeout).append(' ').append(store as String?)
                }.toString()
            }
            else -> return super.toString()
        }
    }

    companion object {

        /**
         * Matches the role set by the activity constructor; MODE_HEADERS is the value that selects
         * the header-list branch of the Int constructor.
         */
        const val MODE_DEFAULT: Int = 0

        const val MODE_HEADERS: Int = 2

        /**
         * Takes the delay, timeout, request and listener, in that order, from runStatusCheck.
         */
        private const val SYMBOL_TIMEOUT: String = "runStatusCheck: delay=%d, timeout=%d, request=%s, listener=%s"

        private  const val SYMBOL_NOTCHMODE: String = "setNotchMode: mode=%d {%s}"

        private  const val SYMBOL_NOT_AVAILABLE: String =
            "setNotchMode: DEBUG: not available for current api level"
    }
}
