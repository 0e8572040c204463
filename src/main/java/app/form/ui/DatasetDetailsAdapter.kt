/*
 * Binds a list of ChoiceOption rows to seven row holder kinds in a RecyclerView. getItemViewType
 * turns each item's type ordinal into a view type number, onCreateViewHolder turns that number
 * into a holder, and onBindViewHolder fills the holder according to the holder's class. The
 * activity, item list and locale are set once in init and shared by every bind, and the locale
 * decides how decimal points are shown. findItemPosition and refreshItem look rows up by id, so
 * callers can redraw one item after its data changes in place.
 */
package app.form.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import recycler.BaseRecyclerAdapter
import app.cynelio.domain.DomainClickListener
import app.cynelio.domain.EventDispatcher
import app.collections.ViewUtils
import app.diary.generated.VariantHolder
import app.list.DiaryClickHandler
import app.model4.ChoiceOption
import app.model4.PlaybackSession
import reflection.MiscHelpers
import app.ui.util2.DateUtils2
import app.ui.util2.FileUtils
import app.util.ToastUtils
import com.ralvenex.myco.ptt.FormatHelper
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import vitals.VitalsDateFormats
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern

/**
 * Keeps the same ArrayList it was given rather than a copy, so changes a caller makes to that list
 * only show on screen after a notify call.
 */
