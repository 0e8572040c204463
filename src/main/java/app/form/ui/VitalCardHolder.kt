/*
 * Caches each view of a vitals settings card that VitalsAdapter reads or changes, each looked up
 * once by id when the holder is built. The @JvmField properties appear to Java callers as plain
 * public fields, with no getters. Property initializers and the init block run in declaration
 * order, so the check in init runs after intervalSpinner is found and before checkBox is.
 */
package app.form.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class VitalCardHolder(itemView: View) : RecyclerView.ViewHolder(
    itemView
) {
    @JvmField
    val header: View = itemView.findViewById(R.id.header)

    @JvmField
    val detailPanel: View = itemView.findViewById(R.id.details)

    @JvmField
    val enabledSwitch: SwitchCompat = itemView.findViewById(R.id.enabled)

    @JvmField
    val nameText: TextView = itemView.findViewById(R.id.name)

    @JvmField
    val alertIcon: AppCompatImageView = itemView.findViewById(R.id.alert)

    @JvmField
    val valueText: TextView = itemView.findViewById(R.id.value)

    /**
     * Which of these two buttons shows is set together by VitalsAdapter.collapseCard and
     * expandCard, one visible and the other gone.
     */
    @JvmField
    val collapseButton: AppCompatImageView = itemView.findViewById(R.id.collapseButton)

    @JvmField
    val expandButton: AppCompatImageView = itemView.findViewById(R.id.expandButton)

    @JvmField
    val expandedSection: View = itemView.findViewById(R.id.expandedSection)

    @JvmField
    val frequencyRow: View = itemView.findViewById(R.id.frequencyRow)

    @JvmField
    val intervalSpinner: AppCompatSpinner = itemView.findViewById(R.id.intervalSpinner)

    init {
        // Fails fast when the layout lacks this view
        itemView.findViewById<View>(2131298358)!!
    }

    @JvmField
    val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.checkBox)

    @JvmField
    val detailsSection: View = itemView.findViewById(R.id.detailsSection)

    @JvmField
    val actionsRow: View = itemView.findViewById(R.id.actionsRow)

    @JvmField
    val deleteButton: AppCompatImageView = itemView.findViewById(R.id.delete)

    @JvmField
    val editButton: AppCompatImageView = itemView.findViewById(R.id.edit)

    @JvmField
    val summaryText: TextView = itemView.findViewById(R.id.summaryText)

    @JvmField
    val notesSection: View = itemView.findViewById(R.id.notesSection)
}
