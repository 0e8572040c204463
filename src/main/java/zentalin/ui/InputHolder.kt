/*
 * Holds the views of one list row: a title, twelve value fields in max/min pairs numbered 1 to 6,
 * twelve option frames and three seven-entry row arrays. The constructor looks up every view,
 * blanks and disables all value fields, and then attaches a FieldWatcher to each field. Once
 * attached, the watchers send focused edits into the shared callbacks dispatcher. setMaxValue and
 * setMinValue write formatted text into the fields by slot number. The fields stay hidden and
 * disabled until other code changes their visibility or calls enableView.
 */
package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.reflect.model.BitmapSaver
import app.ui.dispatch.TaskDispatcher

open class InputHolder : ItemHolder {

    val tag = InputHolder::class.java.simpleName
    /**
     * Every FieldWatcher of this holder reaches this dispatcher through holder.callbacks. As its
     * final step, the constructor stores this holder in the dispatcher's secondary property.
     */
    val callbacks = TaskDispatcher(18, false)

    /**
     * These start as empty arrays and are replaced near the end of the constructor with seven
     * views each.
     */
    var rowContainers: Array<View> = arrayOf()
    var rowTitles: Array<TextView> = arrayOf()
    var rowBorders: Array<View> = arrayOf()

    val context: Context
    val title : TextView
    val maxValue1 : TextView
    val minValue1 : TextView
    val maxValue2 : TextView
    val minValue2 : TextView
    val maxValue3 : TextView
    val minValue3 : TextView
    val maxValue4 : TextView
    val minValue4 : TextView
    val maxValue5 : TextView
    val minValue5 : TextView
    val maxValue6 : TextView
    val minValue6 : TextView

    val optionFrame1 : FrameLayout
    val optionFrame2 : FrameLayout
    val optionFrame3 : FrameLayout
    val optionFrame4 : FrameLayout
    val optionFrame5 : FrameLayout
    val optionFrame6 : FrameLayout
    val optionFrame7 : FrameLayout
    val optionFrame8 : FrameLayout
    val optionFrame9 : FrameLayout
    val optionFrame10 : FrameLayout
    val optionFrame11 : FrameLayout
    val optionFrame12 : FrameLayout

    constructor(view: View) : super(view) {
        context = view.context
        title = view.findViewById(R.id.title)

        maxValue1 = view.findViewById(R.id.maxValue1)
        minValue1 = view.findViewById(R.id.minValue1)
        maxValue2 = view.findViewById(R.id.maxValue2)
        minValue2 = view.findViewById(R.id.minValue2)
        maxValue3 = view.findViewById(R.id.maxValue3)
        minValue3 = view.findViewById(R.id.minValue3)
        maxValue4 = view.findViewById(R.id.maxValue4)
        minValue4 = view.findViewById(R.id.minValue4)
        maxValue5 = view.findViewById(R.id.maxValue5)
        minValue5 = view.findViewById(R.id.minValue5)
        maxValue6 = view.findViewById(R.id.maxValue6)
        minValue6 = view.findViewById(R.id.minValue6)

        optionFrame1 = view.findViewById(R.id.optionFrame1)
        optionFrame2 = view.findViewById(R.id.optionFrame2)
        optionFrame3 = view.findViewById(R.id.optionFrame3)
        optionFrame4 = view.findViewById(R.id.optionFrame4)
        optionFrame5 = view.findViewById(R.id.optionFrame5)
        optionFrame6 = view.findViewById(R.id.optionFrame6)
        optionFrame7 = view.findViewById(R.id.optionFrame7)
        optionFrame8 = view.findViewById(R.id.optionFrame8)
        optionFrame9 = view.findViewById(R.id.optionFrame9)
        optionFrame10 = view.findViewById(R.id.optionFrame10)
        optionFrame11 = view.findViewById(R.id.optionFrame11)
        optionFrame12 = view.findViewById(R.id.optionFrame12)

        // clearFields runs before any watcher is attached, so blanking the twelve fields here
        // reaches no FieldWatcher. Moving it below the addTextChangedListener calls would pass
        // these text changes to the watchers, which would then act on any field that has focus.
        clearFields()

        // The watcher indexes follow FieldWatcher's table, not field order: maxValue1 gets 3 and
        // minValue5 gets 0. Each index must stay paired with the field FieldWatcher checks for
        // focus. Otherwise edits are dropped or sent to the wrong slot.
        maxValue1.addTextChangedListener(FieldWatcher(this, 3))
        minValue1.addTextChangedListener(FieldWatcher(this, 4))
        maxValue2.addTextChangedListener(FieldWatcher(this, 5))
        minValue2.addTextChangedListener(FieldWatcher(this, 6))
        maxValue3.addTextChangedListener(FieldWatcher(this, 7))
        minValue3.addTextChangedListener(FieldWatcher(this, 8))
        maxValue4.addTextChangedListener(FieldWatcher(this, 9))
        minValue4.addTextChangedListener(FieldWatcher(this, 10))
        maxValue5.addTextChangedListener(FieldWatcher(this, 11))
        minValue5.addTextChangedListener(FieldWatcher(this, 0))
        maxValue6.addTextChangedListener(FieldWatcher(this, 1))
        minValue6.addTextChangedListener(FieldWatcher(this, 2))

        rowContainers = arrayOf<View>(
            view.findViewById(R.id.rowOne),
            view.findViewById(R.id.rowTwo),
            view.findViewById(R.id.rowThree),
            view.findViewById(R.id.rowFour),
            view.findViewById(R.id.rowFive),
            view.findViewById(R.id.rowSix),
            view.findViewById(R.id.rowSeven))

       // Unlike rowContainers and rowBorders, where index 0 is row one, this array starts at row
       // two. So rowTitles[0] is rowTwoTitle and rowTitles[6] is rowEightTitle.
       rowTitles = arrayOf<TextView>(
            view.findViewById(R.id.rowTwoTitle),
            view.findViewById(R.id.rowThreeTitle),
            view.findViewById(R.id.rowFourTitle),
            view.findViewById(R.id.rowFiveTitle),
            view.findViewById(R.id.rowSixTitle),
            view.findViewById(R.id.rowSevenTitle),
            view.findViewById(R.id.rowEightTitle))

        rowBorders = arrayOf<View>(
            view.findViewById(R.id.rowOneBorder),
            view.findViewById(R.id.rowTwoBorder),
            view.findViewById(R.id.rowThreeBorder),
            view.findViewById(R.id.rowFourBorder),
            view.findViewById(R.id.rowFiveBorder),
            view.findViewById(R.id.rowSixBorder),
            view.findViewById(R.id.rowSevenBorder))

        // This is assigned last, after every view and watcher is in place, so the dispatcher gets
        // the holder fully built.
        callbacks.secondary = this;
    }

