/*
 * Applies one small UI update chosen by an integer case code, so callers can post it to the UI
 * thread, for example through runOnUiThread in onOrdersChanged. The constructor stores the code, a
 * target object and an argument, and run() casts both objects to the types that case expects
 * before calling into the target. Cases 0 to 9 and 23 to 28 each have their own branch, and every
 * other code falls to the else branch, which treats the target as a PhotoViewerFragment. No state
 * is kept between runs. If a code is paired with the wrong types, the cast fails with a
 * ClassCastException when run() executes.
 */
package app.cynelio.domain

import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.identity.IDModule
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.modules.online.OLModule
import com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.commonlib.exception.UMSError
import alarm.AlarmEvent
import app.cdss.model.RangeParameter
import app.cdss.ui.RuleConfigurationsFragment
import app.common.Bed as TaskHandler
import app.diary.dataset.DatasetCollection
import app.dialog.ResultCallback
import app.enummap.PelleTixFragment
import app.error.ServerError
import app.list.PatientHolder
import app.model.display.Order
import app.model4.PlaybackSession
import app.cynelio.actions.NoteCollection
import app.cynelio.listeners2.ActionMode
import alarmstats.PelleTix
import app.vitals.datasets.PhotoViewerFragment
import app.vitals.datasets.VitalsDatasetsFragment
import alarms.StateHolder
import identity.CaptureMethod
import resource.ResourceInfo
import settings.QuareriaSettings

