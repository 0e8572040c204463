package app.motion

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Menu
import androidx.core.content.ContextCompat
import app.archive.Logger2
import app.chart.ChartController
import app.collections3.ArrayListBuilder
import app.context.CoroutineContextElement
import app.context.EmptyContext
import com.dorsaza.commonlib.exception.CodedError
import cryptoconfig.CryptoConfig
import java.io.InputStream
import java.util.TimeZone

/**
 * Base of the small callback, source and connection classes that are told apart by their kind,
 * and the screen, time zone and chart helpers shared by the activities and fragments.
 */
open class MotionUtils(val kind: Int) {

    open fun collectEntries(dataMap: HashMap<*, *>): List<*> {
        throw UnsupportedOperationException("collectEntries: kind $kind")
    }

    open fun loadFromStream(responseStream: InputStream?, error: CodedError?) {
        throw UnsupportedOperationException("loadFromStream: kind $kind")
    }

    open fun deliver(result: Any?, error: CodedError?) {
        throw UnsupportedOperationException("deliver: kind $kind")
    }

    open fun createDescriptor(): CryptoConfig {
        throw UnsupportedOperationException("createDescriptor: kind $kind")
    }

    open fun isReady(): Boolean = false

    open fun isBlockedName(data: String?): Boolean = false

    open fun isAllowedName(data: String?): Boolean = false

    open fun getDuration(): Long = -1L

    open fun setMode(milliseconds: Int) {
    }

    open fun releaseWakeLock(wakeLock: android.os.PowerManager.WakeLock?) {
    }

    open fun isLocked(): Boolean = false

    open fun reset() {
    }

    open fun applySettings(listener: socket.pool.ConnectionListener?) {
    }

    open fun setActive(flag: Boolean) {
    }

    open fun refresh() {
    }

    companion object {
        private const val TAG = "MotionUtils"

        /** Size of one home screen widget cell in dp, with the launcher's margin. */
        private const val WIDGET_CELL_DP = 70
        private const val WIDGET_MARGIN_DP = 30

        /** Smallest width in dp from which the screen counts as wide. */
        private const val WIDE_SCREEN_DP = 600

        @JvmStatic
        fun dpToPixels(context: Context, dp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

        @JvmStatic
        fun getDrawableOrNull(context: Context?, resId: Int): Drawable? {
            if (context == null) return null
            return try {
                ContextCompat.getDrawable(context, resId)
            } catch (e: Exception) {
                Logger2.warn(TAG, "getDrawableOrNull: no drawable $resId: ${e.message}")
                null
            }
        }

        /** Offset of the device time zone from UTC at the given instant, in milliseconds. */
        @JvmStatic
        fun getTimeZoneOffset(timestamp: Long): Int = TimeZone.getDefault().getOffset(timestamp)

        /** Offset of the device time zone from UTC at the given instant, in whole hours. */
        @JvmStatic
        fun getTimeZoneOffsetHours(timestamp: Long): Int = getTimeZoneOffset(timestamp) / 3600000

        /** Number of widget cells that a size in dp spans, at least one. */
        @JvmStatic
        fun computeStepCount(sizeDp: Int): Int = maxOf(1, (sizeDp + WIDGET_MARGIN_DP) / WIDGET_CELL_DP)

        /** True on a tablet-sized screen, where the bar view keeps its edge margins. */
        @JvmStatic
        fun isWideScreen(context: Context): Boolean {
            val configuration: Configuration = context.resources.configuration
            return configuration.smallestScreenWidthDp >= WIDE_SCREEN_DP
        }

        @JvmStatic
        fun <T> singletonListOf(element: T): List<T> = java.util.Collections.singletonList(element)

        /** The lookups of [elements] that can find something, that is all but [EmptyContext]. */
        @JvmStatic
        fun filterValid(elements: List<CoroutineContextElement>): ArrayListBuilder<CoroutineContextElement> {
            val result = ArrayListBuilder<CoroutineContextElement>()
            for (element in elements) {
                if (element !== EmptyContext.INSTANCE) {
                    result.add(element)
                }
            }
            return result
        }

        /** Tints the icon of the menu item with the given id, if it has one. */
        @JvmStatic
        fun tintMenuItemIcon(menu: Menu, itemId: Int, color: Int) {
            val icon = menu.findItem(itemId)?.icon ?: return
            val tinted = icon.mutate()
            tinted.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            menu.findItem(itemId).icon = tinted
        }

        /** Draws the activity's window content into a new bitmap; null if there is none. */
        @JvmStatic
        fun captureWindowBitmap(activity: Activity?): Bitmap? {
            val root = activity?.window?.decorView?.rootView ?: return null
            if (root.width <= 0 || root.height <= 0) {
                Logger2.warn(TAG, "captureWindowBitmap: view has no size")
                return null
            }
            return try {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                bitmap
            } catch (e: OutOfMemoryError) {
                Logger2.error(TAG, "captureWindowBitmap: ${e.message}")
                null
            }
        }

        /**
         * The shared chart settings of the online pages, made on first use from the application
         * context; null without a context.
         */
        @JvmStatic
        fun getChartManager(context: Context?): ChartController? {
            ChartController.instance?.let { return it }
            if (context == null) return null
            synchronized(ChartController::class.java) {
                if (ChartController.instance == null) {
                    ChartController.instance = ChartController(context.applicationContext ?: context)
                }
                return ChartController.instance
            }
        }

        /** Checks that the call passes one argument for each parameter of the member. */
        @JvmStatic
        fun checkArgumentCount(accessor: reflect.AbstractMemberAccessor, arguments: Array<Any?>) {
            val expected = accessor.getParameterTypes().size
            if (expected != arguments.size) {
                throw IllegalArgumentException(
                    "Callable expects $expected arguments, but ${arguments.size} were provided."
                )
            }
        }
    }
}
