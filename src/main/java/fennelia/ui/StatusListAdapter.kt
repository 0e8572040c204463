/*
 * Turns each Device in items into a freshly inflated view for an AdapterView, choosing among three
 * layouts. Devices with children get device_group_card, whose nested RecyclerView is driven by a
 * new FormattedItemAdapter on every call; all other devices inflate layoutResId and are styled as
 * detailed rows through BasicViewHolder or as plain rows through DetailViewHolder. Each kind
 * derives its colors, icons, panel widths and backgrounds from a power level, and wires
 * EventItemClickListener with this adapter, the device and a number that differs by kind.
 * formatManager must be assigned before a group card is bound, and the activity must be an
 * SCMActivity before any other row is bound.
 */
package fennelia.ui

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dataset.ActualDatasetInfo
import app.dataset.Tools
import device.Device
import device.PowerState
import app.fennelia.ui.DeviceListFragment
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule
import com.dorsaza.commonlib.ui.fabmenu.FABUIUtils
import java.util.ArrayList

/**
 * Binds each Device to one of three row kinds. Entries with params get a group card holding a
 * nested list of their events. Other entries inflate layoutResId as a detailed or a plain row,
 * depending on detailed. Group cards take their styling from item.getWorstStatus(); the other two kinds
 * use item.status.
 */