class DatasetDetailsAdapter(
    data: ArrayList<ChoiceOption>,
    vtActivity: VTActivity
) : BaseRecyclerAdapter() {

    /**
     * One shared handler, built with this adapter, that every MediaDetailsViewHolder receives on
     * bind.
     */
    val clickHandler = EventDispatcher(26, this)
    val activity: VTActivity
    val items: ArrayList<ChoiceOption>
    var callback: NoteExpandListener? = null
    /**
     * Starts as the default locale and is replaced in init by the configuration locale. Each bind
     * reads it to pick the decimal separator.
     */
    var locale: Locale? = null

    /**
     * Application context rather than the activity, used for string lookups and date formatting.
     */
    fun getContext(): Context = activity.applicationContext

    /**
     * Returns the index of the first item whose non-null id equals s, or -1 when no item matches.
     * Items with a null id never match, so for ids ["a", null, "b"] a lookup of "b" returns 2.
     */
    fun findItemPosition(s: String): Int {
        var index = 0
        for (obj in items) {
            val i = index + 1
            if (obj.id != null && obj.id == s) {
                return index
            }
            index = i
        }
        return -1
    }

    /**
     * Calls notifyItemChanged for every position whose id equals itemID, so all duplicate ids
     * redraw and an unknown id does nothing.
     */
    fun refreshItem(itemID: String) {
        var index = 0
        for (obj in items) {
            val i = index + 1
            if (obj.id == itemID) {
                notifyItemChanged(index)
            }
            index = i
        }
    }

    override fun getItemCount(): Int = items.size

    // Maps the item type to the view holder kind created in onCreateViewHolder
    override fun getItemViewType(i: Int): Int {
        // This keys off the enum ordinal, so reordering the item type entries silently changes
        // which holder a row gets. Ordinals 3..8 map to CheckBox, Detail, MediaGroup,
        // MediaDetailsViewHolder, Action and Constraint. Everything else falls back to TwoText.
        return when (items.get(i).type.ordinal) {
            3 -> 4
            4 -> 6
            5 -> 1
            6 -> 2
            7 -> 3
            8 -> 5
            else -> 0
        }
    }

    /**
     * Sets the shared title and subtitle first, then branches on the holder's class. Each branch
     * returns as soon as it is done, and a holder of any other class gets only the shared fields.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val baseViewHolder = viewHolder as BaseViewHolder
        val item = items.get(i)
        val title = item.getLabel()
        baseViewHolder.titleView.setText(title)
        // Takes the first non-null of minimum and unit. An empty minimum therefore hides the
        // subtitle even when unit has text.
        val subtitle = item.minimum ?: item.unit ?: ""
        if (subtitle.length > 0) {
            baseViewHolder.subtitleView.setVisibility(View.VISIBLE)
            baseViewHolder.subtitleView.setText(item.minimum ?: item.unit ?: "")
        } else {
            baseViewHolder.subtitleView.setVisibility(View.GONE)
        }
        val lastIndex = items.size - 1
        // Only the last row hides its rootView, so with 5 items only position 4 hides it. Every
        // other row sets it visible again, because recycled holders may still carry the hidden
        // state.
        if (baseViewHolder.rootView != null) {
            if (i == lastIndex) {
                baseViewHolder.rootView.setVisibility(View.GONE)
            } else {
                baseViewHolder.rootView.setVisibility(View.VISIBLE)
            }
        }
        // Clears the old media views and the holder's list before repopulating, since a recycled
        // holder still carries the previous row's options.
        if (baseViewHolder is MediaDetailsViewHolder) {
            val options = item.options
            val vTMediaDetailsUI = baseViewHolder.mediaView
            vTMediaDetailsUI.removeAllViews()
            baseViewHolder.mediaItems.clear()
            baseViewHolder.mediaItems.addAll(options)
            vTMediaDetailsUI.populate(options)
            baseViewHolder.mediaListener = clickHandler
            return
        } else if (baseViewHolder is TwoTextViewHolder) {
            val description = item.description
            if (description != null && description.length > 0) {
                baseViewHolder.secondText.setText(item.description)
                baseViewHolder.secondText.setVisibility(View.VISIBLE)
            } else {
                baseViewHolder.secondText.setVisibility(View.GONE)
            }
            val body = item.value
            // A null value and an empty value both show the value_not_found string. Only non-empty
            // text goes on to the formatting by type.
            if (body == null) {
                baseViewHolder.firstText.setText(getContext().getString(R.string.value_not_found))
                return
            } else if (body.length > 0) {
                try {
                    val textView = baseViewHolder.firstText
                    val context = getContext()
                    // Ordinal 1 gets locale decimal formatting, ordinals 10 and 11 are parsed and
                    // reformatted as dates, and every other type shows the raw text.
                    when (item.type.ordinal) {
                        1 -> {
                            // Numbers are shown with the decimal separator of the current locale
                            var numberText = item.value
                            val decimalSeparator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
                            // The whole text must be an optional minus and digits, then an
                            // optional '.' or ',' followed by more digits. With a ',' locale
                            // "37.5" becomes "37,5" and "-12." becomes "-12,", while "1.2.3" or
                            // "5e3" fail the match and stay unchanged.
                            val compile = Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                            if (numberText != null && compile.matcher(numberText).matches() && decimalSeparator != '.' && numberText.contains('.')) {
                                numberText = numberText.replace('.', decimalSeparator)
                            }
                            if (numberText == null) {
                                numberText = getContext().getString(R.string.value_not_found)
                            }
                            textView.setText(numberText)
                            return
                        }
                        10 -> {
                            val dateFormat = VitalsDateFormats.isoDateTimeFormat
                            // Any exception from parsing or formatting lands in the catch below.
                            textView.setText(DateUtils2.formatDate(context, ToastUtils.parseDate(body).getTime() / 1000))
                            return
                        }
                        11 -> {
                            val dateFormat1 = VitalsDateFormats.isoDateTimeFormat
                            textView.setText(DateUtils2.formatDate(context, ToastUtils.parseDate(body).getTime() / 1000))
                            return
                        }
                        else -> {
                            textView.setText(body)
                            return
                        }
                    }
                } catch (e: Exception) {
                    // Logs the item and the error message, then shows value_not_found, so a bad
                    // number or date does not end the bind with an exception.
                    SavedStateHelpers.logInfo("onBindViewHolder::ERR: item: %s \n err: %s", 2, "w", arrayOf<Any?>(item, e.message))
                    baseViewHolder.firstText.setText(getContext().getString(R.string.value_not_found))
                    return
                }
            } else {
                baseViewHolder.firstText.setText(getContext().getString(R.string.value_not_found))
                return
            }
        } else if (baseViewHolder is ActionViewHolder) {
            baseViewHolder.valueView.setVisibility(View.VISIBLE)
            val imageView: View = baseViewHolder.leftIcon
            val textView2: View = baseViewHolder.labelView
            val imageView2: View = baseViewHolder.statusIcon
            baseViewHolder.subtitleView.setVisibility(View.GONE)
            // Only the first option is used, and it must be a PlaybackSession or the cast throws.
            // When options is empty, the holder keeps the mediaModel it got from an earlier bind.
            val options = item.options
            val optionCount = options.size
            if (optionCount > 0) {
                baseViewHolder.mediaModel = options.get(0) as PlaybackSession
            }
            val baseContext = activity.baseContext
            val mediaModel = baseViewHolder.mediaModel
            // Exactly one of the three views is shown: the thumbnail when the file at label
            // exists, the status icon when the model is in error, and otherwise the text label.
            // With no mediaModel at all, the three views keep whatever visibility they already
            // had.
            if (mediaModel != null) {
                val imagePath = mediaModel.label
                if (FileUtils.fileExists(imagePath)) {
                    imageView.setVisibility(View.VISIBLE)
                    textView2.setVisibility(View.GONE)
                    imageView2.setVisibility(View.GONE)
                    MiscHelpers.loadImage(imagePath, 100, 100, true, VariantHolder(3, imageView, baseContext))
                } else if (mediaModel.inError) {
                    imageView.setVisibility(View.GONE)
                    textView2.setVisibility(View.GONE)
                    imageView2.setVisibility(View.VISIBLE)
                } else {
                    imageView.setVisibility(View.GONE)
                    textView2.setVisibility(View.VISIBLE)
                    imageView2.setVisibility(View.GONE)
                }
            }
            // The click listener is attached on every bind, even when the icon is hidden.
            imageView.setOnClickListener(DomainClickListener(21, viewHolder, this))
            return
        } else if (baseViewHolder is MediaGroupViewHolder) {
            // Same reset-then-populate order as the media details branch. Clicks here go through a
            // new DiaryClickHandler for each bind rather than the shared clickHandler.
            val options = item.options
            val vTMediaDetailsUI2 = baseViewHolder.mediaView
            vTMediaDetailsUI2.removeAllViews()
            baseViewHolder.groupItems.clear()
            baseViewHolder.groupItems.addAll(options)
            vTMediaDetailsUI2.populate(options)
            vTMediaDetailsUI2.setMediaClickListener(DiaryClickHandler(4, viewHolder, this))
            return
        } else if (baseViewHolder is CheckBoxViewHolder) {
            val checked: Boolean
            // Only "true" or "1", in any letter case, check the box. A null or any other value
            // leaves it unchecked.
            if (item.value.equals("true", true) || item.value.equals("1", true)) {
                checked = true
            } else {
                checked = false
            }
            baseViewHolder.checkBox.setChecked(checked)
            return
        } else if (baseViewHolder is ConstraintViewHolder) {
            val description = item.description
            // With no description the code label is hidden and nameView gets a horizontal bias of
            // 0.5. With a description the bias becomes 0.7. Each ConstraintSet is cloned from the
            // live container, so only this bias changes.
            if (description == null || description.length == 0) {
                baseViewHolder.codeView.setVisibility(View.GONE)
                val constraintContainer = baseViewHolder.constraintContainer
                if (constraintContainer != null) {
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(constraintContainer)
                    constraintSet.setHorizontalBias(R.id.nameView, 0.5f)
                    constraintSet.applyTo(constraintContainer)
                }
            } else {
                baseViewHolder.codeView.setText(item.description ?: "")
                baseViewHolder.codeView.setVisibility(View.VISIBLE)
                val constraintContainer = baseViewHolder.constraintContainer
                if (constraintContainer != null) {
                    val constraintSet2 = ConstraintSet()
                    constraintSet2.clone(constraintContainer)
                    constraintSet2.setHorizontalBias(R.id.nameView, 0.7f)
                    constraintSet2.applyTo(constraintContainer)
                }
            }
            // The value gets the same decimal separator swap as numeric TwoText rows, and a null
            // value shows value_not_found.
            var valueText = item.value
            val decimalSeparator2 = DecimalFormatSymbols.getInstance(locale).decimalSeparator
            val compile2 = Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
            if (valueText != null && compile2.matcher(valueText).matches() && decimalSeparator2 != '.' && valueText.contains('.')) {
                valueText = valueText.replace('.', decimalSeparator2)
            }
            if (valueText == null) {
                valueText = getContext().getString(R.string.value_not_found)
            }
            baseViewHolder.nameView.setText(valueText)
            // The step area shows when step is non-empty. Failing that, it shows when hint, or
            // format if hint is null, gives non-empty text.
            var showStep: Boolean
            val step = item.step
            if (step == null || step.length == 0) {
                val hint = item.hint ?: item.format ?: ""
                if (hint.length != 0) {
                    showStep = true
                } else {
                    showStep = false
                }
            } else {
                showStep = true
            }
            if (!showStep) {
                baseViewHolder.bottomDivider.setVisibility(View.GONE)
                // Returning here skips the step and unit texts, so valueView and unitView are left
                // untouched for this row.
                return
            } else {
                baseViewHolder.bottomDivider.setVisibility(View.VISIBLE)
                try {
                    // An empty color string leaves the separator background unchanged. A string
                    // that Color.parseColor rejects, such as "blue-ish", is only logged.
                    if (item.getColor().length > 0) {
                        baseViewHolder.separatorView.setBackgroundColor(Color.parseColor(item.getColor()))
                    }
                } catch (e: Exception) {
                    ViewUtils.log("Unknown Color: ", item.getColor(), "i")
                }
            }
            var stepValue = item.step
            val decimalSeparator3 = DecimalFormatSymbols.getInstance(locale).decimalSeparator
            val compile3 = Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
            if (stepValue != null && compile3.matcher(stepValue).matches() && decimalSeparator3 != '.' && stepValue.contains('.')) {
                stepValue = stepValue.replace('.', decimalSeparator3)
            }
            // A step of "0.5" shows as "(0,5)" in a comma locale. A null step, which is possible
            // when only hint or format has text, shows nothing.
            baseViewHolder.valueView.setText(if (stepValue != null) String.format("(%s)", stepValue) else "")
            baseViewHolder.unitView.setText(item.hint ?: item.format ?: "")
            return
        } else if (baseViewHolder is DetailViewHolder) {
            // The divider and the rest of the row are filled only when step or hint/format has
            // text. Otherwise the divider is hidden and the other views keep their previous
            // contents.
            val step = item.step
            if (step == null || step.length == 0) {
                val hint3 = item.hint ?: item.format ?: ""
                if (hint3.length == 0) {
                    baseViewHolder.dividerView.setVisibility(View.GONE)
                    return
                }
            }
            baseViewHolder.dividerView.setVisibility(View.VISIBLE)
            val description = item.description
            if (description != null && description.length > 0) {
                baseViewHolder.unitView.setVisibility(View.VISIBLE)
                baseViewHolder.unitView.setText(item.description ?: "")
            } else {
                baseViewHolder.unitView.setVisibility(View.GONE)
            }
            try {
                if (item.getColor().length > 0) {
                    baseViewHolder.iconView.setBackgroundColor(Color.parseColor(item.getColor()))
                }
            } catch (e: Exception) {
                ViewUtils.log("Unknown Color: ", item.getColor(), "i")
            }
            var stepValue2 = item.step
            val decimalSeparator4 = DecimalFormatSymbols.getInstance(locale).decimalSeparator
            val compile4 = Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
            if (stepValue2 != null && compile4.matcher(stepValue2).matches() && decimalSeparator4 != '.' && stepValue2.contains('.')) {
                stepValue2 = stepValue2.replace('.', decimalSeparator4)
            }
            // Puts the step in parentheses with the locale separator and fills the value view from
            // hint, else format, in the same way as the Constraint branch but with different
            // views.
            baseViewHolder.labelView.setText(if (stepValue2 != null) String.format("(%s)", stepValue2) else "")
            baseViewHolder.valueView.setText(item.hint ?: item.format ?: "")
            return
        } else {
            return
        }
    }

    /**
     * Every view type inflates the same item layout and differs only in the holder that wraps it.
     * Numbers 1 to 6 match what getItemViewType returns, and anything else, including
     * DEFAULT_VIEW_TYPE 0, becomes a TwoTextViewHolder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflateView = SavedStateHelpers.inflateViewChecked(viewGroup, "parent", R.layout.adapter_item_two_text, viewGroup, false)
        return when (i) {
            1 -> {
                MediaGroupViewHolder(inflateView)
            }
            2 -> {
                MediaDetailsViewHolder(inflateView)
            }
            3 -> {
                ActionViewHolder(inflateView)
            }
            4 -> {
                CheckBoxViewHolder(inflateView)
            }
            5 -> {
                ConstraintViewHolder(inflateView)
            }
            6 -> {
                DetailViewHolder(inflateView)
            }
            else -> {
                TwoTextViewHolder(inflateView)
            }
        }
    }

    companion object {
        const val DEFAULT_VIEW_TYPE = 0
    }

    /**
     * Runs after the property initializers above, so clickHandler is built before items and
     * activity are assigned. On API 24 and later the first entry of the configuration's locale
     * list is used, and older versions read the single configuration locale.
     */
    init {
        this.items = data
        this.activity = vtActivity
        this.locale = Locale.getDefault()
        this.locale = if (Build.VERSION.SDK_INT >= 24) {
            FormatHelper.getFirstLocale(vtActivity.applicationContext.resources.configuration.locales)
        } else {
            vtActivity.applicationContext.resources.configuration.locale
        }
    }
}
