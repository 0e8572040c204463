/*
 * Lists devices as cards, each with a name, an icon and an expandable section holding one inflated
 * item_param row per parameter. Whether a card is open is stored on the device itself in
 * device.enabled, and null counts as collapsed. That way the state survives view recycling and is
 * restored on each bind. A card click toggles that state through ExpandableDeviceHolder. A
 * parameter row click sends a WidgetClickListener with code 4, the param and its device.
 * childViews is shared and is refilled on every bind, so it only holds the rows of the device
 * bound last.
 */
package zentalin.ui

import recycler.BaseRecyclerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.clicks.DispatchingCallback
import app.cynelio.listeners.WidgetClickListener
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import app.cdss.driver.DeviceInfo
import app.dataset.Tools
import app.archive.Logger2
import app.version3.DeviceType
import java.util.Locale

class DeviceAdapter(
    private val activity: CCActivity,
    private val items: ArrayList<DeviceInfo>
) : BaseRecyclerAdapter() {

    val logTag = DeviceAdapter::class.java.simpleName
    private val inflater = activity.layoutInflater
    var adapterCallback: DispatchingCallback? = null
    /**
     * When true, icons come from Tools.getDefaultIconRes; otherwise they come from
     * Tools.getIconRes with false as its second argument.
     */
    var compactMode = false

    // Warning: this can change at any time!
    val childViews = ArrayList<View>()

    override fun getItemCount(): Int {
        // An empty list is only logged; the count of 0 is still returned.
        if (items.isEmpty()) {
            Logger2.warn(
                logTag, String.format(
                    Locale.getDefault(),
                    "getItemCount: WARN: %d",
                    items.size
                )
            )
        }
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val deviceHolder = holder as ExpandableDeviceHolder
        val device = items[position]
        val msg = String.format(
            Locale.getDefault(),
            "onBindViewHolder: pos=%d, device=%s, isExpanded=%s, params=%d",
            position, device.id, isExpanded(device), device.params.size
        )
        Logger2.verbose(logTag, msg)

        // Reads the expansion state when the click happens, not when the row is bound, so repeated
        // clicks alternate between collapse and an animated expand.
        val clickListener = { v: View ->
            val isExpanded = isExpanded(device)
            if (isExpanded) {
                deviceHolder.collapse(device)
            } else {
                device.enabled = true
                deviceHolder.expand(true, device)
            }
        }
        deviceHolder.card.setOnClickListener(clickListener)

        // Icon and text
        deviceHolder.title.text = device.deviceName
        if (compactMode) {
            deviceHolder.icon.setImageResource(
                Tools.getDefaultIconRes(
                    DeviceType.fromCode(
                        device.firstParamId
                    )
                )
            )
        } else {
            deviceHolder.icon.setImageResource(
                Tools.getIconRes(
                    DeviceType.fromCode(device.firstParamId),
                    false
                )
            )
        }

        // Clear old data
        childViews.clear()

        // Set up expanded section
        val container = deviceHolder.expandedContainer
        // A recycled holder still holds the parameter rows of the device it showed before; without
        // this, rows from several devices would pile up.
        container.removeAllViews()
        var i = 0
        val params = device.params

        // Rows are rebuilt on every bind, whether the card is expanded or not.
        for (param in params) {
            val childView = inflater.inflate(R.layout.item_param, null)
            childViews.add(childView)

            // Alternate row colors
            val columnIsLabel = i % 2 == 0

            // Blank values show a placeholder
            val value =
                if (param.value.isEmpty()) childView.context.resources.getString(R.string.str_dash)
                else param.value

            val label = childView.findViewById<TextView>(R.id.lbl_text)
            label.text = param.label
            val valueView = childView.findViewById<TextView>(R.id.value_text)
            valueView.text = value

            val divider = childView.findViewById<View>(R.id.divider)
            // Even indexes get bkgSecondaryInverted and odd ones bkgSecondary: for three params
            // the dividers go inverted, plain, inverted.
            val resId = if (columnIsLabel) R.color.bkgSecondaryInverted else R.color.bkgSecondary
            divider.setBackgroundColor(ContextCompat.getColor(activity.baseContext, resId))
            container.addView(childView)

            childView.setOnClickListener(WidgetClickListener(this, param, 4, device))
            i++
        }
        // Restores the stored state without animation; collapse also writes false, which turns a
        // null enabled into an explicit false.
        if (isExpanded(device)) deviceHolder.expand(false, device)
        else deviceHolder.collapse(device)
    }

    /**
     * Treats a null enabled as collapsed.
     */
    fun isExpanded(device: DeviceInfo): Boolean = device.enabled ?: false

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_device_g, parent, false)
        return ExpandableDeviceHolder(itemView)
    }
}