class StatusListAdapter(
    val activity: FragmentActivity,
    val clickListener: DeviceListFragment,
    val layoutResId: Int,
    val items: ArrayList<Device>,
    var useHtml: Boolean,
) : ArrayAdapter<Device>(activity, layoutResId, items), DiaryFragment {
    /**
     * Satisfies DiaryFragment by returning the listener given at construction; group cards also
     * pass it on to each nested FormattedItemAdapter.
     */
    override fun getListener(): DeviceListFragment = clickListener

    /**
     * Read with !! whenever a group card is built, so it must be set before the list shows any
     * device with children; the other row kinds do not read it.
     */
    var formatManager: ActualDatasetInfo? = null

    /**
     * Chooses between the detailed and the plain row for devices without children; it has no
     * effect on group cards.
     */
    var detailed: Boolean = false

    /**
     * convertView is not read: every call inflates a new view, so no styling carries over between
     * positions, and any view a branch leaves untouched keeps the layout's defaults.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item: Device = items[position]

        // Any device with children selects the group card, whatever detailed is.
        if (!item.childDevices.isEmpty()) {
            // an entry with parameters shows its events in a nested list
            val itemView = LayoutInflater.from(activity).inflate(R.layout.device_group_card, parent, false)
            val viewHolder = ListViewHolder(itemView)

            val rightIcon: ImageView = viewHolder.rightIcon
            var labelColor = ContextCompat.getColor(activity, R.color.white)

            item.getWorstStatus().getLevel()
            // isAltState decides the right icon's tint below: Tools.tint for any worst level other
            // than SHUTDOWN, plain white for SHUTDOWN.
            val isAltState = item.getWorstStatus().getLevel() != PowerState.SHUTDOWN
            if (isAltState) {
                labelColor = ContextCompat.getColor(activity, R.color.orange)
            }

            // pick up the connected-device icon
            val useAlt = item.isValidStatusCode()
            val drawable = ContextCompat.getDrawable(
                context,
                ActualDatasetInfo.getWideIcon(if (useAlt) item.statusCode else item.category)
            )
            // When no drawable resolves, tinting is skipped and setImageDrawable receives null,
            // leaving the icon empty.
            if (null != drawable) {
                if (isAltState) {
                    Tools.tint(drawable)
                } else {
                    drawable.setTint(Color.WHITE)
                }
            }

            rightIcon.setImageDrawable(drawable)
            val primaryState = item.getWorstStatus().getLevel()
            val statusContainer = viewHolder.headerPanel
            // The header strip is 12 dp wide for worst levels other than SHUTDOWN and LINK, and 5
            // dp for those two.
            if (primaryState != PowerState.SHUTDOWN && item.getWorstStatus().getLevel() != PowerState.LINK) {
                statusContainer.layoutParams.width = FABUIUtils.dpToPx(context, 12.0f)
            } else {
                statusContainer.layoutParams.width = FABUIUtils.dpToPx(context, 5.0f)
            }

            // A new nested adapter for each call, since the card view is new as well;
            // formatManager!! throws NullPointerException if the field was never assigned.
            val eventAdapter = FormattedItemAdapter(formatManager!!, useHtml)
            viewHolder.listAdapter = eventAdapter
            eventAdapter.setListener(clickListener)

            val itemList: RecyclerView = viewHolder.itemList
            itemList.setAdapter(viewHolder.listAdapter)
            // With no item animator, replacing the child list redraws rows without change
            // animations.
            itemList.setItemAnimator(null)
            itemList.setLayoutManager(LinearLayoutManager(activity))
            (viewHolder.listAdapter.currentList as MutableList<Device>).clear()
            // The children arrive in getSortedChildren order; this adapter is new, so there is no
            // earlier list to diff against, and notifyDataSetChanged then asks for every row to be
            // bound again.
            viewHolder.listAdapter.submitList(item.getSortedChildren())

            viewHolder.listAdapter.notifyDataSetChanged()
            // populate the group name
            val groupName: String = item.statusLabel()

            val textView: TextView = viewHolder.titleText
            textView.text = groupName
            val textColor = ContextCompat.getColor(activity, R.color.text_color_light)

            val stateForText = item.getWorstStatus().getLevel()
            val textSecondary: TextView = viewHolder.subtitleText
            // Any worst level other than SHUTDOWN and LINK gives a light title and a hidden dark
            // subtitle, LINK swaps the two colors, and SHUTDOWN paints both white, since
            // labelColor turns orange only for levels other than SHUTDOWN.
            if (stateForText != PowerState.SHUTDOWN) {
                val secondaryColor = ContextCompat.getColor(activity, R.color.text_color_dark)

                if (item.getWorstStatus().getLevel() != PowerState.LINK) {
                    textView.setTextColor(textColor)
                    textSecondary.setTextColor(secondaryColor)

                    // hide the secondary status message
                    textSecondary.visibility = View.INVISIBLE
                } else {
                    textView.setTextColor(secondaryColor)
                    textSecondary.setTextColor(textColor)
                }
            } else {
                textView.setTextColor(labelColor)
                textSecondary.setTextColor(labelColor)
            }

            // populate the state icon and colors
            val leftIcon: ImageView = viewHolder.leftIcon
            val footerPanel = viewHolder.footerPanel
            // Without warning or flag, the worst level's ordinal picks the left icon, the title
            // weight and the panel backgrounds: ordinals 2 to 4 add the alarm text when it has a
            // non-whitespace character, 5 hides only the badge panel, and 0 or any other value
            // falls to the default styling instead of throwing.
            if (!item.hasWarning && !item.flagged) {
                val badgePanel = viewHolder.badgePanel
                // branches follow the power state's ordinal
                when (item.getWorstStatus().getLevel().ordinal) {
                    1 -> {
                        badgePanel.visibility = View.VISIBLE
                        textView.setTypeface(null, Typeface.BOLD)
                        textSecondary.setTypeface(null, Typeface.NORMAL)
                        textSecondary.visibility = View.GONE
                        leftIcon.setImageResource(R.drawable.idle_row_icon)
                        footerPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        statusContainer.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                    }

                    2 -> {
                        badgePanel.visibility = View.VISIBLE
                        textView.setTypeface(null, Typeface.NORMAL)
                        leftIcon.setImageResource(R.drawable.sleep_row_icon)
                        footerPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        statusContainer.setBackgroundResource(R.drawable.manifest_sc_header_blue)
                        val textStatus = item.getAlarmTexts()
                        // For example, alarm text made only of spaces hides the subtitle, while "
                        // High " shows it in bold.
                        if (textStatus.any { !Character.isWhitespace(it.code) }) {
                            textSecondary.visibility = View.VISIBLE
                            textSecondary.setTypeface(null, Typeface.BOLD)
                            textSecondary.text = item.getAlarmTexts()
                        } else {
                            textSecondary.visibility = View.GONE
                        }
                    }

                    3 -> {
                        badgePanel.visibility = View.VISIBLE
                        textView.setTypeface(null, Typeface.NORMAL)
                        leftIcon.setImageResource(R.drawable.pause_row_icon)
                        footerPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        statusContainer.setBackgroundResource(R.drawable.manifest_sc_header_blue_on)
                        val textStatus = item.getAlarmTexts()
                        if (textStatus.any { !Character.isWhitespace(it.code) }) {
                            textSecondary.visibility = View.VISIBLE
                            textSecondary.setTypeface(null, Typeface.BOLD)
                            textSecondary.text = item.getAlarmTexts()
                        } else {
                            textSecondary.visibility = View.GONE
                        }
                    }

                    4 -> {
                        badgePanel.visibility = View.VISIBLE
                        textView.setTypeface(null, Typeface.NORMAL)
                        leftIcon.setImageResource(R.drawable.alert_row_icon)
                        footerPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        statusContainer.setBackgroundResource(R.drawable.manifest_sc_header_red)
                        val textStatus = item.getAlarmTexts()
                        if (textStatus.any { !Character.isWhitespace(it.code) }) {
                            textSecondary.visibility = View.VISIBLE
                            textSecondary.setTypeface(null, Typeface.BOLD)
                            textSecondary.text = item.getAlarmTexts()
                        } else {
                            textSecondary.visibility = View.GONE
                        }
                    }

                    5 -> {
                        badgePanel.visibility = View.GONE
                    }

                    else -> {
                        badgePanel.visibility = View.VISIBLE
                        textView.setTypeface(null, Typeface.BOLD)
                        textSecondary.setTypeface(null, Typeface.NORMAL)
                        textSecondary.visibility = View.GONE
                        statusContainer.setBackgroundResource(R.drawable.manifest_sc_header_default)
                        footerPanel.setBackgroundResource(R.drawable.manifest_sc_header_default)
                        leftIcon.setImageResource(R.drawable.unknown_row_icon)
                    }
                }
            } else {
                // The highlight styling replaces the colors chosen above with orange and always
                // shows the alarm text, even when it is blank.
                val highlightColor = ContextCompat.getColor(activity, R.color.orange)
                // Here the icon always comes from iconKey, replacing the one chosen above even
                // when useAltIcon() is true. iconFor(item.category) must resolve to a drawable,
                // because a null result throws here.
                val highlightDrawable = ContextCompat.getDrawable(context, ActualDatasetInfo.getWideIcon(item.category))!!
                Tools.tint(highlightDrawable)
                rightIcon.setImageDrawable(highlightDrawable)
                textView.setTextColor(highlightColor)
                textSecondary.setTextColor(highlightColor)

                val statusText = item.getAlarmTexts()
                textView.setTypeface(null, Typeface.NORMAL)
                textSecondary.setTypeface(null, Typeface.BOLD)
                textSecondary.visibility = View.VISIBLE
                textSecondary.text = statusText

                leftIcon.setImageResource(R.drawable.highlighted_row_icon)
                footerPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                statusContainer.setBackgroundResource(R.drawable.manifest_sc_header_red)
            }

            val alertContainer: ImageView = viewHolder.statusIcon
            // The status icon is shown and clickable when the entry is in alert or locked;
            // otherwise it is hidden and its listener removed. The last EventItemClickListener argument
            // differs per row kind: 4 here, 3 for detailed rows and 1 for plain rows.
            if (!item.hasAlarm && !item.isLocked()) {
                alertContainer.visibility = View.INVISIBLE
                alertContainer.setOnClickListener(null)
                return itemView
            }
            alertContainer.visibility = View.VISIBLE
            alertContainer.setOnClickListener(EventItemClickListener(this, item, 4))
            return itemView
        }

        // Devices without children share layoutResId, and detailed then decides which holder reads
        // the inflated view.
        val itemView = LayoutInflater.from(activity).inflate(layoutResId, parent, false)

        // Detailed rows read item.status, not item.getWorstStatus(), for every state decision.
        if (detailed) {
            val vh = BasicViewHolder(itemView)
            val rightIcon: ImageView = vh.rightIcon
            val subtextView: TextView = vh.subtitleText
            val textView: TextView = vh.titleText
            // The cast throws ClassCastException unless the adapter was built with an SCMActivity;
            // a null scmModule only drops the formatted text in favor of the plain name.
            val scmModule: SCMModule? = (activity as SCMActivity).scmModule
            var labelColor = ContextCompat.getColor(activity, R.color.white)

            item.status.getLevel()
            val isAltState = item.status.getLevel() != PowerState.SHUTDOWN
            if (isAltState) {
                labelColor = ContextCompat.getColor(activity, R.color.orange)
            }

            if (null != scmModule) {
                val formatCache = scmModule.formatCache
                textView.text = formatCache.displayName(item)
                // The subtitle is the formatter's output parsed as HTML.
                subtextView.text = HtmlCompat.fromHtml(formatCache.formatted(item, "2", useHtml), 63)
            } else {
                // no SCM module; fall back to the plain name
                textView.text = item.name
                subtextView.text = ""
            }

            // pick up the connected-device icon
            val useAlt = item.isValidStatusCode()
            // The icon is chosen as on the group card, but the tint follows the device's own level
            // instead of its worst child status.
            val drawable = ContextCompat.getDrawable(
                context,
                ActualDatasetInfo.getWideIcon(if (useAlt) item.statusCode else item.category)
            )
            if (null != drawable) {
                if (isAltState) {
                    Tools.tint(drawable)
                } else {
                    drawable.setTint(Color.WHITE)
                }
            }

            rightIcon.setImageDrawable(drawable)
            // A click anywhere on the detailed row reports with 2; the status icon gets its own
            // listener further down.
            itemView.setOnClickListener(EventItemClickListener(this, item, 2))

            val statusMode = item.status.getLevel()
            val headerContainer = vh.leftPanel
            // The same 12 dp versus 5 dp rule as the group header, driven by item.status.
            if (statusMode != PowerState.SHUTDOWN && item.status.getLevel() != PowerState.LINK) {
                headerContainer.layoutParams.width = FABUIUtils.dpToPx(context, 12.0f)
            } else {
                headerContainer.layoutParams.width = FABUIUtils.dpToPx(context, 5.0f)
            }

            val textContrastColor = ContextCompat.getColor(activity, R.color.text_color_light)
            val statusMode2 = item.status.getLevel()

            val name: TextView = vh.valueText

            // Any level other than SHUTDOWN and LINK gives a light title and subtitle with a dark
            // value, LINK gives the reverse, and SHUTDOWN paints all three white, because
            // labelColor turns orange only for levels other than SHUTDOWN.
            if (statusMode2 != PowerState.SHUTDOWN) {
                val secondaryColor = ContextCompat.getColor(activity, R.color.text_color_dark)
                if (item.status.getLevel() != PowerState.LINK) {
                    textView.setTextColor(textContrastColor)
                    subtextView.setTextColor(textContrastColor)
                    name.setTextColor(secondaryColor)
                } else {
                    textView.setTextColor(secondaryColor)
                    subtextView.setTextColor(secondaryColor)
                    name.setTextColor(textContrastColor)
                }
            } else {
                textView.setTextColor(labelColor)
                subtextView.setTextColor(labelColor)
                name.setTextColor(labelColor)
            }

            val leftIcon: ImageView = vh.leftIcon
            // Only hasWarning selects the highlight here, and flagged is not checked as it is on
            // the group card; the category icon replaces the status-code icon and the alarm text
            // goes bold into the value view.
            if (item.hasWarning) {
                val highlightColor = ContextCompat.getColor(activity, R.color.orange)
                val highlightDrawable = ContextCompat.getDrawable(context, ActualDatasetInfo.getWideIcon(item.category))!!
                Tools.tint(highlightDrawable)
                rightIcon.setImageDrawable(highlightDrawable)
                textView.setTextColor(highlightColor)
                subtextView.setTextColor(highlightColor)
                name.setTextColor(highlightColor)
                name.text = item.getAlarmTexts()
                textView.setTypeface(null, Typeface.NORMAL)
                name.setTypeface(null, Typeface.BOLD)
                name.visibility = View.VISIBLE
                leftIcon.setImageResource(R.drawable.alert_row_icon)
                headerContainer.setBackgroundResource(R.drawable.manifest_sc_header_red)
            } else {
                val bottomPanel = vh.bottomPanel
                val badgeView = vh.badgeView
                // branches follow the power state's ordinal
                when (item.status.getLevel().ordinal) {
                    1 -> {
                        badgeView.visibility = View.VISIBLE
                        textView.setTypeface(null, Typeface.BOLD)
                        name.setTypeface(null, Typeface.NORMAL)
                        name.visibility = View.GONE
                        bottomPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        headerContainer.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        leftIcon.setImageResource(R.drawable.idle_row_icon)
                    }

                    2 -> {
                        badgeView.visibility = View.VISIBLE
                        name.text = item.getAlarmTexts()
                        textView.setTypeface(null, Typeface.NORMAL)
                        name.setTypeface(null, Typeface.BOLD)
                        name.visibility = View.VISIBLE
                        bottomPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        leftIcon.setImageResource(R.drawable.sleep_row_icon)
                        headerContainer.setBackgroundResource(R.drawable.manifest_sc_header_blue)
                    }

                    3 -> {
                        badgeView.visibility = View.VISIBLE
                        name.text = item.getAlarmTexts()
                        textView.setTypeface(null, Typeface.NORMAL)
                        name.setTypeface(null, Typeface.BOLD)
                        name.visibility = View.VISIBLE
                        bottomPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        leftIcon.setImageResource(R.drawable.pause_row_icon)
                        headerContainer.setBackgroundResource(R.drawable.manifest_sc_header_blue_on)
                    }

                    4 -> {
                        badgeView.visibility = View.VISIBLE
                        name.text = item.getAlarmTexts()
                        textView.setTypeface(null, Typeface.NORMAL)
                        name.setTypeface(null, Typeface.BOLD)
                        name.visibility = View.VISIBLE
                        bottomPanel.setBackgroundResource(R.drawable.manifest_sc_header_grey)
                        leftIcon.setImageResource(R.drawable.alert_row_icon)
                        headerContainer.setBackgroundResource(R.drawable.manifest_sc_header_red)
                    }

                    5 -> {
                        badgeView.visibility = View.GONE
                    }

                    else -> {
                        badgeView.visibility = View.VISIBLE
                        textView.setTypeface(null, Typeface.BOLD)
                        name.setTypeface(null, Typeface.NORMAL)
                        name.visibility = View.GONE
                        headerContainer.setBackgroundResource(R.drawable.manifest_sc_header_default)
                        bottomPanel.setBackgroundResource(R.drawable.manifest_sc_header_default)
                        leftIcon.setImageResource(R.drawable.unknown_row_icon)
                    }
                }
            }

            // The status icon needs both hasAlarm and an alert level, stricter than the group
            // card's test of hasAlarm or locked.
            val isAlarm = item.hasAlarm && item.status.isAlertLevel()
            val alertContainer: ImageView = vh.statusIcon

            if (isAlarm) {
                alertContainer.visibility = View.VISIBLE
                alertContainer.setOnClickListener(EventItemClickListener(this, item, 3))
                return itemView
            }
            alertContainer.visibility = View.INVISIBLE
            alertContainer.setOnClickListener(null)
            return itemView
        }

        // Plain rows are one compact bar whose color and icon follow item.status, with text from
        // the SCM formatter when a module is present.
        val vh = DetailViewHolder(itemView)
        val iconSecondary: ImageView = vh.iconSecondary
        val label: TextView = vh.label
        val value: TextView = vh.value
        val scmModule: SCMModule? = (activity as SCMActivity).scmModule

        if (null != scmModule) {
            val formatCache = scmModule.formatCache
            value.text = HtmlCompat.fromHtml(formatCache.formatted(item, "2", useHtml), 63)
            label.text = formatCache.displayName(item)
        } else {
            // no SCM module; fall back to the plain name
            label.text = item.name
            value.text = ""
        }

        var color = ContextCompat.getColor(activity, R.color.white)
        item.status.getLevel()
        // Text turns orange only for LINK and stays white otherwise, and LINK also selects the
        // linked variant of the category icon.
        val isLinked = item.status.getLevel() == PowerState.LINK
        if (isLinked) {
            color = ContextCompat.getColor(activity, R.color.orange)
        }

        iconSecondary.setImageResource(ActualDatasetInfo.getIcon(item.category, isLinked))
        // Whole-row clicks report with 0, apart from the 1 the badge uses below.
        itemView.setOnClickListener(EventItemClickListener(this, item, 0))

        label.setTextColor(color)
        value.setTextColor(color)
        val unit: TextView = vh.unit
        unit.setTextColor(color)

        val iconPrimary: ImageView = vh.iconPrimary
        val container = vh.container
        // A warning forces white text, the unlinked icon variant and the red bar even when the
        // level is LINK, and shows the alarm text bold in the unit view.
        if (item.hasWarning) {
            val iconColor = ContextCompat.getColor(activity, R.color.white)
            iconSecondary.setImageResource(ActualDatasetInfo.getIcon(item.category, false))

            label.setTextColor(iconColor)
            value.setTextColor(iconColor)
            unit.setTextColor(iconColor)

            unit.text = item.getAlarmTexts()
            label.setTypeface(null, Typeface.NORMAL)
            unit.setTypeface(null, Typeface.BOLD)
            unit.visibility = View.VISIBLE
            container.setBackgroundResource(R.drawable.manifest_sc_bar_red)
            iconPrimary.setImageResource(R.drawable.alert_row_icon_small)
        } else {
            // branches follow the power state's ordinal
            when (item.status.getLevel().ordinal) {
                1 -> {
                    container.visibility = View.VISIBLE
                    label.setTypeface(null, Typeface.BOLD)
                    unit.setTypeface(null, Typeface.NORMAL)
                    unit.visibility = View.GONE
                    container.setBackgroundResource(R.drawable.manifest_sc_bar_grey)
                    iconPrimary.setImageResource(R.drawable.idle_row_icon_small)
                }

                2 -> {
                    container.visibility = View.VISIBLE
                    unit.text = item.getAlarmTexts()
                    label.setTypeface(null, Typeface.NORMAL)
                    unit.setTypeface(null, Typeface.BOLD)
                    unit.visibility = View.VISIBLE
                    container.setBackgroundResource(R.drawable.manifest_sc_bar_blue)
                    iconPrimary.setImageResource(R.drawable.sleep_row_icon_small)
                }

                3 -> {
                    container.visibility = View.VISIBLE
                    unit.text = item.getAlarmTexts()
                    label.setTypeface(null, Typeface.NORMAL)
                    unit.setTypeface(null, Typeface.BOLD)
                    unit.visibility = View.VISIBLE
                    container.setBackgroundResource(R.drawable.manifest_sc_bar_blue_on)
                    iconPrimary.setImageResource(R.drawable.pause_row_icon_small)
                }

                4 -> {
                    container.visibility = View.VISIBLE
                    unit.text = item.getAlarmTexts()
                    label.setTypeface(null, Typeface.NORMAL)
                    unit.setTypeface(null, Typeface.BOLD)
                    unit.visibility = View.VISIBLE
                    container.setBackgroundResource(R.drawable.manifest_sc_bar_red)
                    iconPrimary.setImageResource(R.drawable.alert_row_icon_small)
                }

                5 -> {
                    container.visibility = View.GONE
                }

                else -> {
                    container.visibility = View.VISIBLE
                    label.setTypeface(null, Typeface.BOLD)
                    unit.setTypeface(null, Typeface.NORMAL)
                    unit.visibility = View.GONE
                    container.setBackgroundResource(R.drawable.manifest_sc_bar_default)
                    iconPrimary.setImageResource(R.drawable.unknown_row_icon)
                }
            }
        }

        // The badge appears only for an alarm at an alert level; otherwise it is hidden and its
        // listener removed.
        val isAlarm = item.hasAlarm && item.status.isAlertLevel()
        val alertContainer: ImageView = vh.badge

        if (isAlarm) {
            alertContainer.visibility = View.VISIBLE
            alertContainer.setOnClickListener(EventItemClickListener(this, item, 1))
            return itemView
        }
        alertContainer.visibility = View.INVISIBLE
        alertContainer.setOnClickListener(null)
        return itemView
    }

}
