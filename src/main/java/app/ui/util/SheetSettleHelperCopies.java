package app.ui.util;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import app.carousel.TaskRunnable;

import java.lang.ref.Reference;

/**
 * The sheet roles of SheetSettleHelper and DispatchRunnable's type 0, as they stood: copies of
 * Material's bottom and side sheet settling trackers, which read the behaviours' package-private
 * and private members; nothing creates a SheetSettleHelper for a sheet.
 */
public class SheetSettleHelperCopies extends SheetSettleHelper {

    public SheetSettleHelperCopies(BottomSheetBehavior bottomSheetBehavior) {
        this.type = 0;
        this.sheet = bottomSheetBehavior;
        this.settleCallback = new DispatchRunnable(0, this);
    }

    public SheetSettleHelperCopies(SideSheetBehavior sideSheetBehavior) {
        this.type = 2;
        this.sheet = sideSheetBehavior;
        this.settleCallback = new TaskRunnable(4, this);
    }

    /**
     * Does nothing while the sheet's view is missing. Calls made before the frame only update
     * targetState, so calls with 3 then 4 settle to 4.
     */
    public void postSettle(int state) {
        switch (this.type) {
            case 0: {
                BottomSheetBehavior bottomSheet = (BottomSheetBehavior) this.sheet;
                Reference viewRef = bottomSheet.viewRef;
                if (viewRef != null && viewRef.get() != null) {
                    this.targetState = state;
                    if (!this.settlePosted) {
                        ViewCompat.postOnAnimation((View) bottomSheet.viewRef.get(), (DispatchRunnable) this.settleCallback);
                        this.settlePosted = true;
                    }
                }
                return;
            }
            // Types 1 and 2 both land here.
            default: {
                SideSheetBehavior sideSheet = (SideSheetBehavior) this.sheet;
                Reference viewRef = sideSheet.viewRef;
                if (viewRef != null && viewRef.get() != null) {
                    this.targetState = state;
                    if (!this.settlePosted) {
                        ViewCompat.postOnAnimation((View) sideSheet.viewRef.get(), (TaskRunnable) this.settleCallback);
                        this.settlePosted = true;
                    }
                }
                return;
            }
        }
    }

    public static final class SettleRunnable {
        public final int type;
        public final Object target;

        public SettleRunnable(int type, Object target) {
            this.type = type;
            this.target = target;
        }

        public void run() {
            switch (this.type) {
            // Frame callback posted by SheetSettleHelper. settlePosted is cleared before anything
            // else because postSettle posts only while it is false, so the re-post further down
            // would otherwise be skipped.
            case 0: {
                SheetSettleHelper helper = (SheetSettleHelper) this.target;
                int targetState = helper.targetState;
                helper.settlePosted = false;
                ViewDragHelper dragHelper = ((BottomSheetBehavior) helper.sheet).viewDragHelper;
                // continueSettling(true) returns true while the drag helper is still moving the
                // view, and then the settle is re-posted for the next frame. Once it stops, or
                // with no drag helper, the state moves to the target, but only if it is still
                // settling, so a state set meanwhile elsewhere is kept.
                if (dragHelper == null || !dragHelper.continueSettling(true)) {
                    BottomSheetBehavior behavior = (BottomSheetBehavior) helper.sheet;
                    // 2 is the settling state
                    if (behavior.state == 2) {
                        behavior.setStateInternal(targetState);
                    }
                    return;
                }

                helper.postSettle(targetState);
                return;
            }
            }
        }
    }
}
