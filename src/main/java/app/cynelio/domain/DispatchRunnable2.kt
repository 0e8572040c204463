package app.cynelio.domain

import android.graphics.Typeface
import android.net.Uri
import android.view.View
import androidx.constraintlayout.motion.widget.ViewTransition
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.room.MultiInstanceInvalidationClient
import androidx.room.`MultiInstanceInvalidationClient$callback$1`
import androidx.room.TransactionExecutor
import androidx.window.embedding.ExtensionEmbeddingBackend
import androidx.window.layout.SidecarWindowBackend
import androidx.window.layout.WindowLayoutInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker
import com.google.android.material.datepicker.N_2
import com.google.android.material.datepicker.j_2
import com.google.android.material.tabs.TabLayout
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraParametersCallback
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
import app.crashes.CrashReporter
import app.dataset.DatasetCollection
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
import crash.CrashReport
import identity.CaptureMethod
import resource.ResourceInfo
import settings.QuareriaSettings
import tabs.Tab
import java.util.Date

/**
 * One Runnable serves many posted actions: type picks the branch, and target and argument are cast
 * to whatever that branch expects. A mismatched pair throws ClassCastException only when run, not
 * when built. Any unlisted type, including negatives, falls to the else branch and must carry a
 * PhotoViewerFragment.
 */
