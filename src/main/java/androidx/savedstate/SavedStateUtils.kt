/*
 * Stateless helpers shared across the app: id mappings, layout inflation through the parent view's
 * context, and Logger2 wrappers that format a trimmed argument array. Also checks that throw when
 * a value is zero, and keyboard handling for groups of edit fields. No state is kept, so call
 * order never matters.
 */
package androidx.savedstate

import app.carousel.TaskRunnable

import app.archive.Logger2

import android.content.ContentProviderClient
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.google.android.material.internal.ViewUtils

import app.chart.data.ChartData

import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ExecutorService

import kotlin.jvm.internal.Intrinsics

public object SavedStateUtils {
    /**
     * Input 0 gives 2 and input 1 gives 3. Any other value, for example 7, logs a warning naming 7
     * and returns 1.
     */
    public fun mapCollectMode(input: Int): Int {
        if (input == 0) {
            return 2
        }
        if (input == 1) {
            return 3
        }
        Logger2.warn("a", String.format(Locale.getDefault(), "get: WARN: Unhandled COLLECT_MODE '%d' !", input))
        return 1
    }

    /**
     * The Nothing return type lets callers use this where an expression is required, because it
     * never returns normally.
     */
    public fun keyOrValueNotFound(key: String): Nothing {
        SavedStateReaderKt.keyOrValueNotFoundError(key)
    }

    /**
     * The controller supplies only the Context. When root is non-null and attachToRoot is true,
     * LayoutInflater returns root rather than the inflated view.
     */
    public fun inflateView(controller: ViewGroup, resource: Int, root: ViewGroup?, attachToRoot: Boolean): View {
        val invalidDialog = LayoutInflater.from(controller.getContext()).inflate(resource, root, attachToRoot)
        return invalidDialog
    }

    public fun inflateViewChecked(controller: ViewGroup, resourceName: String, resource: Int, root: ViewGroup?, attachToRoot: Boolean): View {
        val view = LayoutInflater.from(controller.getContext()).inflate(resource, root, attachToRoot)
        return view
    }

    public fun concatFour(first: String, second: String, third: String, fourth: String): String {
        return first + second + third + fourth
    }

    public fun readString(chartData: ChartData, key: String): String {
        val result = chartData.toString()
        return result
    }

    // Throws a NullPointerException when value is 0.
    public fun requireNonNull(value: Int, message: String) {
        if (value == 0) {
            Intrinsics.checkNotNullParameter(null, message)
        }
    }

    /**
     * The runtime type decides the call. AutoCloseable is tested first, so release() runs only
     * when neither of the first two types matches.
     */
    @Throws(Exception::class)
    public fun closeResource(cursor: ContentProviderClient) {
        if (cursor is AutoCloseable) {
            cursor.close()
        } else if (cursor is ExecutorService) {
            cursor.shutdown()
        } else {
            cursor.release()
        }
    }

    /**
     * Arrays.copyOf trims the arguments to count, or pads them with nulls past their length. For
     * example, three arguments with count 2 pass only the first two to String.format in the
     * default locale. A negative count throws NegativeArraySizeException.
     */
    public fun logDebug(format: String, count: Int, tag: String, argumentsArray: Array<Any?>) {
        val formatArgs = Arrays.copyOf(argumentsArray, count)
        Logger2.debug(tag, String.format(format, *formatArgs))
    }

    /**
     * Trims arguments like logDebug, formats with the given locale, and writes at verbose level.
     */
    public fun logInfoLocalized(argumentsArray: Array<Any?>, count: Int, locale: Locale, format: String, tag: String) {
        val formatArgs = Arrays.copyOf(argumentsArray, count)
        Logger2.verbose(tag, String.format(locale, format, *formatArgs))
    }

    // Throws a NullPointerException when value is 0.
    public fun requireNotNullMessage(value: Int, message: String) {
        if (value == 0) {
            Intrinsics.checkNotNullExpressionValue(null, message)
        }
    }

    public fun logWarn(format: String, count: Int, tag: String, argumentsArray: Array<Any?>) {
        val formatArgs = Arrays.copyOf(argumentsArray, count)
        Logger2.warn(tag, String.format(format, *formatArgs))
    }

    public fun logWarnLocalized(argumentsArray: Array<Any?>, count: Int, locale: Locale, format: String, tag: String) {
        val formatArgs = Arrays.copyOf(argumentsArray, count)
        Logger2.warn(tag, String.format(locale, format, *formatArgs))
    }

    /**
     * Writes at verbose level using the default locale.
     */
    public fun logInfo(format: String, count: Int, tag: String, argumentsArray: Array<Any?>) {
        val formatArgs = Arrays.copyOf(argumentsArray, count)
        Logger2.verbose(tag, String.format(format, *formatArgs))
    }

    /**
     * Ids 1 to 18 map to fixed names. Any other id, including 0, throws NullPointerException
     * rather than returning null.
     */
    public fun getModuleName(id: Int): String? = when (id) {
        1 -> "LAUNCHER"
        2 -> "FENNELIA"
        3 -> "VITALS"
        4 -> "VOICE"
        5 -> "IDENTITY"
        6 -> "COLLECT"
        7 -> "BCMA"
        8 -> "ZENTALIN"
        9 -> "ONLINE"
        10 -> "DIARY"
        11 -> "VITALSMOBILE"
        12 -> "ALARMSTATISTICS"
        13 -> "INDICATIONS"
        14 -> "MYPATIENTS"
        15 -> "SETTINGS"
        16 -> "OCR"
        17 -> "LOGIN"
        18 -> "ABOUT"
        else -> throw NullPointerException()
    }

    /**
     * Every field shares one listener, which hides the keyboard only once no field in the group
     * has focus. Moving between fields therefore leaves the keyboard open.
     */
    public fun attachFocusListeners(vararg input: EditText) {
        // Returning early on an empty group avoids indexing input[0] below.
        if (input.isEmpty()) {
            return
        }
        val focusListener = View.OnFocusChangeListener { view, _ ->
            if (input.none { it.hasFocus() }) {
                ViewUtils.hideKeyboard(view, false)
            }
        }
        for (edit in input) {
            edit.setOnFocusChangeListener(focusListener)
        }
        // Posts a TaskRunnable built with the first field onto that field's queue after 100 ms.
        val first: View = input[0]
        first.postDelayed(TaskRunnable(13, first), 100L)
    }
}
