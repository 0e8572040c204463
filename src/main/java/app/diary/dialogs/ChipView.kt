/*
 * Shows a selectable chip with a label, a checkbox and an icon, and repaints it from a bound
 * object and a pressed flag. refreshAppearance does all the painting. In category mode, the
 * default, it fills the card with the ColorTag's color and picks dark or white text by luminance.
 * setIcon switches to icon mode, where colors come from resources and an optional DiaryTag color.
 * The card and the checkbox each get a ToggleButtonClickListener, and in category mode
 * setBoundObject must run before any refresh.
 */
package app.diary.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.IGenericClickListener
import app.diary.model2.ColorTag
import app.diary.model2.DiaryTag

class ChipView(context: Context) : LinearLayout(context, null, 0, 0) {

    @JvmField
    val TAG: String = ChipView::class.java.simpleName

    private val labelView: TextView
    private val checkBox: AppCompatCheckBox
    private val iconView: AppCompatImageView
    @JvmField
    val card: CardView
    private val cardBackground: View

    @JvmField
    var boundObject: Any? = null

    val boundObj: Any?
        get() = boundObject

    @JvmField
    var clickListener: IGenericClickListener? = null

    /**
     * Written only by refreshAppearance; checked reads it back.
     */
    @JvmField
    var pressed = false

    val checked: Boolean
        get() = pressed

    @JvmField
    var updateButtonState = true

    var _updateButtonState: Boolean
        get() = updateButtonState
        set(value) {
            updateButtonState = value
        }

    var label: String
        get() = labelView.text.toString()
        set(value) {
            labelView.text = value
        }
    /**
     * Starts true and only setIcon changes it, to false; nothing in this class sets it back, so a
     * chip given an icon keeps painting in icon mode.
     */
    private var categoryMode = true;


    init {
        // Attaches the inflated layout to this view, so the findViewById calls below find its
        // children; each cast throws if an id maps to another view type.
        LayoutInflater.from(context).inflate(R.layout.chip_item, this, true)
        labelView       = findViewById <View>(R.id.btnLabel) as TextView
        checkBox        = findViewById <View>(R.id.checkButton) as AppCompatCheckBox
        iconView        = findViewById <View>(R.id.btnIcon) as AppCompatImageView
        card            = findViewById <View>(R.id.btnCard) as CardView
        cardBackground  = findViewById <View>(R.id.btnCardBackground)

        cardBackground.setBackgroundResource(R.drawable.bg_gradient_left_right)
        // The card passes code 0 and the checkbox passes code 1 to the same listener class.
        card.setOnClickListener(ToggleButtonClickListener(this, 0))
        checkBox.setOnClickListener(ToggleButtonClickListener(this, 1))
    }

