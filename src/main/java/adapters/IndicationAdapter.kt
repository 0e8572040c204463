/*
 * Binds a list of FileEntry records to rows showing each entry's path, a subtitle, a time, a
 * status row, an active marker and, optionally, a module icon. Each row also gets a
 * DomainClickListener. The icon comes from the activity's indications module: the entry's checksum
 * names a module, which must pass several checks before its icon asset is opened and decoded.
 * activity is a lateinit read on every bind, so it must be set before the first row is bound.
 */
package adapters

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.archive.Logger2
import app.cynelio.domain.DomainClickListener
import app.cynelio.domain.EventDispatcher
import app.ui.util2.DateUtils2

import androidx.savedstate.SavedStateHelpers

import com.dorsaza.app.digistatmobile.modules.indications.INActivity
import com.dorsaza.app.digistatmobile.service.DGMService

import storage.FileEntry

import recycler.BaseRecyclerAdapter

class IndicationAdapter(data: ArrayList<FileEntry>) : BaseRecyclerAdapter() {

    /**
     * Refers to the caller's list, not a copy.
     */
    val items = data

    lateinit var activity: INActivity

    var callback: EventDispatcher? = null

    /** Whether the list shows in the DUH theme, as the settings hold it. */
    var duhTheme = false

    fun setTheme(duhTheme: Boolean) {
        this.duhTheme = duhTheme
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as IndicationHolder

        val entry = items[position]

        SavedStateHelpers.logInfo("onBindViewHolder: #%d ts=%d", 2, "b", arrayOf(position, entry.timestamp))

        val title = entry.path

        // The extension is used when present; an empty extension falls back to the module name.
        val subtitle = if (entry.extension.isEmpty()) {
            entry.module
        } else {
            entry.extension
        }

        holder.nameText.text = title
        holder.subtitleText.text = subtitle

        val timestamp = entry.timestamp

        // A timestamp of zero or less shows a fixed string instead of a formatted local date and
        // time.
        if (timestamp > 0) {
            holder.timeText.text = DateUtils2.formatLocalDateTime(holder.timeText.context, timestamp)
        } else {
            holder.timeText.text = holder.timeText.context.getString(2131952665)
        }

        val status = entry.status

        // Holders are recycled, so all four status rows are hidden before one is chosen by status.
        holder.rowThree.visibility = View.GONE
        holder.rowTwo.visibility = View.GONE
        holder.rowOne.visibility = View.GONE
        holder.rowZero.visibility = View.GONE

        // exactly one status row is shown
        if (status == 0) {
            holder.rowZero.visibility = View.VISIBLE
        } else if (status == 1) {
            holder.rowOne.visibility = View.VISIBLE
        } else if (status == 2) {
            holder.rowTwo.visibility = View.VISIBLE
        } else if (status == 3) {
            holder.rowThree.visibility = View.VISIBLE
        }


        val active = entry.active


        val holderActiveText = holder.activeText
        val holderActiveIcon = holder.activeIcon

        if (active) {
            holderActiveText.visibility = View.VISIBLE
            holderActiveIcon.visibility = View.VISIBLE
        } else {
            holderActiveText.visibility = View.GONE
            holderActiveIcon.visibility = View.GONE
        }


        val currentActivity = activity

        val moduleName = entry.checksum

        var moduleIconDrawable: Drawable? = null

        val holderModuleIcon = holder.moduleIcon
        // The icon is hidden by default so a recycled row never keeps a previous entry's icon; it
        // is shown only after a drawable is decoded.
        holderModuleIcon.visibility = View.GONE


        // the module is looked up again once it has passed the checks
        val moduleData = if (moduleName.isNotEmpty() &&
            currentActivity.indicationsModule?.serviceHolder?.getModule(moduleName)?.let {
                // A module qualifies only when its name is non-empty, it has a pending command and
                // a command, and it is either disabled or the settings allow showing disabled
                // modules. A missing module, service holder or indications module yields null.
                it.isCommandPending() && it.hasCommand() && (!it.isEnabled() || currentActivity.moduleSettings.showDisabled())
            } == true
        ) {
            currentActivity.indicationsModule!!.serviceHolder!!.getModule(moduleName)
        } else null


        if (moduleData != null) {
            // The icon file is named by the module's version and opened from the service's assets.
            // use closes the stream, and any failure, including a failed cast or null holder, is
            // logged and leaves the icon hidden.
            try {
                (moduleData.serviceHolder!!.holder as DGMService).assets.open(moduleData.version).use { open ->
                    moduleIconDrawable = Drawable.createFromStream(open, null)
                }
            } catch (e: Exception) {
                Logger2.error("c", "Cannot load module DUH icon " + moduleData.version + ": " + e.message)
            }
        }

        if (moduleIconDrawable != null) {
            holderModuleIcon.setImageDrawable(moduleIconDrawable)
            holderModuleIcon.visibility = View.VISIBLE
        }


        // A new listener carrying this entry is set on every bind, replacing the one from the
        // row's previous entry.
        holder.rowView.setOnClickListener(
            DomainClickListener(
                14,
                this,
                entry
            )
        )
    }

    /**
     * There is only one view type, so every row uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        IndicationHolder(SavedStateHelpers.inflateViewChecked(parent, "parent", 2131493225, parent, false))
}
