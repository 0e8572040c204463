/*
 * Binds a mixed list of ResultHolder entries. Entries whose item is a SimpleDomainItem become
 * separator rows showing its key, and all others become patient rows. A patient row shows the bed
 * name. It then shows one of three things: the blocked text when isPlaceholder is set, a header
 * built here from sex, age and birth date when binder is null, or whatever binder writes.
 * onCreateViewHolder picks the separator layout or one of two patient layouts, depending on the
 * duhTheme setting. context must be assigned before any patient row is bound.
 */
package adapter

import com.dorsaza.app.digistatmobile.R

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.cynelio.domain.DomainClickListener
import app.chart.DispatchListener
import app.config.ResultHolder
import recycler.BaseRecyclerAdapter
import app.util.ToastUtils
import app.ui.dispatch.TaskDispatcher
import core.SimpleDomainItem
import settings.QuareriaSettings as AppSettings

class ItemAdapter(val items: ArrayList<ResultHolder>) : BaseRecyclerAdapter() {
    var listener: DispatchListener? = null
    /**
     * This is used for every string lookup in patient rows, and reading it before assignment
     * throws.
     */
    lateinit var context: Context
    /**
     * When this is non-null, it fills the value, unit and status views in place of the local
     * header logic.
     */
    var binder: TaskDispatcher? = null

    /** While set, rows show the blocked text instead of the patient's values. */
    var isPlaceholder = false

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // 1 = separator row, 0 = patient row
        return if (items[position].item is SimpleDomainItem) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast throws for holders that are not AbstractLabelViewHolder.
        val labelHolder = holder as AbstractLabelViewHolder
        val dataHolder = items[position]
        Logger2.verbose("B", String.format("onBindViewHolder: #%d %s", position, dataHolder))
        if (labelHolder is SeparatorViewHolder) {
            (dataHolder.item as SimpleDomainItem).let { data -> labelHolder.label.setText(data.key) }
        } else if (labelHolder is PatientRowViewHolder) {
            val user = dataHolder.item.patient
            labelHolder.container.setVisibility(View.VISIBLE)
            val viewDiv = labelHolder.dividerView
            viewDiv.setVisibility(View.VISIBLE)
            // The divider gets a DomainClickListener for the row's patient only while a listener
            // is set.
            if (listener != null) {
                viewDiv.setOnClickListener(DomainClickListener(24, this, user))
            }
            val bedName = dataHolder.item.bedName
            labelHolder.nameView.setText(bedName)

            var headerText = ""
            val statusView = labelHolder.statusView
            val unitView = labelHolder.unitView

            val valueView = labelHolder.valueView
            val iconView = labelHolder.iconView
            // The early return skips the phone check below, so the icon stays hidden in
            // placeholder mode.
            if (isPlaceholder) {
                valueView.text = context.getString(R.string.blocked)
                unitView.text = ""
                statusView.text = ""
                iconView.visibility = View.GONE
                return
            } else if (binder == null) {


                valueView.text = user.fullName
                // The header starts with the sex, formatted through R.string.age with the
                // localized male, female or indeterminate text, or with the raw sex string when
                // none of those match.
                if (user.hasSex()) {
                    if (user.isMale) {
                        headerText = String.format(
                            context.getString(R.string.age),
                            context.getString(R.string.male)
                        )
                    } else if (user.isFemale) {
                        headerText = String.format(
                            context.getString(R.string.age),
                            context.getString(R.string.female)
                        )
                    } else if (user.isIndeterminateSex) {
                        headerText = String.format(
                            context.getString(R.string.age),
                            context.getString(R.string.indeterminate)
                        )
                    } else {
                        headerText = String.format(
                            context.getString(R.string.age),
                            user.sex
                        )
                    }
                }
                val ageString: String = user.age
                val ageEmpty = ageString.isEmpty()
                // The age is split on spaces. If it has exactly two parts, the first part is
                // bolded; for example, "42 years" becomes "<b>42</b> years". Otherwise, the whole
                // age goes through R.string.age. A bold comma is inserted only when the header
                // already has text.
                if (!ageEmpty) {
                    if (headerText.isNotEmpty()) {
                        headerText = "$headerText<b>,</b> "
                    }
                    val format: Array<String> =
                        ageString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (format.size == 2) {
                        headerText = "$headerText<b>${format[0]}</b> ${format[1]}"
                    } else {
                        headerText = "$headerText${String.format(context.getString(R.string.age), ageString)}"
                    }
                }
                val dateOfBirth = user.formattedBirthDate
                val isEmpty = dateOfBirth.isEmpty()
                // The birth date is appended in parentheses after the lowercased born text, with a
                // space in front if the header is not empty.
                if (!isEmpty) {
                    if (headerText.isNotEmpty()) {
                        headerText = "$headerText "
                    }
                    val born = context.getString(R.string.born)
                    val bornLower = born.lowercase()
                    headerText = "$headerText${String.format("(%s %s)", bornLower, user.formattedBirthDate)}"
                }
                // setHtml is used so that the <b> markup in headerText is rendered.
                ToastUtils.setHtml(unitView, headerText)
                ToastUtils.setHtml(
                    statusView,
                    String.format(context.getString(R.string.code), context.getString(R.string.unknown), user.codeText)
                )
            } else {
                // This branch is reached only when binder is non-null.
                binder!!.bindPatientView(context, user, valueView, unitView, statusView)
            }

            // The phone icon is set on both non-placeholder paths, so recycled rows never keep a
            // stale icon state there.
            if (user.hasPhone()) {
                iconView.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.GONE
            }
        }
    }

    /**
     * View type 1 is a separator; for patient rows, duhTheme chooses adapter_item_2 over
     * adapter_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_separator, parent, false)
            return SeparatorViewHolder(view)
        }
        val theme = AppSettings.getInstance(parent.context).duhTheme
        val resId = if (theme) R.layout.adapter_item_2 else R.layout.adapter_item
        val view = LayoutInflater.from(parent.context).inflate(resId, parent, false)
        return PatientRowViewHolder(view)
    }
}
