package app.chart

import android.content.Context

import app.archive.Logger2

import com.github.mikephil.charting.components.YAxis

import formatter.ValueFormatter

import app.reflect.model.BitmapSaver

import androidx.savedstate.SavedStateUtils

/**
* Formatter used for axis labels. Each label value is remembered by its index;
* the first and last labels show the axis minimum and maximum.
* @param axis - A YAxis instance which forms the Y-Axis (Left/Right) on this chart
* @param context - Used to pass the operating context to call appropriate methods in this class
* @see YAxis
* @see ValueFormatter
*/
class LabelAxisFormatter(axis: YAxis, private val context: Context): ValueFormatter() {
    private val tag = LabelAxisFormatter::class.java.simpleName
    private var lastIndex = -1
    private var labels = ArrayList<Float?>()
    private val axisMinimum: Float
    private val axisMaximum: Float

    init {
        val count = axis.labelCount
        SavedStateUtils.logInfo("setLabelCount: %d", 1, tag, arrayOf<Any?>(count))
        lastIndex = -1
        labels = ArrayList(count)
        // Filling every slot with null makes the list size equal the label count, so the indexed
        // write below never grows the list.
        for (x in 1 .. count) labels.add(null)
        axisMinimum = axis.axisMinimum
        axisMaximum = axis.axisMaximum
        SavedStateUtils.logInfo("constructor: min=%.2f, max=%.2f, labels=%d", 3, tag, arrayOf<Any?>(axisMinimum, axis.axisMaximum, axis.labelCount))
    }

    override fun formatLabel(value: Float): String {
        val max = axisMaximum
        val min = axisMinimum

        val labelList = labels
        Logger2.debug(tag, String.format("getLabelIndex: %.2f %s", value, labelList))

        var foundIndex = -1 // if value not found, lastIndex is incremented

        var x = 0
        //set if previously existing
        for (i in labelList.size-1 downTo 0) {
            // x walks from index 0 upward, and i only bounds the count. A value matches only by
            // exact float equality with a stored label.
            if((labelList[x] != null)&&(labelList[x] == value)) {
                foundIndex = x
                break
            }
            x++
        }
        // Increment the index if the previous check was not applied.
        lastIndex = if(foundIndex == -1) lastIndex + 1 else foundIndex

        // Once every slot is used, each new value gets an empty label.
        if (lastIndex >= labelList.size) {
            SavedStateUtils.logWarn("getAxisLabel: WARN! requesting index=%d but size is %d", 2, tag, arrayOf<Any?>(lastIndex, labelList.size))
            return ""
        }

        // Storing the value lets a repeat of it map back to this index.
        labelList[lastIndex] = value // set as candidate for next round. possible multiple assignments
        var label = BitmapSaver.formatValue(context, value.toString())
        if (min == max || labelList.size <= 0) return label

        // For example, floor turns 3.7 into 3.0.
        when (lastIndex) {
            0 -> label = BitmapSaver.formatValue(context, min.toString())
            labelList.size - 1 -> label = BitmapSaver.formatValue(context, max.toString())
            else -> label = BitmapSaver.formatNumber(Math.floor(value.toDouble()), context)
        }
        return label
    }
}
