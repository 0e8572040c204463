/*
 * Runs one deferred UI action chosen by the integer kind, treating the untyped target as the
 * object that action needs. Callers build an instance and hand it to something that later calls
 * run, such as a view's post, as the EditText focus branch does for the keyboard step. Each branch
 * casts target to its own type, so the caller must pair each kind with the matching object. The
 * companion constants are private, so code outside this class can only pass raw numbers as kinds.
 */
package app.carousel

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import app.online.ui.LaboratoryPageFragment
import app.archive.Logger2
import app.callback.DeferredDelivery
import app.cdss.ui.RuleConfigurationsFragment
import app.zentalin.ui.PatientSelectDialog
import app.backpress.DispatchLambda
import app.diary.dialogs.DeleteReasonDialog
import app.diary.dialogs.DiaryRecordsDialog
import app.diary.ui.DiaryNoteEditorFragment
import app.diary.ui.DiaryFragment
import app.enummap.DomainItemsFragment
import identity.ui.DeviceIdentityFragment
import app.indications.view.IndicationListFragment
import logging.LogHelper
import common.ToastUtils
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.DelegatingCallback
import app.vitals.datasets.VTDatasetMediaFragment
import app.vitals.datasets.ActualDatasetBaseFragment
import com.ralvenex.myco.pullcord.PullCord
import com.google.android.material.carousel.CarouselLayoutManager
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity

