package app.cynelio.domain

import android.graphics.Typeface
import androidx.constraintlayout.motion.widget.ViewTransition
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
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraParametersCallback
import app.crashes.CrashReporter
import app.dataset.DatasetCollection
import crash.CrashReport
import tabs.Tab
import java.util.Date

/**
 * The branches of [DispatchRunnable2] that copy libraries' internal members, kinds 10 to 22: room, window, work, the Material date picker, journeyapps' camera instance,
 * fragment strict mode, view transitions, font callbacks and the crash reporter, in the form that it held them;
 * nothing calls them.
 */
class DispatchRunnable2Copies {
            6 -> (target as IDModule).activity?.setCaptureMethod(argument as CaptureMethod)
            7 -> (target as IDModule).activity?.showError(argument as ServerError)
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

                    val tab: Tab? = tabLayout.h(2)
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

                    var tab = tabLayout.h(2)
                        // the third argument is true only when the tab list is empty.
                            tabLayout.b(
                                tab,
                                2,
                                tabLayout.g_2.isEmpty()
                            )

}
