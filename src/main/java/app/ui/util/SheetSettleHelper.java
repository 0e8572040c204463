package app.ui.util;

import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import app.carousel.TaskRunnable;

import java.lang.ref.Reference;
import java.util.ArrayList;

/**
 * Coalesces settle requests for a sheet into one animation-frame callback. settlePosted is true
 * while a callback is posted and is cleared by that callback when it runs. targetState holds the
 * latest requested state.
 */
public class SheetSettleHelper {
    public final int type;
    public final Object sheet;
    public int targetState;
    public Object settleCallback;
    public boolean settlePosted;

    public SheetSettleHelper(BottomSheetBehavior bottomSheetBehavior) {
        this.type = 0;
        this.sheet = bottomSheetBehavior;
        this.settleCallback = new DispatchRunnable(0, this);
    }

    /**
     * Has no sheet behavior and no runnable callback. postSettle must not be called on this form,
     * since its default branch casts sheet to SideSheetBehavior.
     */
    public SheetSettleHelper() {
        this.type = 1;
        this.settleCallback = "";
        this.targetState = 0;
        this.sheet = new ArrayList<>();
        this.settlePosted = false;
    }

    public SheetSettleHelper(SideSheetBehavior sideSheetBehavior) {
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
}