/**
 * Runnable that performs one of several deferred tasks on [target], selected by [kind].
 */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
) : java.lang.Runnable {
    /**
     * A target of the wrong type throws ClassCastException, and a null target cast to a non-null
     * type also throws. Only the timeout branch catches anything, and it catches only
     * IllegalStateException.
     */
    override fun run() {
        when (kind) {
            TASK_POST_LAYOUT_REQUEST -> (target as CarouselLayoutManager).requestLayout()
            TASK_STORE_DEVICE_PHONE_NUMBER -> (target as BaseMainActivity).storeDevicePhoneNumber()
            TASK_DISPATCH_LAMBDA -> (target as DispatchLambda).invoke()

            TASK_SHOW_SET_DWH_ENDPOINT_DIALOG -> (target as RuleConfigurationsFragment).run {
                // A null host activity skips the dialog. A host that is not a BaseActivity throws
                // at this cast.
                val baseActivity: BaseActivity? = activity as BaseActivity?
                if (baseActivity != null) {
                    val connectionHelper = baseActivity.connectionHelper
                    if (connectionHelper != null) {
                        val message = getString(R.string.set_dwh_endpoint_info)
                        // The dialog is shown with an empty title and only the endpoint text as
                        // its body.
                        connectionHelper.showMessageDialog("", message)
                    }
                }
            }

            TASK_DEVICE_COMMUNICATION_TIMEOUT -> (target as DeviceIdentityFragment).run {
                // Any IllegalStateException raised in this block is logged instead of thrown, so
                // the steps after the failing call are skipped.
                try {
                    val activity: IDActivity? = this.activity
                    // Report the timeout only while no parameter has arrived and a device is still current.
                    if (activity != null && parameterList.size == 0 && activity.device != null) {
                        // The last-seen line tells that the device has not answered, until its last
                        // values come.
                        lastSeenText?.setText(R.string.generic_last_seen_never_value)
                        lastSeenText?.visibility = View.VISIBLE
                        // The device was checked as non-null in the condition above, and this line
                        // reads it again from the activity.
                        activity.module?.requestLastCommunicationData(activity.device!!.getDeviceKey())
                    }
                } catch (exception: IllegalStateException) {
                    // The exception message may be null and is passed to the logger as it is.
                    LogHelper.log("handle_timeout_ondevice_communication:: ", exception.message, "h")
                }
            }

            TASK_PATIENT_SELECT_CONFIRM_NOTIFY -> (target as PatientSelectDialog).run {
                patientsAdapter.notifyDataSetChanged()
            }

            TASK_INDICATION_LIST_UPDATE_EMPTY -> (target as IndicationListFragment).updateEmptyState()
            TASK_PULLCORD_DELIVER -> PullCord.deliverPending(target as PullCord)

            TASK_EDITTEXT_FOCUS -> (target as EditText)
                .apply {
                    requestFocus()
                    // Posting the keyboard step puts it behind the focus request on the view's
                    // message queue, so it runs on a later turn, once this EditText has taken
                    // focus.
                    post(TaskRunnable(TASK_SHOW_KEYBOARD, this))
                }

            // The !! throws if no InputMethodManager can be obtained from the view's context.
            // SHOW_IMPLICIT asks for the keyboard without marking the request as one the user made
            // explicitly.
            TASK_SHOW_KEYBOARD -> ContextCompat.getSystemService(
                (target as View).context, InputMethodManager::class.java
            )!!.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)

            TASK_DELIVER_DEFERRED -> (target as DeferredDelivery).run {
                // With no listener set, nothing is delivered and the source and payload are
                // dropped.
                listener?.deliver(source, payload, true)
            }

            TASK_DOMAIN_ITEMS_FETCH -> (target as DomainItemsFragment).getDomainItemsAdapter().notifyDataSetChanged()
            TASK_DIARY_REFRESH_VISIBLE_FRAGMENTS -> (target as DRActivity).run {
                val fragments = fragments2

                // Null entries and fragments of other types are skipped, and hidden diary
                // fragments are not refreshed.
                fragments.forEach {
                    if (it != null && it is DiaryFragment && it.isVisible) {
                        it.refresh()
                    }
                }
            }

            TASK_VITALS_LIST_UPDATE -> (target as ActualDatasetBaseFragment).run {
                listAdapter?.notifyDataSetChanged()
            }

            TASK_MEDIA_DATASET_UPDATE -> (target as VTDatasetMediaFragment).run {
                listAdapter?.notifyDataSetChanged()
            }

            // The error callback receives null in place of an error value.
            TASK_CALLBACK_ON_ERROR -> (target as CallbackHandler).onError2(null)
            // This also calls onError2 with null, this time on a DelegatingCallback target.
            TASK_DATASETS_DELETE_CALLBACK -> (target as DelegatingCallback).onError2(null)

            TASK_DEVICE_STARTUP_SYNC -> (target as LaboratoryPageFragment).run {
                showDataAsGrid()
            }

            TASK_BACK_PRESS -> {
                Logger2.verbose("h", "runnableBackPress")
                // If the fragment has no host activity, the back press is skipped.
                val hostActivity = (target as DiaryNoteEditorFragment).activity
                hostActivity?.onBackPressedDispatcher?.onBackPressed()
            }

            TASK_HIDE_LOADER -> (target as DiaryRecordsDialog).run {
                Logger2.verbose(tag, "hideLoader")
                loaderView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                // The list is shown in both cases. With no records, only the empty-state view is
                // shown, and the buttons and adapter are left as they were. Otherwise, the buttons
                // appear and the adapter rebinds, while the empty-state view keeps whatever
                // visibility it had before.
                if (selectedRecords.isEmpty()) {
                    viewEmptyState.visibility = View.VISIBLE
                } else {
                    buttonsContainer.visibility = View.VISIBLE
                    recyclerAdapter.notifyDataSetChanged()
                }
            }

            else -> (target as DeleteReasonDialog).run {
                // Every kind without a branch above ends up here, so such a kind must carry a
                // DeleteReasonDialog target.
                ToastUtils.showToast(context, context.getString(R.string.no_internet_connection_label))
                confirmButtonContainer.visibility = View.VISIBLE
                // performClick runs the add button's click listener at once, as if the user had
                // tapped it, after the confirm container has been made visible.
                addNewButton.performClick()
            }
        }
    }

    /**
     * The values must stay distinct. Each selects at most one branch of run, and
     * declaration order has no effect.
     */
    companion object {
        private const val TASK_DISPATCH_LAMBDA = 2
        private const val TASK_POST_LAYOUT_REQUEST = 0
        private const val TASK_STORE_DEVICE_PHONE_NUMBER = 1
        private const val TASK_SHOW_SET_DWH_ENDPOINT_DIALOG = 3
        private const val TASK_SHEET_SETTLE_EXECUTE = 4
        private const val TASK_DEVICE_COMMUNICATION_TIMEOUT = 5
        private const val TASK_PATIENT_SELECT_CONFIRM_NOTIFY = 6
        private const val TASK_INDICATION_LIST_UPDATE_EMPTY = 7
        private const val TASK_CAROUSEL_ADJUST_ITEMS = 8
        private const val TASK_INVALIDATION_DISPATCH = 9
        private const val TASK_SWIPE_REFRESH_RESET = 10
        private const val TASK_JOIN_RESULT = 11
        private const val TASK_PULLCORD_DELIVER = 12
        private const val TASK_EDITTEXT_FOCUS = 13
        private const val TASK_SHOW_KEYBOARD = 14
        private const val TASK_DELIVER_DEFERRED = 15
        private const val TASK_SPINNER_SELECT_SHOW_DROPDOWN = 16
        private const val TASK_SYNC_DROPDOWN_POPUP_STATE = 17
        private const val TASK_INPUT_LAYOUT_RELAYOUT = 18
        private const val TASK_TIME_PICKER_BIND = 19
        private const val TASK_DOMAIN_ITEMS_FETCH = 20
        private const val TASK_DIARY_REFRESH_VISIBLE_FRAGMENTS = 21
        private const val TASK_VITALS_LIST_UPDATE = 22
        private const val TASK_MEDIA_DATASET_UPDATE = 23
        private const val TASK_CALLBACK_ON_ERROR = 24
        private const val TASK_DATASETS_DELETE_CALLBACK = 25
        private const val TASK_DEVICE_STARTUP_SYNC = 26
        private const val TASK_BACK_PRESS = 27
        /**
         * A new constant also needs its own branch in run. Without one, its tasks go to the else
         * branch and must then carry a DeleteReasonDialog.
         */
        private const val TASK_HIDE_LOADER = 28
    }
}
