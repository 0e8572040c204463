/*
 * Resolves the views of one indication row once, when the holder is created. Every lookup is
 * forced with !!, so if the inflated layout lacks any of these ids, construction throws a
 * NullPointerException.
 */
package adapters

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

class IndicationHolder(view: View) : RecyclerView.ViewHolder(view) {


    val rowView = view.findViewById<View>(2131297316)!!
    val rowThree = view.findViewById<View>(2131297219)!!
    val rowTwo = view.findViewById<View>(2131297222)!!
    val rowOne = view.findViewById<View>(2131297221)!!
    val rowZero = view.findViewById<View>(2131297220)!!
    val nameText = view.findViewById<TextView>(2131298007)!!
    val subtitleText = view.findViewById<TextView>(2131298004)!!
    val timeText = view.findViewById<TextView>(2131298006)!!
    val activeText = view.findViewById<TextView>(2131298005)!!
    val activeIcon = view.findViewById<AppCompatImageView>(2131297134)!!
    val moduleIcon = view.findViewById<AppCompatImageView>(2131297223)!!


    /**
     * Runs after the property initializers above; besides failing when the view is absent, the
     * cast also throws if that view is not a TextView.
     */
    init {
        // this text view is required by the layout but is not kept
        view.findViewById<View>(2131298002)!! as TextView
    }
}
