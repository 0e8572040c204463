/*
 * Holds the single text view in which a separator row shows its key.
 */
package adapters

import android.view.View
import android.widget.TextView

class DomainSeparatorHolder(view: View) : ListItemViewHolder(view) {

    val separatorText = view.findViewById<TextView>(2131298047)!!

}