class DispatchRunnable2(val type: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (type) {
            // Hands the loaded list to the subclass's showOrders; onOrdersChanged posts this case
            // with the fragment as target.
            0 -> (target as OrderSearchFragment).showOrders(argument as ArrayList<Order>)
            1 -> {
                (target as Order?)?.let {
                    val fragment = argument as BarcodeOrderFragment
                    fragment.bmActivity?.hideKeyboard()
                    fragment.executeOrder(it)
                }
            }
            // Refreshes the silence screen for the single selected bed; if selectedBed is null the
            // case changes nothing, including the timer.
            2 -> {
                val silenceActivityNFC = target as SilenceActivityNFC
                if (silenceActivityNFC.selectedBed!=null){
                    val event = argument as AlarmEvent
                    // A nonzero count means ringing: with count 3 the ringing text is formatted
                    // with the bed name and 3 in the active color, while count 0 gives the
                    // silenced text with the bed name only.
                    if (event.count != 0) {
                        silenceActivityNFC.iconView
                            .setImageResource(R.drawable.ic_bell_active)
                        silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_active_bell_color))
                        silenceActivityNFC.titleView.text = String.format(silenceActivityNFC.getString(R.string.silenceTextRinging),
                            silenceActivityNFC.selectedBed!!.item.getBedName(),
                            event.count)
                        silenceActivityNFC.titleView
                            .setTextColor(silenceActivityNFC.resources.getColor(R.color.quareria_active_bell_color))
                    } else {
                        silenceActivityNFC.iconView.setImageResource(R.drawable.ic_bell_off)
                        // duhTheme only chooses which inactive bell color tints the icon; the
                        // silenced text color is the same in both themes.
                        if (QuareriaSettings.getInstance(silenceActivityNFC.applicationContext).duhTheme) silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_inactive_aalarm_details_bell_color)) else silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_inactive_bell_color))
                        silenceActivityNFC.titleView.text = String.format(silenceActivityNFC.getString(R.string.silenceTextSilenced),
                            silenceActivityNFC.selectedBed!!.item.getBedName())
                        silenceActivityNFC.titleView
                            .setTextColor(silenceActivityNFC.resources.getColor(R.color.quareria_silenced_text_color))
                    }
                    // Both views are made visible and the timer restarted after either branch, so
                    // a ringing or a silenced update each resets it.
                    silenceActivityNFC.iconView.visibility = View.VISIBLE
                    silenceActivityNFC.titleView.visibility = View.VISIBLE
                    silenceActivityNFC.restartTimer()
                }
            }
            // Same display as case 2 but for the events of matchingBeds, skipped entirely when
            // matchingBeds is null.
            3 -> {
                val silenceActivityNFC = target as SilenceActivityNFC
                if (silenceActivityNFC.matchingBeds != null) {
                    val builder = StringBuilder()
                    val args = argument as ArrayList<AlarmEvent>
                    // Joins event names with a comma and space, omitting the separator after the
                    // last: names A, B, C give "A, B, C".
                    for (i in args.indices) {
                        builder.append(args[i].name)
                        if (i < args.size - 1) builder.append(", ")
                    }
                    // Only the first event's count decides ringing versus silenced and is the
                    // number shown; the other events contribute just their names.
                    if (args[0].count != 0) {
                        silenceActivityNFC.iconView
                            .setImageResource(R.drawable.ic_bell_active)
                        silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_active_bell_color))
                        silenceActivityNFC.titleView.text = String.format(silenceActivityNFC.getString(R.string.silenceTextRinging),
                            builder,
                            args[0].count)
                        silenceActivityNFC.titleView
                            .setTextColor(silenceActivityNFC.resources.getColor(R.color.quareria_active_bell_color))
                    } else {
                        silenceActivityNFC.iconView.setImageResource(R.drawable.ic_bell_off)
                        if (QuareriaSettings.getInstance(silenceActivityNFC.applicationContext).duhTheme) silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_inactive_aalarm_details_bell_color)) else silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_inactive_bell_color))
                        silenceActivityNFC.titleView.text = String.format(silenceActivityNFC.getString(R.string.silenceTextSilenced),
                            builder)
                        silenceActivityNFC.titleView
                            .setTextColor(silenceActivityNFC.resources.getColor(R.color.quareria_silenced_text_color))
                    }
                    silenceActivityNFC.iconView.visibility = View.VISIBLE
                    silenceActivityNFC.titleView.visibility = View.VISIBLE
                    silenceActivityNFC.restartTimer()
                }
            }
            // Replays a click on the given view only in MODIFY mode; other modes do nothing, and
            // any exception thrown by the click handler is swallowed.
            4 -> {
                val evt = target as NoteCollection
                val v = argument as View
                try {
                    if (evt.mode == ActionMode.MODIFY) v.performClick()
                } catch (ex: Exception) {
                    // a failing click is ignored
                }
            }
            // This case and the next two forward to the IDModule's activity, and a null activity
            // silently drops the call.
            5 -> (target as IDModule).activity?.showMessage(argument as String)
            6 -> (target as IDModule).activity?.onResourceCodeTypeChange(argument as CaptureMethod)
            7 -> (target as IDModule).activity?.onPatientPictureDeleted(argument as ServerError?)
            8 -> (target as PatientHolder).pictureView.setImageURI(Uri.parse((argument as ResourceInfo).size))
            // Scrolls to the last parameter's position: with 5 parameters, position 4.
            9 -> (target as RuleConfigurationsFragment).layoutManager.scrollToPosition((argument as RangeParameter).parameters.size - 1)
            23 -> {
                val fragment = target as PelleTixFragment
                val chartRenderer = fragment.chartRenderer
                // The primary state is set before adjustChartHeight and setupBarChart, so both see
                // the new value.
                chartRenderer.primary = argument as StateHolder

                fragment.adjustChartHeight()

                val stats = fragment.selectedStats
                // With no selected stats an empty set from buildEmptyStats is drawn, so the chart
                // is still rebuilt rather than keeping old bars.
                if (stats != null) {
                    fragment.chartRenderer.setupBarChart(fragment.patientBarChart, stats)
                } else {
                    fragment.chartRenderer.setupBarChart(fragment.patientBarChart, fragment.buildEmptyStats())
                }
            }
            24 -> {
                val fragment = target as PelleTixFragment

                // Hides the progress indicator, draws the received stats, and only then makes the
                // chart visible.
                fragment.patientProgress.visibility = View.GONE

                val chart = fragment.patientBarChart
                val result = argument as PelleTix
                fragment.chartRenderer.setupBarChart(chart, result)
                fragment.patientBarChart.visibility = View.VISIBLE
            }
            25 -> {
                val olModule = target as OLModule
                val activity = argument as OLActivity
                // Both lists are copied into a fresh DatasetCollection while holding the module's
                // monitor, so other code synchronizing on the module cannot change them between
                // the two copies; onWidgetsLoaded also runs under that lock.
                synchronized(olModule) {
                    val res = DatasetCollection()
                    res.queriedTypes.addAll(olModule.patientDataAsRowsRep.getQueriedList())
                    res.dataSeries.addAll(olModule.patientDataAsRowsRep.getDataRowsList())
                    activity.onWidgetsLoaded(null, res)
                }
            }
            26 -> (target as OLActivity).onSettingsUpdated(null, argument as TaskHandler)
            27 -> {
                // The exception's message, which may be null, is wrapped in a UMSError and
                // reported through the callback's onError.
                val umsError: UMSError = UMSError((argument as Exception).message)
                val handler = target as ResultCallback
                handler.onError(umsError)
            }
            28 -> {
                // Index 2 is the position checked in both branches; with the permission, a tab
                // already there is stored in tabUpcoming for later reinsertion.
                val hasPermission = (target as VTActivity).hasPermission("MANAGE_UNPUBLISHED_DATASETS")
                val fragment = argument as VitalsDatasetsFragment
                val tabLayout = fragment.tabLayout

                if (!hasPermission) { // Remove tab if exists
                    val tab: TabLayout.Tab? = tabLayout.getTabAt(2)
                    if (tab != null) {
                        tabLayout.removeTab(tab)
                    }
                    // With tabUpcoming cleared, the reinsertion branch below has nothing to add
                    // until a tab is stored there again.
                    fragment.tabUpcoming = null
                } else { // Add tab if it was recently removed
                    var tab = tabLayout.getTabAt(2)
                    if (tab != null) {
                        fragment.tabUpcoming = tab
                    } else {
                        // If the tab is missing, the remembered one is inserted back at index 2;
                        // it is selected only when the tab list is empty.
                        tab = fragment.tabUpcoming
                        if (tab != null) {
                            tabLayout.addTab(tab, 2, tabLayout.tabCount == 0)
                        }
                    }
                }
            }
            else -> {
                // Any code not listed above, including 10 to 22, lands here; a null pagerAdapter
                // skips both the content update and the refresh.
                val fragment = target as PhotoViewerFragment

                fragment.pagerAdapter?.setImageContent(argument as PlaybackSession)
                fragment.pagerAdapter?.notifyDataSetChanged()
            }
        }
    }
}