    /**
     * Sets all twelve value fields to invisible, empty and disabled. INVISIBLE, unlike GONE, keeps
     * their space in the layout. Nothing here shows them again, and enableView restores only the
     * enabled state and the normal background.
     */
    fun clearFields() {
        maxValue1.visibility = View.INVISIBLE
        minValue1.visibility = View.INVISIBLE
        maxValue2.visibility = View.INVISIBLE
        minValue2.visibility = View.INVISIBLE
        maxValue3.visibility = View.INVISIBLE
        minValue3.visibility = View.INVISIBLE
        maxValue4.visibility = View.INVISIBLE
        minValue4.visibility = View.INVISIBLE
        maxValue5.visibility = View.INVISIBLE
        minValue5.visibility = View.INVISIBLE
        maxValue6.visibility = View.INVISIBLE
        minValue6.visibility = View.INVISIBLE

        maxValue1.text = ""
        minValue1.text = ""
        maxValue2.text = ""
        minValue2.text = ""
        maxValue3.text = ""
        minValue3.text = ""
        maxValue4.text = ""
        minValue4.text = ""
        maxValue5.text = ""
        minValue5.text = ""
        maxValue6.text = ""
        minValue6.text = ""

        disableView(maxValue1)
        disableView(minValue1)
        disableView(maxValue2)
        disableView(minValue2)
        disableView(maxValue3)
        disableView(minValue3)
        disableView(maxValue4)
        disableView(minValue4)
        disableView(maxValue5)
        disableView(minValue5)
        disableView(maxValue6)
        disableView(minValue6)
    }

    /**
     * Pairs the disabled state with the faded background. enableView undoes both together.
     */
    fun disableView(view: View) {
        view.isEnabled = false
        view.background = ContextCompat.getDrawable(context, R.drawable.cc_background_faded)
    }

    fun enableView(view: View) {
        view.isEnabled = true
        view.background = ContextCompat.getDrawable(context, R.drawable.cc_background)
    }

    /**
     * Formats max with BitmapSaver.formatValue and writes it to maxValue(index+1): index 0 fills
     * maxValue1 and index 5 fills maxValue6. Any other index leaves every field unchanged. Only
     * the text changes; visibility and enabled state are not touched.
     */
    fun setMaxValue(index:Int, max: String) {
        val formattedMax = BitmapSaver.formatValue(context, max)

        // zero-based setup
        when(index) {
            0 -> maxValue1.text = formattedMax
            1 -> maxValue2.text = formattedMax
            2 -> maxValue3.text = formattedMax
            3 -> maxValue4.text = formattedMax
            4 -> maxValue5.text = formattedMax
            5 -> maxValue6.text = formattedMax
        }
    }

    /**
     * Unlike setMaxValue, index N fills minValueN: 1 fills minValue1 and 6 fills minValue6. An
     * index of 0 or above 6 is ignored. The value is formatted the same way before it is written.
     */
    fun setMinValue(index:Int, min: String) {
        val formattedMin = BitmapSaver.formatValue(context, min)

        // one-based setup
        when(index) {
            1 -> minValue1.text = formattedMin
            2 -> minValue2.text = formattedMin
            3 -> minValue3.text = formattedMin
            4 -> minValue4.text = formattedMin
            5 -> minValue5.text = formattedMin
            6 -> minValue6.text = formattedMin
        }
    }

}