class DispatchRunnable2(val type: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (type) {
            0 -> (target as OrderSearchFragment).showOrders(argument as ArrayList<Order>)
            1 -> {
                (target as Order?)?.let {
                    val bArg = argument as BarcodeOrderFragment
                    bArg.activity?.hideKeyboard()
                    bArg.executeOrder(it)
                }
            }
            2 -> {
                val silenceActivityNFC = target as SilenceActivityNFC
                // Nothing is updated while no bed is selected; the selectedBed!! calls below rely
                // on this check.
                if (silenceActivityNFC.selectedBed!=null){
                    val arg1 = argument as AlarmEvent
                    // A count of 0 shows the silenced state; any other count, negative included,
                    // shows the ringing state with that count.
                    if (arg1.count != 0) {
                        silenceActivityNFC.iconView
                            .setImageResource(R.drawable.ic_bell_active)
                        silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_active_bell_color))
                        silenceActivityNFC.titleView.text = String.format(silenceActivityNFC.getString(R.string.silenceTextRinging),
                            silenceActivityNFC.selectedBed!!.bed.getBedName(),
                            arg1.count)
                        silenceActivityNFC.titleView
                            .setTextColor(silenceActivityNFC.resources.getColor(R.color.quareria_active_bell_color))
                    } else {
                        silenceActivityNFC.iconView.setImageResource(R.drawable.ic_bell_off)
                        // The theme setting changes only the tint of the silenced bell.
                        if (QuareriaSettings.getInstance(silenceActivityNFC.applicationContext).duhTheme) silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_inactive_aalarm_details_bell_color)) else silenceActivityNFC.iconView
                            .setColorFilter(ContextCompat.getColor(silenceActivityNFC.applicationContext,
                                R.color.quareria_inactive_bell_color))
                        silenceActivityNFC.titleView.text = String.format(silenceActivityNFC.getString(R.string.silenceTextSilenced),
                            silenceActivityNFC.selectedBed!!.bed.getBedName())
                        silenceActivityNFC.titleView
                            .setTextColor(silenceActivityNFC.resources.getColor(R.color.quareria_silenced_text_color))
                    }
                    silenceActivityNFC.iconView.visibility = View.VISIBLE
                    silenceActivityNFC.titleView.visibility = View.VISIBLE
                    // The timer restarts after every update, in both the ringing and the silenced
                    // state.
                    silenceActivityNFC.restartTimer()
                }
            }
            3 -> {
                val silenceActivityNFC = target as SilenceActivityNFC
                // This branch is gated on matchingBeds, not selectedBed, and shows the joined
                // names instead of a bed name.
                if (silenceActivityNFC.matchingBeds != null) {
                    val builder = StringBuilder()
                    val args = argument as ArrayList<AlarmEvent>
                    // Names are joined with ", " and no trailing separator, so events A, B, C give
                    // "A, B, C".
                    for (i in args.indices) {
                        builder.append(args[i].name)
                        if (i < args.size - 1) builder.append(", ")
                    }
                    // Only the first event's count decides the state and the number shown. The
                    // join above handles an empty list (it yields ""), but an empty list throws
                    // IndexOutOfBoundsException here.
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
            4 -> {
                val evt = target as NoteCollection
                val v = argument as View
                try {
                    // The click is replayed only in MODIFY mode, and any exception it throws is
                    // swallowed.
                    if (evt.mode == ActionMode.MODIFY) v.performClick()
                } catch (ex: Exception) {
                    // a failing click is ignored
                }
            }
            5 -> (target as IDModule).activity?.showMessage(argument as String)
            6 -> (target as IDModule).activity?.setCaptureMethod(argument as CaptureMethod)
            7 -> (target as IDModule).activity?.showError(argument as ServerError)
            8 -> (target as PatientHolder).pictureView.setImageURI(Uri.parse((argument as ResourceInfo).size))
            // Scrolls to the last index, size - 1.
            9 -> (target as RuleConfigurationsFragment).layoutManager.scrollToPosition((argument as RangeParameter).parameters.size - 1)
            10 -> (target as CrashReporter).report(argument as CrashReport)
            11 -> ViewTransition.a(target as ViewTransition, argument as Array<View>)
            12 -> ResourcesCompat.FontCallback.a(target as ResourcesCompat.FontCallback, argument as Typeface)
            13 -> `MultiInstanceInvalidationClient$callback$1`.a(target as MultiInstanceInvalidationClient, argument as Array<String>)
            14 -> TransactionExecutor.a(target as Runnable, argument as TransactionExecutor)
            15 -> ExtensionEmbeddingBackend.SplitListenerWrapper.a(target as ExtensionEmbeddingBackend.SplitListenerWrapper, argument as ArrayList<*>)
            16 -> SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a(target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper, argument as WindowLayoutInfo)
            17 -> TimeLimiter.a(target as TimeLimiter, argument as StartStopToken)
            18 -> ConstraintTracker.a(target as List<*>, argument as ConstraintTracker)
            19 -> {
                val picker = target as j_2
                val textInputLayout = picker.f
                val context = textInputLayout.context
                val string = context.getString(R.string.mtrl_picker_invalid_format)
                // Spaces become non-breaking spaces (U+00A0) so a date is not wrapped across lines
                // in the error text.
                val dateString = (argument as String).replace(' ', '\u00a0')
                val invalidRange = String.format(context.getString(R.string.mtrl_picker_invalid_format_use),
                    dateString)
                val pattern = context.getString(R.string.mtrl_picker_invalid_format_example)
                val example =
                    String.format(pattern,
                        picker.h.format(Date(N_2.h().timeInMillis)).replace(' ', '\u00a0'))
                // The error has three lines: the generic message, the rejected input and an
                // example in the expected format.
                textInputLayout.error = "$string\n$invalidRange\n$example"
                picker.a()
            }
            20 -> CameraInstance.d(target as CameraInstance, argument as CameraParametersCallback)
            21 -> FragmentStrictMode.b(target as FragmentStrictMode.Policy, argument as Violation)
            22 -> FragmentStrictMode.a(target as String, argument as Violation)
            23 -> {
                val fragment = target as PelleTixFragment
                val chartRenderer = fragment.chartRenderer
                // The new state is set on the renderer before resizing and redrawing, so the
                // rebuilt chart uses it.
                chartRenderer.primary = argument as StateHolder

                fragment.adjustChartHeight()

                val stats = fragment.selectedStats
                // Without selected stats a placeholder from buildEmptyStats is drawn, so the chart
                // is always set up.
                if (stats != null) {
                    fragment.chartRenderer.setupBarChart(fragment.patientBarChart, stats)
                } else {
                    fragment.chartRenderer.setupBarChart(fragment.patientBarChart, fragment.buildEmptyStats())
                }
            }
            24 -> {
                val fragment = target as PelleTixFragment

                fragment.patientProgress.visibility = View.GONE

                val chart = fragment.patientBarChart
                val result = argument as PelleTix
                fragment.chartRenderer.setupBarChart(chart, result)
                fragment.patientBarChart.visibility = View.VISIBLE
            }
            25 -> {
                val olModule = target as OLModule
                val activity = argument as OLActivity
                // Headers and rows are read inside one lock on olModule, and onWidgetsLoaded runs
                // while the lock is still held.
                synchronized(olModule) {
                    val res = DatasetCollection()
                    res.headers = olModule.patientDataAsRowsRep.headers
                    res.rows = olModule.patientDataAsRowsRep.rows
                    activity.onWidgetsLoaded(null, res)
                }
            }
            26 -> (target as OLActivity).onSettingsUpdated(null, argument as TaskHandler)
            27 -> {
                // Only the exception's message is carried over, not its type or stack.
                val umsError: UMSError = UMSError((argument as Exception).message)
                val handler = target as ResultCallback
                handler.onError(umsError)
            }
            28 -> {
                val hasPermission = (target as VTActivity).hasPermission("MANAGE_UNPUBLISHED_DATASETS")
                val fragment = argument as VitalsDatasetsFragment
                val tabLayout = fragment.tabLayout

                if (!hasPermission) { // Remove tab if exists
                    // Index 2 is the only tab this permission controls.
                    val tab: Tab? = tabLayout.h(2)
                    if (tab != null) {
                        // Removing a tab owned by another TabLayout is refused with an exception.
                        if (tab.parent !== tabLayout) {
                            throw java.lang.IllegalArgumentException("Tab does not belong to this TabLayout.")
                        }
                        val targetPosition = tab.position
                        // The selection is read before removal; no selection counts as position 0.
                        val selectedTabPosition =
                            tabLayout.h?.position ?: 0
                        tabLayout.k(targetPosition)

                        val removedTab =
                            tabLayout.g_2.removeAt(targetPosition) as Tab?
                        if (removedTab != null) {
                            removedTab.parent = null
                            removedTab.view = null
                            removedTab.icon = null
                            removedTab.text = null
                            removedTab.contentDescription = null
                            removedTab.position = -1
                            removedTab.customView = null
                            TabLayout.e0.release(removedTab)
                        }

                        var newSelectedTabPosition = -1
                        val count = tabLayout.g_2.size
                        // Tabs after the removed one move down by one: removing index 2 of five
                        // tabs turns old positions 3 and 4 into 2 and 3. The tab whose old
                        // position equalled f gets its new index stored back; if none matches, f
                        // becomes -1.
                        for (i in targetPosition until count) {
                            if ((tabLayout.g_2[i] as Tab)
                                    .position
                                == tabLayout.f) {
                                newSelectedTabPosition = i
                            }
                            (tabLayout.g_2[i] as Tab).position = i
                        }
                        tabLayout.f = newSelectedTabPosition

                        // If the removed tab was selected, the one before it is selected instead,
                        // or index 0 when the first tab was removed, or null when none remain.
                        if (selectedTabPosition == targetPosition) {
                            tabLayout.l( if (tabLayout.g_2.isEmpty()) null else tabLayout.g_2[java.lang.Math.max(0, targetPosition - 1)] as Tab, true)
                        }

                    }
                    fragment.tabUpcoming = null
                } else { // Add tab if it was recently removed
                    // While permission is held and the tab is present, it is remembered in
                    // tabUpcoming.
                    var tab = tabLayout.h(2)
                    if (tab != null) {
                        fragment.tabUpcoming = tab
                    } else {
                        // If the tab is missing, the remembered one is inserted back at index 2;
                        // the third argument is true only when the tab list is empty.
                        tab = fragment.tabUpcoming
                        if (tab != null) {
                            tabLayout.b(
                                tab,
                                2,
                                tabLayout.g_2.isEmpty()
                            )
                        }
                    }
                }
            }
            else -> {
                val fragment = target as PhotoViewerFragment

                // With no adapter nothing is updated.
                fragment.pagerAdapter?.setImageContent(argument as PlaybackSession)
                fragment.pagerAdapter?.notifyDataSetChanged()
            }
        }
    }
}
