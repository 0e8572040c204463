/*
 * Renders a group's child devices as rows of a nested RecyclerView list, fed through ListAdapter
 * with ItemDiffCallback deciding which rows changed. onCreateViewHolder inflates device_event_row
 * and stores the parent's context, which onBindViewHolder then needs for drawables and strings.
 * Each bind sets the HTML-parsed title and the alarm text, resets visibility and typefaces, then
 * restyles the row by the ordinal of the device's power level and attaches a DomainClickListener
 * built for that item. StatusListAdapter creates one of these for each group card and hands it the
 * listener through setListener.
 */
package fennelia.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.ListAdapter
import app.collections.ExhaustiveStateException
import app.dataset.ActualDatasetInfo
import device.Device
import app.cynelio.domain.DomainClickListener
import app.fennelia.ui.DeviceListFragment
import com.dorsaza.app.digistatmobile.R

/**
 * Lists one device's events inside a group card. Items are diffed with ItemDiffCallback, and rows
 * are styled from item.status's power level.
 */
class FormattedItemAdapter
    (
    private val formatManager: ActualDatasetInfo,
    private val useHtml: Boolean,
) : ListAdapter<Device, FormattedItemViewHolder>(ItemDiffCallback()) {

    // Assigned only in onCreateViewHolder and read in onBindViewHolder, which works because
    // RecyclerView creates a holder before binding it; reading it before any holder exists throws
    // UninitializedPropertyAccessException.
    lateinit var context: Context

    // Null until setListener is called.
    var clickListener: DeviceListFragment? = null

    fun setListener(clickListener: DeviceListFragment) {
        this.clickListener = clickListener
    }

    override fun getItemCount(): Int {
        // Counts the list that ListAdapter last applied, which can lag behind a list just passed
        // to submitList while its diff is still running.
        return currentList.size
    }

    override fun onBindViewHolder(viewHolder: FormattedItemViewHolder, position: Int) {
        val item = currentList.get(position)
        // The title starts as the formatter's output parsed as HTML; the ordinal 0 branch below
        // replaces it with plain text.
        val displayName: Spanned = HtmlCompat.fromHtml(
            formatManager.formatted(
                item,
                "1",
                useHtml
            ), 63
        )

        val titleTextView: TextView = viewHolder.titleTextView
        titleTextView.setText(displayName)

        // Status text is filled only at alert levels and cleared otherwise, so a reused holder
        // never keeps the previous device's alarm text.
        val isAlarm = item.status.isAlertLevel()
        val statusTextView: TextView = viewHolder.statusTextView
        if (isAlarm) {
            val statusText = item.getAlarmTexts()
            statusTextView.setText(statusText)
        } else {
            statusTextView.text = ""
        }

        // Visibility follows hasAlarm rather than the alert level, so text set for an alert level
        // stays hidden without hasAlarm unless the branches for ordinals 2 to 4 force it visible.
        statusTextView.visibility = if (item.hasAlarm) View.VISIBLE else View.GONE

        val rowContainer: View = viewHolder.rowContainerLayout
        val backgroundView: View = viewHolder.backgroundView
        // Resetting visibility and typefaces before the branch matters because holders are reused:
        // a row hidden by ordinal 5 or bolded by ordinal 0 would otherwise pass that state to the
        // next device bound into it.
        rowContainer.visibility = View.VISIBLE
        titleTextView.setTypeface(null, Typeface.NORMAL)
        statusTextView.setTypeface(null, Typeface.NORMAL)

        // branches follow the power state's ordinal
        when (item.status.getLevel().ordinal) {
            // Ordinal 0 builds a plain title as name[number] (statusLabel) - disconnected text;
            // for example, name Pump, number 3 and label Idle give "Pump[3] (Idle) - " followed by
            // the disconnected string, shown bold and white on the dark background.
            0 -> {
                backgroundView.background =
                    ContextCompat.getDrawable(context, R.drawable.manifest_sc_bkg_dark)
                val deviceName = String.format(
                    "%s[%s] (%s) - %s",
                    item.name,
                    item.number,
                    item.statusLabel(),
                    ContextCompat.getString(context, R.string.disconnected)
                )

                titleTextView.text = deviceName
                titleTextView.setTextColor(Color.WHITE)
                titleTextView.setTypeface(null, Typeface.BOLD)
                // Ordinals 0 and 1 hide an empty status line, while ordinals 2 to 4 show it even
                // when hasAlarm is false.
                if (statusTextView.text.isBlank()) {
                    statusTextView.visibility = View.GONE
                }
            }

            1 -> {
                backgroundView.background =
                    ContextCompat.getDrawable(context, R.drawable.manifest_sc_bkg_green)
                titleTextView.setTextColor(Color.BLACK)
                if (statusTextView.text.isBlank()) {
                    statusTextView.visibility = View.GONE
                }
            }

            2 -> {
                backgroundView.background =
                    ContextCompat.getDrawable(context, R.drawable.manifest_sc_bkg_blue)
                titleTextView.setTextColor(Color.BLACK)
                statusTextView.visibility = View.VISIBLE
                statusTextView.setTypeface(null, Typeface.BOLD)
                statusTextView.setTextColor(Color.BLACK)
            }

            3 -> {
                backgroundView.background =
                    ContextCompat.getDrawable(context, R.drawable.manifest_sc_bkg_blue_on)
                titleTextView.setTextColor(Color.BLACK)
                statusTextView.visibility = View.VISIBLE
                statusTextView.setTypeface(null, Typeface.BOLD)
                statusTextView.setTextColor(Color.BLACK)
            }

            4 -> {
                backgroundView.background =
                    ContextCompat.getDrawable(context, R.drawable.manifest_sc_bkg_red)
                titleTextView.setTextColor(Color.BLACK)
                statusTextView.visibility = View.VISIBLE
                statusTextView.setTypeface(null, Typeface.BOLD)
                statusTextView.setTextColor(Color.BLACK)
            }

            // Ordinal 5 hides the whole row, and the reset above brings it back when the holder is
            // rebound to another state; any ordinal above 5 throws.
            5 -> rowContainer.visibility = View.GONE

            else -> throw ExhaustiveStateException(0)
        }

        // The listener is rebuilt on every bind, so it always carries the item now at this
        // position.
        rowContainer.setOnClickListener(
            DomainClickListener(
                2,
                this,
                item
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormattedItemViewHolder {
        // Overwritten on each call with the context of the RecyclerView asking for a holder.
        context = parent.context
        // attachToRoot is false because RecyclerView attaches the row itself.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.device_event_row, parent, false)
        val viewHolder = FormattedItemViewHolder(itemView)

        return viewHolder
    }

}
