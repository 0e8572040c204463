/*
 * Spinner adapter whose rows are filled from the context and list fields it holds itself. Every
 * branch of getView and getDropDownView ends in bindView, which does the work: it reuses or
 * inflates a row, sets the label and background colour, fills or clears the score line, and
 * replaces items whose id is "0" with a fixed string. getItem and getCount read the same list
 * field. Only the secondary constructor sets these fields, so a caller using the primary
 * constructor must assign them before the spinner asks for rows.
 */
package app.ui.rows

import com.dorsaza.app.digistatmobile.R

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.archive.Logger2
import app.collections.ViewUtils
import app.content.model.ChoiceItem
import app.model4.SelectOption

/**
 * Spinner adapter whose [mode] selects the item type and row layout:
 * 0 and 1 show [ChoiceItem]s (0 with a score line), any other value shows [SelectOption]s.
 */
class DatasetItemAdapter(
    context: Context,
    resource: Int,
    list: List<Any?>,
    @JvmField val mode: Int
) : ArrayAdapter<Any?>(
    context, resource, list
) {
    /**
     * Holds the row from the most recent bindView call, overwritten on each call, so it reflects
     * only the last position bound.
     */
    lateinit var currentView: View

    /**
     * bindView reads this field, not the context given to the superclass, so it must be non-null
     * for any row to be built.
     */
    @JvmField
    var context: Context? = null

    /**
     * Modes 0 and 1 cast this to ArrayList, so those modes need an ArrayList instance; other modes
     * accept any List.
     */
    @JvmField
    var list: List<Any?>? = null

    /**
     * Creates an adapter in mode 2 for the given list.
     */
    constructor(context: Context, list: List<Any>) : this(
        context,
        android.R.layout.simple_spinner_item,
        list,
        2
    ) {
        // The superclass also receives the list, but getCount, getItem and bindView read only
        // these fields.
        this.context = context
        this.list = list
    }

    override fun getView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        // The three branches are identical, because bindView itself branches on mode; parent is
        // not used.
        return when (mode) {
            0 -> bindView(convertView, position)
            1 -> bindView(convertView, position)
            else -> bindView(convertView, position)
        }
    }

    /**
     * Drop-down rows are built exactly like the closed spinner view, so both share one layout per
     * mode.
     */
    override fun getDropDownView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        when (mode) {
            0 -> return bindView(
                convertView,
                position
            )

            1 -> return bindView(
                convertView,
                position
            )

            else -> return bindView(
                convertView,
                position
            )
        }
    }

    /**
     * Returns a recycled convertView as is, or inflates a new row, and stores the result in
     * currentView before returning it.
     */
    fun bindView(convertView: View?, position: Int): View {
        when (mode) {
            0 -> {
                run {
                    // In modes 0 and 1 the context must be a FragmentActivity, or this cast throws
                    // ClassCastException.
                    val activity = context as FragmentActivity
                    currentView = if (convertView == null) {
                        // The inflated root is discarded and the child with id_inflate becomes the
                        // row, so recycled views passed back in are that child.
                        activity.layoutInflater.inflate(R.layout.cm5, null)
                            .findViewById(R.id.id_inflate)
                    } else {
                        convertView
                    }
                    // For example, position 3 reads the fourth list element, which must be a
                    // ChoiceItem.
                    val item = (list as ArrayList<*>)[position] as ChoiceItem
                    // An item with id "0" shows the google_auth string instead of a label, and its
                    // score line is cleared.
                    if (item.id != "0") {
                        val tv1 = currentView.findViewById<TextView>(R.id.id_option)
                        tv1.text = item.label
                        if (item.hasColor()) {
                            try {
                                val color = item.color
                                if (color != null) {
                                    // colour codes may come without the leading '#'
                                    if (!color.contains("#")) {
                                        // This rewrites the item's stored colour, so "FF0000"
                                        // becomes "#FF0000" on the first bind and stays prefixed
                                        // on later binds.
                                        item.color = "#" + item.color
                                    }
                                    tv1.setBackgroundColor(
                                        Color.parseColor(
                                            item.color
                                        )
                                    )
                                }
                            } catch (e: Exception) {
                                // Color.parseColor rejects unknown strings; the failure is only
                                // logged, and the label keeps whatever background the view already
                                // had.
                                Logger2.error(
                                    "q",
                                    "Unknown Color: " + item.color
                                )
                            }
                        }
                        // The score view is optional in the layout; mode 0 alone fills it,
                        // formatting scoreText into the label_score template.
                        val score = currentView.findViewById<TextView>(R.id.id_score)
                        if (score != null) {
                            score.text =
                                String.format(activity.getString(R.string.label_score), item.scoreText)
                        }
                    } else {
                        currentView.findViewById<TextView>(R.id.id_option).text =
                            activity.getString(R.string.google_auth)
                        val score = currentView.findViewById<TextView>(R.id.id_score)
                        if (score != null) {
                            score.text = ""
                        }
                    }
                    return currentView
                }
            }

            // Mode 1 matches mode 0 except that the score line is always cleared and errors are
            // logged under a different tag.
            1 -> {
                run {
                    val activity = context as FragmentActivity
                    currentView = if (convertView == null) {
                        activity.layoutInflater.inflate(R.layout.cm5, null)
                            .findViewById(R.id.id_inflate)
                    } else {
                        convertView
                    }
                    val item = (list as ArrayList<*>)[position] as ChoiceItem
                    if (item.id != "0") {
                        val tv1 = currentView.findViewById<TextView>(R.id.id_option)
                        tv1.text = item.label
                        if (item.hasColor()) {
                            try {
                                val color = item.color
                                if (color != null) {
                                    // colour codes may come without the leading '#'
                                    if (!color.contains("#")) {
                                        item.color = "#" + item.color
                                    }
                                    tv1.setBackgroundColor(
                                        Color.parseColor(
                                            item.color
                                        )
                                    )
                                }
                            } catch (e: Exception) {
                                Logger2.error(
                                    "v",
                                    "Unknown Color: " + item.color
                                )
                            }
                        }
                        val score = currentView.findViewById<TextView>(R.id.id_score)
                        if (score != null) {
                            score.text = ""
                        }
                    } else {
                        currentView.findViewById<TextView>(R.id.id_option).text =
                            activity.getString(R.string.google_auth)
                        val score = currentView.findViewById<TextView>(R.id.id_score)
                        if (score != null) {
                            score.text =
                                ""
                        }
                    }
                    return currentView
                }
            }

            else -> {
                // Other modes use the spinner_dataset_item layout, need only an Activity context,
                // and read the list through !! without an ArrayList cast.
                run {
                    currentView = if (convertView == null) {
                        (context as Activity).layoutInflater.inflate(R.layout.spinner_dataset_item, null)
                            .findViewById(R.id.id_inflate)
                    } else {
                        convertView
                    }
                    val item = list!![position] as SelectOption
                    if (item.id != "0") {
                        val tv1 = currentView.findViewById<TextView>(R.id.id_option)
                        tv1.text = item.label
                        val color = item.colorCode
                        // Parsing is tried only when colorCode is non-null and non-empty;
                        // otherwise the label keeps its current background.
                        if (color != null && color.length > 0) {
                            try {
                                tv1.setBackgroundColor(
                                    Color.parseColor(
                                        item.color
                                    )
                                )
                            } catch (e: Exception) {
                                // A parse failure is logged through ViewUtils and does not stop
                                // the row from being returned.
                                ViewUtils.logPrefixed(
                                    "Unknown Color: ",
                                    item.color,
                                    "s"
                                )
                            }
                        }
                        val score = currentView.findViewById<TextView>(R.id.id_score)
                        if (score != null) {
                            score.text = ""
                        }
                    } else {
                        // Here the context field is used through !!, so a null field throws
                        // NullPointerException.
                        currentView.findViewById<TextView>(R.id.id_option).text =
                            context!!.getString(R.string.google_auth)
                        val score = currentView.findViewById<TextView>(R.id.id_score)
                        if (score != null) {
                            score.text = ""
                        }
                    }
                    return currentView
                }
            }
        }
    }

    /**
     * Returns the element from the list field, so its type follows the mode: ChoiceItem in modes 0
     * and 1, SelectOption otherwise.
     */
    override fun getItem(position: Int): Any? {
        when (this.mode) {
            0 -> {
                return (list as ArrayList<*>)[position]
            }

            1 -> {
                return (list as ArrayList<*>)[position]
            }

            else -> {
                return list!![position]
            }
        }
    }

    /**
     * In every mode the row's id is its position, so ids shift whenever the list order changes.
     */
    override fun getItemId(position: Int): Long {
        when (this.mode) {
            0 -> {
                return position.toLong()
            }

            1 -> {
                return position.toLong()
            }

            else -> {
                return position.toLong()
            }
        }
    }

    /**
     * The spinner shows as many rows as the list field holds, regardless of what the superclass
     * was given.
     */
    override fun getCount(): Int {
        when (this.mode) {
            0 -> {
                return (list as ArrayList<*>).size
            }

            1 -> {
                return (list as ArrayList<*>).size
            }

            else -> {
                return list!!.size
            }
        }
    }
}
