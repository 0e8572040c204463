/*
 * Fills a RecyclerView with two kinds of rows from a list of DomainItemContainer: SimpleDomainItem
 * entries become diary header rows showing their key, and every other item becomes a patient card
 * with bed, identity details and an optional bar chart. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. A card's chart
 * data comes from chartDataByKey, looked up by the item's patient code. How the chart is shown
 * then depends on the loading flag and on chartRenderer. The context field must be assigned before
 * the first bind, since every string lookup goes through it.
 */
package app.adapters.domain

import alarms.StateHolder
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.cynelio.domain.DomainClickListener
import app.cynelio.domain.EventDispatcher
import app.ui.dispatch.TaskDispatcher
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import app.enummap.StatsChartRenderer
import core.DomainItemContainer
import java.util.Locale
import recycler.BaseRecyclerAdapter
import alarmstats.PelleTix as PatientStats
import utils.ToastUtils

class DomainAdapter(val items: ArrayList<DomainItemContainer>) :
    BaseRecyclerAdapter() {
    /**
     * lateinit, so reading it through requireContext before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * Only its presence is checked here: when non-null, each bound card's chart area gets a
     * DomainClickListener built from this adapter and the patient.
     */
    var clickListener: EventDispatcher? = null

    /**
     * When set, it fills the name and detail views itself, and the inline sex, age, birth date and
     * code formatting is skipped.
     */
    var detailBinder: TaskDispatcher? = null

    /**
     * Chart data keyed by patient code; a card whose code has no entry hides its whole chart area.
     */
    val chartDataByKey = HashMap<String, PatientStats>()
    /**
     * While true, every card shows the progress text in place of the chart, whatever
     * chartDataByKey holds.
     */
    var loading = false

    /**
     * Needed both to size the chart panel and to draw the chart; while null, cards that do have
     * chart data still hide the chart area.
     */
    var chartRenderer: StatsChartRenderer? = null
    /**
     * Read only in onCreateViewHolder, so changing it affects holders created afterwards, not rows
     * already bound.
     */
    var alternateLayout = false

    /** While set, cards hide the patient's identity behind a placeholder. */
    var showPlaceholder = false
    val requireContext: Context
        get() = context

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * SimpleDomainItem entries map to DIARY_ROW (1), all others to DOMAIN_DATA_ROW (0).
     */
    override fun getItemViewType(position: Int): Int {
        val data: DomainItemContainer = items.get(position)
        return if (data.item is SimpleDomainItem) {
            DIARY_ROW
        } else DOMAIN_DATA_ROW
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast throws ClassCastException for any holder that is not a FooterViewHolder.
        val sectionHolder: FooterViewHolder = holder as FooterViewHolder
        val data: DomainItemContainer = items.get(position)
        // Because run is inline, the return inside it leaves onBindViewHolder itself, so diary
        // rows skip all card binding.
        run {
            if (sectionHolder is DiaryFragment) {
                val itemData: SimpleDomainItem = data.item as SimpleDomainItem
                sectionHolder.titleView.setText(itemData.key)
                return
            }
        }
        // A holder that is neither a diary row nor a DomainViewHolder gets no further binding.
        val cardHolder: DomainViewHolder =
            sectionHolder as? DomainViewHolder ?: return
        val patient = data.item.patient
        val chartData = chartDataByKey[data.getPatientCode()]
        // Both are forced visible on each bind, so a recycled holder starts from a shown state
        // before the branches below adjust it.
        cardHolder.chartHolder.visibility = View.VISIBLE
        cardHolder.infoPanel.setVisibility(View.VISIBLE)
        if (clickListener != null) {
            cardHolder.chartHolder.setOnClickListener(
                DomainClickListener(
                    17,
                    this,
                    patient
                )
            )
        }
        // The bed name is set in both modes, so it stays readable while placeholder mode hides the
        // identity.
        cardHolder.bedText.setText(data.item.getBedName())
        if (this.showPlaceholder) {
            cardHolder.nameText.setText(requireContext.getString(R.string.detailPlaceholder))
            cardHolder.detailText.setText("")
            cardHolder.phoneIndicator.setVisibility(View.GONE)
        } else {
            val binder: TaskDispatcher? = detailBinder
            if (binder == null) {
                cardHolder.nameText.setText(patient.getFullName())
                var detailText = ""
                // Known male, female and indeterminate values use their abbreviation resources;
                // any other value is inserted raw into the same detailSex format.
                if (patient.hasSex()) {
                    if (patient.isMale()) {
                        detailText += java.lang.String.format(
                            requireContext.getString(R.string.detailSex),
                            requireContext.getString(R.string.detailSexAbbreviationMale)
                        )
                    } else if (patient.isFemale()) {
                        detailText += java.lang.String.format(
                            requireContext.getString(R.string.detailSex),
                            requireContext.getString(R.string.detailSexAbbreviationFemale)
                        )
                    } else if (patient.isIndeterminateSex()) {
                        detailText += java.lang.String.format(
                            requireContext.getString(R.string.detailSex),
                            requireContext.getString(R.string.detailSexAbbreviationThirdSex)
                        )
                    } else {
                        detailText += java.lang.String.format(
                            requireContext.getString(R.string.detailSex),
                            patient.sex
                        )
                    }
                }
                val ageText: CharSequence = patient.age
                if (ageText.length > 0) {
                    // A bold comma is added only when an earlier fragment exists.
                    if (detailText.length > 0) {
                        detailText += "<b>,</b> "
                    }
                    // An age of exactly two space-separated words gets its first word bolded, e.g.
                    // "42 years" becomes "<b>42</b> years"; any other shape, such as "3 years 2
                    // months", goes through the detailAge format instead.
                    val parts: Array<String> =
                        Regex(" ").split(ageText, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (parts.size == 2) detailText =
                        "$detailText<b>${parts[0]}</b> ${parts[1]}" else detailText += java.lang.String.format(
                        requireContext.getString(R.string.detailAge),
                        patient.age
                    )
                }
                val birthText: String = patient.formattedBirthDate
                if (birthText.length > 0) {
                    if (detailText.length > 0) {
                        detailText += " "
                    }
                    // Lowercasing with Locale.ROOT makes the case change of the born abbreviation
                    // independent of the device locale.
                    detailText += java.lang.String.format(
                        "(%s %s)", requireContext.getString(R.string.detailAbbreviationBorn).lowercase(
                            Locale.ROOT
                        ), patient.formattedBirthDate
                    )
                }
                // The code fragment, filled with the bedHeader string and the patient's code text,
                // is appended after a space in every inline case.
                detailText = detailText + " " + java.lang.String.format(
                    requireContext.getString(R.string.detailCode),
                    requireContext.getString(R.string.bedHeader), patient.codeText
                )
                // The detail text carries <b> markup, so it is set as HTML rather than as plain
                // text.
                ToastUtils.setHtmlText(cardHolder.detailText, detailText)
            } else {
                binder.bindPatientView(
                    requireContext,
                    patient,
                    cardHolder.nameText,
                    cardHolder.detailText,
                    null
                )
            }
            // Runs for both the inline and binder paths but not in placeholder mode, where the
            // indicator was already hidden.
            cardHolder.phoneIndicator.setVisibility(if (patient.hasPhone()) View.VISIBLE else View.GONE)
        }
        if (loading) {
            // The chart is INVISIBLE rather than GONE, so the row keeps the chart's space while
            // the progress text shows.
            cardHolder.chartPanel.setVisibility(View.VISIBLE)
            cardHolder.chart.setVisibility(View.INVISIBLE)
            cardHolder.progressText.setVisibility(View.VISIBLE)
        } else {
            // Stays null when the chart area has to be hidden
            var setup: Unit? = null
            if (chartData != null) {
                setup = Unit
                // An entry with no device event stats hides the chart area; setup stays Unit, so
                // the fallback block below does not hide it a second time.
                if (chartData.deviceEventStats.size == 0) {
                    cardHolder.chartPanel.setVisibility(View.GONE)
                    cardHolder.chart.setVisibility(View.GONE)
                    cardHolder.progressText.setVisibility(View.GONE)
                } else {
                    cardHolder.chartPanel.setVisibility(View.VISIBLE)
                    val renderer: StatsChartRenderer? = chartRenderer
                    if (renderer != null) {
                        // Treats the visible count as dp and converts it to pixels, rounding by
                        // adding 0.5 before truncating: a count of 120 at density 2.0 gives 240.5,
                        // so 240 px.
                        val density: Float = requireContext.getResources().getDisplayMetrics().density
                        val pxf: Float =
                            (renderer.primary as StateHolder).visibleCount.toFloat() * density + 0.5f
                        val fixedHeight: Int = pxf.toInt()
                        // Layout params are touched only when the height differs, so rebinding at
                        // the same height does no extra work; a row bound again (the configured
                        // height arrived after it was drawn) is laid out again at the new height.
                        if (cardHolder.chartPanel.getLayoutParams().height != fixedHeight) {
                            cardHolder.chartPanel.getLayoutParams().height = fixedHeight
                            cardHolder.chartPanel.requestLayout()
                        }
                        // The chart view is cast to the MPAndroidChart BarChart; a layout whose
                        // chart view has another type throws ClassCastException here.
                        renderer.setupBarChart(cardHolder.chart as com.github.mikephil.charting.charts.BarChart, chartData)
                        cardHolder.chart.setVisibility(View.VISIBLE)
                        cardHolder.progressText.setVisibility(View.INVISIBLE)
                    } else {
                        // Without a renderer the chart cannot be drawn, so the area is hidden as
                        // for a missing entry.
                        setup = null
                    }
                }
            }
            if (setup == null) {
                cardHolder.chartPanel.setVisibility(View.GONE)
                cardHolder.chart.setVisibility(View.GONE)
                cardHolder.progressText.setVisibility(View.GONE)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Diary rows use their own layout; data rows use the alternate layout only while
        // alternateLayout is set.
        return if (viewType == DIARY_ROW) {
            val itemView: View = SavedStateHelpers.inflateView(
                parent,
                R.layout.layout_domain_item_diary, parent, false
            )!!
            DiaryFragment(itemView)
        } else if (alternateLayout) {
            val itemView: View = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_domain_item_data_alt, parent, false
            )
            DomainViewHolder(itemView)
        } else {
            val itemView: View = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_domain_item_data, parent, false
            )
            DomainViewHolder(itemView)
        }
    }

    companion object {
        private val DOMAIN_DATA_ROW = 0
        private val DIARY_ROW = 1
    }
}
