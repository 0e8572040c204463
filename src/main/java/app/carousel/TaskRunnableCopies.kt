package app.carousel

import androidx.constraintlayout.helper.widget.Carousel
import androidx.room.InvalidationTracker
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ListenableFutureKt
import app.ui.util.SheetSettleHelper
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textfield.c
import com.google.android.material.textfield.i_2
import com.google.android.material.timepicker.e
import kotlinx.coroutines.Job

/**
 * The branches of [TaskRunnable] that copy libraries' internal members, kinds 4, 8 to 11 and 16 to 19:
 * Material's side sheet settling, text field dropdowns and time picker, constraintlayout's Carousel,
 * room's InvalidationTracker, SwipeRefreshLayout and work's ListenableFutureKt, in the form that it
 * held them; nothing creates those kinds.
 */
class TaskRunnableCopies {
            TASK_SHEET_SETTLE_EXECUTE -> (target as SheetSettleHelper).run {
                // The flag is cleared before any re-post below, so it no longer marks this run as
                // pending.
                settlePosted = false
                val sheetSideSheetBehavior = sheet as SideSheetBehavior<*>
                val viewDragHelper = sheetSideSheetBehavior.n
                // While continueSettling reports more motion, the settle task is posted again with
                // the same target state, repeating until settling ends.
                if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
                    postSettle(targetState)
                } else if (sheetSideSheetBehavior.m == 2) {
                    sheetSideSheetBehavior.f(targetState)
                }
            }

            TASK_CAROUSEL_ADJUST_ITEMS -> Carousel.a(target as Carousel)
            TASK_INVALIDATION_DISPATCH -> InvalidationTracker.a(target as InvalidationTracker)
            TASK_SWIPE_REFRESH_RESET -> SwipeRefreshLayout.a(target as SwipeRefreshLayout)
            TASK_JOIN_RESULT -> ListenableFutureKt.e(target as Job)

            TASK_SPINNER_SELECT_SHOW_DROPDOWN -> (target as c).run {
                t(true)
            }

            TASK_SYNC_DROPDOWN_POPUP_STATE -> (target as i_2).run {
                // The popup state is read once, so the value passed to t and the value stored in m
                // always match.
                val showDropDown = h.isPopupShowing
                t(showDropDown)
                m = showDropDown
            }

            TASK_INPUT_LAYOUT_RELAYOUT -> (target as TextInputLayout).run {
                i.requestLayout()
            }

            TASK_TIME_PICKER_BIND -> (target as e).a()
}
