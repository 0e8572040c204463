/*
 * Binds DatasetItem rows to a RecyclerView, where each row is a container that receives one
 * inflated sub-view per entry of fieldKeys, in list order. For each key, onBindViewHolder looks
 * the key up in the row element's attribute map and picks a display by the attribute's MediaType.
 * The choices are text, a checkbox, a note marker, or photo and mic buttons wired to a
 * MediaClickListener. Keys with no attribute show the row's valueHolder value only for the title
 * key, and "not answered" otherwise. Numeric text is rewritten to the decimal separator of
 * currentLocale, and colored values go through applyColor or an inline copy of its logic. items,
 * fieldKeys and context are dereferenced with !!, so they must be set before the list is shown.
 */
package app.form.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import dispatch.IndexedCallback
import app.form.model.DatasetItem
import app.form.model.FieldKey
import types.MediaType
import app.form.values.ValueHolderAttribute
import app.model4.ChoiceOption
import app.model4.DisplayElement
import app.ui.util2.DateUtils2
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern

/**
 * A null items list makes getItemCount and onBindViewHolder throw, so pass an empty list rather
 * than null.
 */
class FieldListAdapter(val items: ArrayList<DatasetItem>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Defines the columns of every row: each key's key is looked up in the element attributes, and
     * its id is passed to MediaClickListener for image and audio fields.
     */
    var fieldKeys: ArrayList<FieldKey>? = null
    /**
     * Used for every "not answered" string and for date formatting, and must be non-null by the
     * time any row binds.
     */
    var context: Context? = null
    @JvmField var theme: IndexedCallback? = null
    val tag: String = FieldListAdapter::class.java.simpleName
    /**
     * Read on each bind, so a change takes effect only for rows bound afterwards. It starts as the
     * default locale at construction.
     */
    var currentLocale: Locale = Locale.getDefault()

    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * Ids are simply positions, so an item that moves gets a different id.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * A single view type means every row is a ContainerHolder, which the cast in onBindViewHolder
     * relies on.
     */
    override fun getItemViewType(i: Int): Int {
        return 0
    }

    /**
     * The parent is passed only for layout params, with attachToRoot false, because RecyclerView
     * attaches the view itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return ContainerHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_field_item, viewGroup, false)
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        var bkgColor: String
        val containerHolder: ContainerHolder = viewHolder as ContainerHolder
        val tag = this.tag
        val items = this.items!!
        val element: DisplayElement? = items[i].element
        // Rows without an element clear the container and return, so no sub-views are shown.
        if (element == null) {
            containerHolder.container.removeAllViews()
            return
        }
        val linearLayout: LinearLayout = containerHolder.container
        val inflater: LayoutInflater = LayoutInflater.from(linearLayout.context)
        // Holders are recycled, so without clearing, the sub-views from a previous binding would
        // stay and new ones would pile up after them.
        linearLayout.removeAllViews()
        for (index in fieldKeys!!.indices) {
            val subItemView: View =
                inflater.inflate(R.layout.list_field_subitem, null as ViewGroup?)
            val valueContainer: View = subItemView.findViewById(R.id.valueContainer)
            val textView: TextView = subItemView.findViewById(R.id.value)
            val micView: View = subItemView.findViewById(R.id.mic)
            val photoView: View = subItemView.findViewById(R.id.photo)
            val noteView: View = subItemView.findViewById(R.id.note)
            val checkContainer: View = subItemView.findViewById(R.id.checkContainer)
            val appCompatCheckBox: AppCompatCheckBox = subItemView.findViewById(R.id.check)
            val colorContainer: View = subItemView.findViewById(R.id.colorContainer)
            val dividerView: View = subItemView.findViewById(R.id.divider)
            // This cast is unchecked; only values read from the map are used as ChoiceOption.
            val display: HashMap<String, ChoiceOption> = element.attributes as HashMap<String, ChoiceOption>
            if (display.containsKey(fieldKeys!![index].key)) {
                val displayAttribute: ChoiceOption? = display.get(fieldKeys!![index].key)
                if (displayAttribute != null) {
                    if (displayAttribute.type == MediaType.LIST) {
                        // Visibility codes used throughout are 0 for VISIBLE, 4 for INVISIBLE
                        // (space kept) and 8 for GONE.
                        valueContainer.visibility = 0
                        if (displayAttribute.value == null || displayAttribute.value!!.isEmpty()) {
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            // Show the decimal separator of the current locale
                            val numberLocale: Locale = currentLocale
                            var value: String? = displayAttribute.value
                            val decimalSeparator: Char =
                                DecimalFormatSymbols.getInstance(numberLocale).decimalSeparator
                            val pattern: Pattern =
                                Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                            if (value != null && pattern.matcher(value)
                                    .matches() && decimalSeparator != '.' && value.contains('.')
                            ) {
                                value = value.replace('.', decimalSeparator)
                            }
                            textView.text = value
                            // A color is applied only for a non-empty color string, and it tints
                            // both the text and the color cell.
                            if (!displayAttribute.getColor().isEmpty()) {
                                applyColor(displayAttribute.getColor(), textView, subItemView)
                            }
                        }
                    } else if (displayAttribute.type == MediaType.IMAGE) {
                        // A null attribute id becomes an empty string, as does a null element
                        // title below, before both go to MediaClickListener.
                        val nullableId = displayAttribute
                            .id ?: ""
                        val elementId = element.title ?: ""
                        val imageKey = fieldKeys!![index].key
                        val fieldID = fieldKeys!![index].id
                        val fieldVal = display[imageKey]!!.value
                        // The value is counted as '|'-separated parts, so "a|b|c" gives 3. An
                        // empty string still splits into one part, so only a null value gives 0.
                        val positionNum = if (fieldVal != null) {
                            fieldVal.split("|").size
                        } else 0

                        if (positionNum == 0) {
                            valueContainer.visibility = 0
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            photoView.visibility = 0
                            // The photo button is shown only when there is at least one part, and
                            // the click gets the part count as a constructor argument; the last
                            // argument is 0 here and 1 in the audio branch.
                            photoView.setOnClickListener(
                                MediaClickListener(
                                    this,
                                    elementId,
                                    nullableId,
                                    fieldID,
                                    positionNum,
                                    0
                                )
                            )
                        }
                    } else if (displayAttribute.type == MediaType.AUDIO) {
                        val nullableId = displayAttribute.id ?: ""
                        val elementId = element.title ?: ""
                        val audioKey = fieldKeys!![index].key
                        val audioFieldID = fieldKeys!![index].id
                        val audioFieldValue = display[audioKey]!!.value
                        // Counted the same way as images, and a null value shows "not answered"
                        // instead of the mic button.
                        val audioPosition = if (audioFieldValue != null) {
                            audioFieldValue.split("|").size
                        } else 0

                        if (audioPosition == 0) {
                            valueContainer.visibility = 0
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            micView.visibility = 0
                            micView.setOnClickListener(
                                MediaClickListener(
                                    this,
                                    elementId,
                                    nullableId,
                                    audioFieldID,
                                    audioPosition,
                                    1
                                )
                            )
                        }
                    } else if (displayAttribute.type == MediaType.OCR_IMAGE) {
                        // For OCR images only the note marker changes: it is visible for a
                        // non-empty value and INVISIBLE otherwise, and the value text is never
                        // made visible here.
                        if (displayAttribute.value == null || (displayAttribute.value?.length ?: 0) <= 0) {
                            noteView.visibility = 4
                        } else {
                            noteView.visibility = 0
                        }
                    } else if (displayAttribute.type == MediaType.NUMERIC_LIST) {
                        // Handled the same as LIST: separator conversion, then an optional color.
                        valueContainer.visibility = 0
                        if (displayAttribute.value == null || displayAttribute.value!!.isEmpty()) {
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            val numberLocale: Locale = currentLocale
                            var value: String? = displayAttribute.value
                            val decimalSeparator: Char =
                                DecimalFormatSymbols.getInstance(numberLocale).decimalSeparator
                            val pattern: Pattern =
                                Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                            if (value != null && pattern.matcher(value)
                                    .matches() && decimalSeparator != '.' && value.contains('.')
                            ) {
                                value = value.replace('.', decimalSeparator)
                            }
                            textView.text = value
                            if (!displayAttribute.getColor().isEmpty()) {
                                applyColor(displayAttribute.getColor(), textView, subItemView)
                            }
                        }
                    } else if (displayAttribute.type == MediaType.DATETIME) {
                        valueContainer.visibility = 0
                        if (displayAttribute.value == null || displayAttribute.value!!.isEmpty()) {
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            // The parsed time is divided by 1000 before being passed to the
                            // formatter as the epoch value.
                            val formatDateTime: String? = DateUtils2.formatDateTime(
                                context,
                                ToastUtils.parseDate(displayAttribute.value!!).getTime() / 1000
                            )
                            // A null or empty formatted result falls back to "not answered"
                            // instead of leaving the text blank.
                            if (!formatDateTime.isNullOrEmpty()) {
                                textView.text = formatDateTime
                            } else {
                                textView.text = context!!.getString(R.string.not_answered)
                            }
                        }
                    } else if (displayAttribute.type == MediaType.DATE) {
                        valueContainer.visibility = 0
                        if (displayAttribute.value == null || displayAttribute.value!!.isEmpty()) {
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            // Same flow as DATETIME but formatted as a date only.
                            val formatDate: String? = DateUtils2.formatDate(
                                context,
                                ToastUtils.parseDate(displayAttribute.value!!).getTime() / 1000
                            )
                            if (!formatDate.isNullOrEmpty()) {
                                textView.text = formatDate
                            } else {
                                textView.text = context!!.getString(R.string.not_answered)
                            }
                        }
                    } else if (displayAttribute.type == MediaType.BOOLEAN) {
                        // An empty value shows "not answered" text and hides the checkbox.
                        // Otherwise only "true" (any case) or "1" is checked, so a value such as
                        // "yes" shows unchecked.
                        if (displayAttribute.value == null || displayAttribute.value!!.isEmpty()) {
                            valueContainer.visibility = 0
                            checkContainer.visibility = 8
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            valueContainer.visibility = 8
                            checkContainer.visibility = 0
                            appCompatCheckBox.isChecked =
                                displayAttribute.value.equals("true", ignoreCase = true) ||
                                        displayAttribute.value.equals("1", ignoreCase = true)
                        }
                    } else if (displayAttribute.type == MediaType.NUMERIC) {
                        // Same separator conversion as LIST, but numeric values never get a color.
                        valueContainer.visibility = 0
                        if (displayAttribute.value == null || displayAttribute.value!!.isEmpty()) {
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            val numberLocale: Locale = currentLocale
                            var value: String? = displayAttribute.value
                            val decimalSeparator: Char =
                                DecimalFormatSymbols.getInstance(numberLocale).decimalSeparator
                            val pattern: Pattern =
                                Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                            if (value != null && pattern.matcher(value)
                                    .matches() && decimalSeparator != '.' && value.contains('.')
                            ) {
                                value = value.replace('.', decimalSeparator)
                            }
                            textView.text = value
                        }
                    } else {
                        // Any other type shows its raw value unchanged.
                        valueContainer.visibility = 0
                        if (displayAttribute.value == null || displayAttribute.value!!.isEmpty()) {
                            textView.text = context!!.getString(R.string.not_answered)
                        } else {
                            textView.text = displayAttribute.value
                        }
                    }
                }
            } else {
                // No attribute exists for this key, so only the title key can show a value, taken
                // from the row's valueHolder.
                valueContainer.visibility = 0
                // The key is compared, case-insensitively, with the localized field_title string,
                // so the match follows the app language.
                if (fieldKeys!![index].key.equals(
                        context!!.getString(R.string.field_title),
                        ignoreCase = true
                    )
                ) {
                    val valueHolder: ValueHolderAttribute? = items[i].valueHolder
                    if (valueHolder != null) {
                        if (!valueHolder.value.isEmpty()) {
                            val numberLocale: Locale = currentLocale
                            var value = valueHolder.value
                            val decimalSeparator: Char =
                                DecimalFormatSymbols.getInstance(numberLocale).decimalSeparator
                            val pattern: Pattern =
                                Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                            // Same separator rule as the attribute branches: with a ',' locale,
                            // "3.75" becomes "3,75".
                            if (value.let { pattern.matcher(it).matches() } && decimalSeparator != '.' && value.contains('.')) {
                                value = value.replace('.', decimalSeparator)
                            }
                            textView.text = value
                            if (!valueHolder.color.isEmpty()) {
                                bkgColor = valueHolder.color
                                // A missing '#' is added, so "FF0000" becomes "#FF0000". An
                                // invalid color makes parseColor throw; that is logged, and the
                                // text keeps its default color.
                                try {
                                    if (!bkgColor.startsWith("#", false)) {
                                        bkgColor = "#$bkgColor"
                                    }
                                    val backgroundColor: Int = Color.parseColor(bkgColor)
                                    // The text color is derived from the background color, so the
                                    // text stays tied to the cell color.
                                    val relativeColor: String = ToastUtils.relativeColor(bkgColor)
                                    val textColor: Int = Color.parseColor(relativeColor)
                                    Logger2.debug(
                                        tag,
                                        java.lang.String.format(
                                            "onBindViewHolder: DEBUG: #%s colors: bkg=%s, relative=%s",
                                            fieldKeys!![index].key, bkgColor, relativeColor
                                        )
                                    )
                                    textView.setTextColor(textColor)
                                    subItemView.findViewById<View>(R.id.colorCell)
                                        .setBackgroundColor(backgroundColor)
                                } catch (e: Exception) {
                                    Logger2.warn(
                                        tag,
                                        java.lang.String.format("onBindViewHolder: WARN: %s", e.message)
                                    )
                                }
                                // The color container is hidden whenever the valueHolder has a
                                // color, whether or not parsing succeeded.
                                colorContainer.visibility = 8
                            }
                        } else {
                            textView.text = context!!.getString(R.string.not_answered)
                        }
                    } else {
                        textView.text = context!!.getString(R.string.not_answered)
                    }
                } else {
                    textView.text = context!!.getString(R.string.not_answered)
                }
            }
            linearLayout.addView(subItemView)
            // Only the last sub-view hides its divider, so dividers appear only between fields.
            if (index == fieldKeys!!.size - 1) {
                dividerView.visibility = 8
            }
        }
    }

    // Fills the color cell with the given color and gives the text the matching relative color
    fun applyColor(color: String, textView: TextView, view: View) {
        // Normalizes the '#' prefix like the title branch. If either parse throws, the exception
        // is logged and the color cell keeps its old background; the text color changes only when
        // both parses succeed.
        try {
            val hexColor = if (color.startsWith("#", false)) color else "#$color"
            val backgroundColor: Int = Color.parseColor(hexColor)
            textView.setTextColor(Color.parseColor(ToastUtils.relativeColor(hexColor)))
            view.findViewById<View>(R.id.colorCell).setBackgroundColor(backgroundColor)
        } catch (e: Exception) {
            Logger2.warn(
                tag,
                java.lang.String.format("setValueTextAndBkgColor: WARN: %s", e.message)
            )
        }
    }
}
