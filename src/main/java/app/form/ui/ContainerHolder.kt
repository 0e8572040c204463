/*
 * Holds the LinearLayout with id container, which FieldListAdapter fills with one sub-view per
 * field key.
 */
package app.form.ui

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class ContainerHolder(view: View) : RecyclerView.ViewHolder(view) {
    val container: LinearLayout = itemView.findViewById(R.id.container)
}