    fun refreshAppearance(pressed: Boolean) {
        this.pressed = pressed
        if(this.categoryMode){
            androidx.savedstate.SavedStateHelpers.logInfo("updateButtonState::CATEGORY: %s (state: %s)", 2, TAG,
                arrayOf<Any?>(this.labelView.text, this.pressed))
            checkBox.isChecked = this.pressed
            // Throws if the bound object is null or not a ColorTag.
            var matchColor: String = (this.boundObj as ColorTag).color
            val backgroundColor = Color.parseColor(matchColor)
            var bgHexCode = matchColor
            // Strips a leading '#' and keeps six hex digits: "#3366CC" gives "3366CC", and then
            // r=51, g=102, b=204.
            if(bgHexCode.substring(0, 1) == "#")
                bgHexCode = bgHexCode.substring(1, 7)
            val r = Integer.parseInt(bgHexCode.substring(0, 2), 16)
            val g = Integer.parseInt(bgHexCode.substring(2, 4), 16)
            val b = Integer.parseInt(bgHexCode.substring(4, 6), 16)

            // Linearized channel value used for the relative luminance
            fun Double.limit(): Double {
                return Math.pow((this / 255 + 0.055) / 1.055, 2.4)
            }

            // Relative luminance is each linearized channel weighted by 0.2126, 0.7152 and 0.0722,
            // giving 0 to 1. White scores 1.0 and gets #333333 text; black scores about 0.0008 and
            // gets white.
            val darknessScore = arrayOf(r.toDouble(), g.toDouble(), b.toDouble()).mapIndexed { index, value ->
                value.limit() * arrayOf(0.2126, 0.7152, 0.0722)[index]
            }.sum()
            val colorToSet = if ( darknessScore > 0.179) "#333333" else "#ffffff"
            matchColor = colorToSet

            // Tints the checkbox glyph with the chosen text color, and SRC_ATOP keeps its shape; a
            // null drawable skips the tint.
            val cbFilter = PorterDuffColorFilter(Color.parseColor(matchColor), PorterDuff.Mode.SRC_ATOP)
            val cbDrawable = CompoundButtonCompat.getButtonDrawable(checkBox);
            if (cbDrawable != null) {
                cbDrawable.colorFilter = cbFilter
            }
            this.labelView.setTextColor(Color.parseColor(matchColor))
            // The card keeps the tag's own color while the text uses the contrast color; clearing
            // the overlay background lets the card color show.
            this.card.setCardBackgroundColor(backgroundColor)
            cardBackground.background = null
        }else{
            androidx.savedstate.SavedStateHelpers.logInfo("updateButtonState::ICON: %s (state: %s) --- %s", 3, TAG,
                arrayOf<Any?>(this.labelView.text, this.pressed, this.boundObj))
            // In icon mode a pressed chip uses the active color for card and label; unpressed, the
            // card is material_blue_50 and the label iconButtonNormal.
            this.card.setCardBackgroundColor(ContextCompat.getColor(this.context,
                if (this.pressed) R.color.iconButtonActive else R.color.material_blue_50))
            val iconColor = if (this.pressed) R.color.iconButtonActive else R.color.iconButtonNormal
            this.labelView.setTextColor(ContextCompat.getColor(this.context, iconColor))

            // A DiaryTag tints the icon by multiplying its colors by the tag color; only the
            // filter call sits inside the try, not the parse.
            if(this.boundObj is DiaryTag) {
                val matchColor: String = (this.boundObj as DiaryTag).color
                val parsedColor = Color.parseColor(matchColor)
                try {
                    iconView.setColorFilter(LightingColorFilter(parsedColor, 1))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else {
                // Any other bound object, null included, tints the icon with the label's state
                // color.
                iconView.setColorFilter(ContextCompat.getColor(context, iconColor), PorterDuff.Mode.MULTIPLY)
            }

            ///NORMAL STATE BACKGROUND
            cardBackground.setBackgroundResource(R.drawable.bg_gradient_left_right)
            // Reloads the gradient on each refresh and fills it with solid material_blue_50; the
            // cast requires the resource to inflate to a GradientDrawable.
            val normalBackgroundDrawable = cardBackground.background
            (normalBackgroundDrawable as GradientDrawable).setColor(ContextCompat.getColor(this.context, R.color.material_blue_50))
        }
    }


    /**
     * Programmatic clicks go through the card, so they reach the listener that carries code 0.
     */
    override fun performClick() = card.performClick()

    fun setBoundObject(dataObject: Any) {
        boundObject = dataObject
    }

    fun reset(pressed: Boolean) {
        refreshAppearance(pressed)
    }

    fun setPressedState(pressed: Boolean) {
        refreshAppearance(pressed)
    }

    /**
     * Overloads View.setOnClickListener by parameter type; it only stores the listener and
     * attaches nothing to a view.
     */
    fun setOnClickListener(listener: IGenericClickListener) {
        clickListener = listener
    }

    //Set Icon and enable icon mode
    fun setIcon(iconResource: Int) {
        this.iconView.setVisibility(View.VISIBLE)
        this.checkBox.setVisibility(View.GONE)
        this.categoryMode = false
        this.iconView.setImageDrawable(AppCompatResources.getDrawable(this.context, iconResource))
        refreshAppearance(false)
    }

    override fun toString(): String {
        return String.format("%s {pressed: %s, label: %s}", TAG, this.pressed, this.labelView.getText())
    }
}
