/*
 * Binds a list of CdssDevice objects into cards. Each card shows the device title, an icon picked
 * from the device type, and a details container filled with one striped row per parameter. The
 * device's expanded flag decides whether DeviceViewHolder shows the card expanded or collapsed.
 * When expanded, the holder shows the parameter rows, a spinner or a timeout view. The timeout is
 * measured from loadStartTime, which onCreateViewHolder resets, and is read through dataLiveTime
 * against timeoutMillis. Clicks on the card and on each row go to WidgetClickListener instances
 * built with this adapter.
 */
package zentalin.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.cynelio.listeners.WidgetClickListener
import app.clicks.DispatchingCallback
import app.cdss.driver.CdssDevice
import app.dataset.Tools
import recycler.BaseRecyclerAdapter
import app.ui.util2.DateUtils2
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import java.util.Locale

class DeviceListAdapter(ccActivity: CCActivity, data : ArrayList<CdssDevice>) : BaseRecyclerAdapter() {
    val logTag = DeviceListAdapter::class.java.simpleName

    /**
     * Read on every bind: true takes the icon from Tools.getDefaultIconRes, false calls
     * Tools.getIconRes with false, so a change shows only after items are rebound.
     */
    var useAlternateIcons: Boolean = false


    var dataTimer: DispatchingCallback? = null
    /**
     * Epoch seconds, reset each time onCreateViewHolder creates a holder, so the timeout counts
     * from the last holder creation.
     */
    var loadStartTime: Long = 0

    /**
     * Fixed at 10000 in init; a card whose dataLiveTime is above it is bound with timeoutReached
     * true.
     */
    val timeoutMillis : Long


    val activity: CCActivity

    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes to it are what later
     * binds read.
     */
    val devices: ArrayList<CdssDevice>

    val inflater: LayoutInflater

    // inflated parameter views of the last bound device
    val childViews: ArrayList<View>


    // milliseconds since the views were created
    val dataLiveTime : Long
        get() {
            // Seconds are scaled to milliseconds, so resolution is one second: a start at 100 s
            // and a now of 112 s gives 12000, which is above the 10000 limit.
            return (DateUtils2.nowEpochSeconds() - loadStartTime) * 1000L
        }


    init {
        this.timeoutMillis = 10000L

        this.activity = ccActivity
        this.devices = data
        this.inflater = ccActivity.getLayoutInflater()

        this.childViews = ArrayList<View>()

    }


    override fun getItemCount(): Int {
        val ret = devices.size


        // Only logs; an empty list still returns 0 and nothing is bound.
        if (ret < 1) {
            val msg = String.format(Locale.getDefault(), "getItemCount: WARN: %d", ret)
            Logger2.warn(logTag, msg)
        }


        return ret
    }


    override fun getItemViewType(position: Int): Int {
        // Every item uses the same card layout, so onCreateViewHolder ignores viewType.
        val ret = 0

        return ret
    }


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as DeviceViewHolder

        val device = devices.get(position)

        val msg = String.format(Locale.getDefault(), "onBindViewHolder: pos=%d, device=%s, dataLiveTime=%d, isExpanded=%s, params=%d", position, device.id, dataLiveTime, isExpanded(device), device.params.size)
        Logger2.verbose(logTag, msg)

        val cardClickListener = WidgetClickListener(this@DeviceListAdapter, device, 1, holder)
        holder.card.setOnClickListener(cardClickListener)



        // device title
        holder.title.text = device.title


        // default device icon
        if (useAlternateIcons) {
            holder.icon.setImageResource(Tools.getDefaultIconRes(Tools.parseType(device.deviceType)))
        } else {
            holder.icon.setImageResource(Tools.getIconRes(Tools.parseType(device.deviceType), false))
        }


        // Cleared on each bind, so it only ever holds the rows of the device bound last, not those
        // of every visible card.
        childViews.clear()

        // Holders are recycled, so a previous device's rows are removed before this device's rows
        // are added.
        holder.detailsContainer.removeAllViews()



        var childIndex = 0

        val iterator = device.params.iterator()
        while (iterator.hasNext()) {
            val param = iterator.next()

            val childView = inflater.inflate(R.layout.adapter_cdss_device_details, null)

            childViews.add(childView)   // cache parameter layout elements in list

            // alternate the row background color
            val isEvenIndex = childIndex % 2 == 0

            var paramUnit = param.unitName

            // A blank unit name is replaced by the unassigned string, so the unit column never
            // shows empty.
            if (paramUnit.isEmpty()) {
                paramUnit = childView.context.resources.getString(R.string.unassigned)
            }

            val titleView = childView.findViewById<TextView>(R.id.right_title)

            titleView.text = param.label

            val valueView = childView.findViewById<TextView>(R.id.right_value)
            valueView.text = param.value

            val unitView = childView.findViewById<TextView>(R.id.right_unit)

            unitView.text = paramUnit

            val v = childView.findViewById<View>(R.id.param_background)

            // Stripes start at index 0: rows 0, 2, 4 get alternateColor and rows 1, 3, 5 get
            // white.
            val colorResId = if (isEvenIndex) R.color.alternateColor else R.color.white

            v.setBackgroundColor(ContextCompat.getColor(activity.getBaseContext(), colorResId))

            // Each row gets its own listener carrying the parameter and its device, while the card
            // listener carries the device and the holder.
            val rowClickListener = WidgetClickListener(this, param, 2, device)

            childView.setOnClickListener(rowClickListener)


            holder.detailsContainer.addView(childView)


            // increment counter
            childIndex++
        }


        // handle expand and collapse icons
        if (isExpanded(device)) {
            // Binding never animates. The timeout flag lets the holder swap its spinner for the
            // timeout view once more than 10 s have passed with no parameters.
            holder.showExpanded(device, false, dataLiveTime > timeoutMillis)
        } else {
            holder.showCollapsed(device, dataLiveTime > timeoutMillis)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_cdss_device, parent, false)

        val ret = DeviceViewHolder(layoutView)


        // setup data timeout
        loadStartTime = DateUtils2.nowEpochSeconds()


        return ret
    }


    fun isExpanded(device: CdssDevice): Boolean {
        // A null flag counts as collapsed.
        return device.expanded != null && device.expanded == true
    }
}
