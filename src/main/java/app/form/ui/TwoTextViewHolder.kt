/*
 * Shows two lines of text by inflating the text layout into the cleared content container and
 * keeping its two TextViews.
 */
package app.form.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class TwoTextViewHolder constructor(itemView: View) : BaseViewHolder(itemView) {
    val firstText: TextView
    val secondText: TextView


    init {
        contentContainer.removeAllViews()
        val layoutId = R.layout.vitals_item_text
        val container =LayoutInflater.from(itemView.context).inflate(layoutId, contentContainer)
        // Both views are found under the vitals_constraint_name and vitals_constraint_code ids
        // inside vitals_item_text.
        firstText = container.findViewById<View>(R.id.vitals_constraint_name) as TextView
        secondText = container.findViewById<View>(R.id.vitals_constraint_code) as TextView
        
    }
}
