/*
 * Turns a list of ChartData into RecyclerView rows of two view types. An entry whose item is a
 * SimpleDomainItem becomes a separator row titled by its key, and every other entry becomes a
 * patient row. getItemViewType picks the type, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills the holder. A patient row's three text views are filled either by the
 * optional formatter or by building HTML text here, and emptyState replaces both with placeholder
 * text. A click on a row's action view goes through TaggedClickListener kind 0, which passes the
 * patient's id to listener.
 */
package app.adapter

import android.view.View
import android.view.ViewGroup
import app.chart.data.ChartData
import app.chart.DispatchListener
import core.SimpleDomainItem
import app.ui.dispatch.TaskDispatcher
import androidx.recyclerview.widget.RecyclerView
import settings.QuareriaSettings as AppSettings
import textutil.HtmlText
import java.util.Locale

// Lists patient cards, with separator rows between groups.
class DomainAdapter(val items: ArrayList<ChartData>) : RecyclerView.Adapter<BaseHolder>() {

    /**
     * A row gets a click handler only if this is non-null when the row is bound, and the handler
     * reads it again at click time.
     */
    var listener: DispatchListener?=null
    /**
     * When set, it fills the primary, subtitle and details views of each patient row, and the
     * adapter builds no text itself.
     */
    var formatter: TaskDispatcher?=null

    /** While set, rows show placeholders because no data is shown yet. */
    var emptyState = false

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * 1 marks a separator and 0 a patient row; onCreateViewHolder checks for the same 1 when it
     * chooses the layout.
     */
    override fun getItemViewType(itemPosition:Int):Int{
        if(items.get(itemPosition).item is SimpleDomainItem)
            return 1//ITEM_TYPE_SEPARATOR
        return 0//ITEM_TYPE_REGULAR

    }

    override fun onBindViewHolder(baseHolder: BaseHolder, itemPosition:Int) {
        val item = items.get(itemPosition)
        // A separator shows only the item's key and returns before any patient handling.
        if(baseHolder is SeparatorViewHolder){
            val sep = item.item as SimpleDomainItem
            baseHolder.titleView.setText(sep.key)
            return
        }
        if(baseHolder is DomainItemHolder){

        val bed_patient = item.item.patient

        // Both are made visible on every bind, so a recycled holder always shows them.
        baseHolder.container.visibility = View.VISIBLE
            baseHolder.actionView.visibility = View.VISIBLE

        if(listener!=null) {
            // Kind 0 makes TaggedClickListener cast this adapter and the patient back, then call
            // listener with the patient's id.
            val tagged = TaggedClickListener(0,this,bed_patient)
            baseHolder.actionView.setOnClickListener(tagged)
        }

            baseHolder.nameView.text = item.getBedName()


            val primaryView = baseHolder.primaryView
            val context = primaryView.context
            val simulated = emptyState // placeholder rows while no data is shown

val descriptionView = baseHolder.subtitleView
            val secondaryView = baseHolder.detailsView
            val iconView = baseHolder.iconView

            // Returning here also skips the phone-icon step below, so the icon stays hidden on
            // placeholder rows.
            if (simulated) {
                primaryView.text = context.getString(2131951658)
                descriptionView.text = ""
                secondaryView.text = ""
                iconView.visibility = View.GONE
                return
            }
            val formatter = this.formatter
            if (formatter == null) {
                primaryView.text = bed_patient.fullName
                var describedSubLine = ""
                // The subtitle is built as HTML in three optional parts: a sex label, then the
                // age, then the bed name in parentheses. For example, a sex part S, age "45 y" and
                // bed "B3" give "S<b>,</b> <b>45</b> y (l B3)", where l is the lowercased label.
                if(bed_patient.hasSex()) {
                    if(bed_patient.isMale){
                        describedSubLine = String.format(
                            context.getString(2131952499),
                            context.getString(2131952504))
                    }
                    else if(bed_patient.isFemale){
                        describedSubLine = String.format(
                                context.getString(2131952499),
                                context.getString(2131952502))
                    }
                    else if(bed_patient.isIndeterminateSex) {
                        describedSubLine = String.format(
                            context.getString(2131952499),
                            context.getString(2131952503))
                    }
                    else {
                        // Any other sex value goes into the format string as it stands.
                        describedSubLine = String.format(
                                context.getString(2131952499), bed_patient.sex)
                        }
                }
                val age = item.item.patient.age
                if (age.isNotEmpty()) {
                    if(describedSubLine.isNotEmpty())
                        // The bold comma is added only when a sex part comes before the age.
                        describedSubLine += "<b>,</b> "
                    // An age of the form "<value> <unit>" is shown with the value in bold
                    val ageParts = item.item.patient.age.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // "3 months" splits into two parts and gets a bold value. "3 " splits into "3"
                    // and an empty part, the empty part is dropped, and the whole age is formatted
                    // instead. "2 years 4 months" has four parts and is also formatted whole.
                    if (ageParts.size == 2)
                        describedSubLine = describedSubLine + "<b>" + ageParts[0] + "</b> " + ageParts[1]
                    else
                        describedSubLine += String.format(context.getString(2131952499), item.item.patient.age)
                       }
                val DOBdescr = item.item.bedName
                if (DOBdescr.isNotEmpty()) {
                    if(describedSubLine.isNotEmpty())
                        describedSubLine += " "
                    describedSubLine = describedSubLine + String.format(
                        "(%s %s)",
                        context.getString(2131952542).lowercase(Locale.ROOT),
                        item.item.bedName
                    )
                }
                HtmlText.setHtml(descriptionView, describedSubLine)
                // The second line puts the patient's codeText into a format string together with a
                // label.
                val inner = String.format(
                    context.getString(2131952498),
                        context.getString(2131952543),
                        bed_patient.codeText)
                HtmlText.setHtml(secondaryView, inner)
            } else {
                formatter.bindPatientView(context, bed_patient, baseHolder.primaryView, descriptionView, secondaryView);

            }

            // This runs for both the formatter path and the local path, so the icon follows
            // hasPhone() whichever one filled the text.
            if(item.item.patient.hasPhone())
            {
                iconView.visibility = View.VISIBLE
            }
            else{
                iconView.visibility = View.GONE
            }
        }
    }


    /**
     * View type 1 inflates the separator layout, and any other type inflates a patient row. The
     * row layout variant comes from the duhTheme setting, which is read each time a holder is
     * created.
     */
    override fun onCreateViewHolder(p0: ViewGroup, p1_viewType: Int): BaseHolder{
        if(p1_viewType ==  1){
            val view = androidx.savedstate.SavedStateHelpers.inflateView(p0, 2131493284, p0, false)
            return SeparatorViewHolder(view!!)
        }
        val baseContext = p0.context!!
        val rowView = androidx.savedstate.SavedStateHelpers.inflateView(p0, if (AppSettings.getInstance(baseContext).duhTheme) 2131493081 else 2131493080, p0, false)
        return DomainItemHolder(rowView!!)
    }


}
