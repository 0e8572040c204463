package app.cynelio.domain;

import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * The kinds of DispatchRunnable that call Material's side sheet and core's font callback
 * internals, as DispatchRunnable held them; nothing creates those kinds.
 */
public final class DispatchRunnableCopies {
    public final void run(final int kind, final Object value, final int target) {
        switch (kind) {
            case 2:
                SideSheetBehavior behavior = (SideSheetBehavior) value;
                // The call is skipped when the stored view is null.
                View view = (View) behavior.u_3.get();
                if (view != null) {
                    behavior.h(view, target, false);
                }
                break;
            case 3:
                ResourcesCompat.FontCallback.b((ResourcesCompat.FontCallback) value, target);
                break;
        }
    }
}
