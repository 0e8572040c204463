/*
 * Adds accessibility details for one of four target types, chosen by the kind given at
 * construction. The target is cast to the matching type on every call, so a mismatched pair throws
 * ClassCastException. Node and event setup always call the superclass first and then add to its
 * result. Kind 0 is the only kind that changes action handling: it advertises one extra action and
 * carries it out as a snackbar dismiss.
 */
package snackbar;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.datepicker.u_2;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.internal.NavigationMenuItemView;

/**
 * Provides accessibility support for a {@link BaseSnackbar} (0), a date picker
 * component (1), a {@link CheckableImageButton} (2) or a
 * {@link NavigationMenuItemView} (any other kind).
 */
public final class SnackbarAccessibilityDelegate extends AccessibilityDelegateCompat {
    /**
     * Selects the target type and behavior in each switch; any value other than 0, 1 and 2 falls
     * to the last case.
     */
    public final int kind;

    @NonNull
    public final Object target;

    public SnackbarAccessibilityDelegate(int kind, @NonNull Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(@NonNull View view, @NonNull AccessibilityNodeInfoCompat info) {
        switch (kind) {
            case 0:
                super.onInitializeAccessibilityNodeInfo(view, info);
                // Adds action 1048576, the same id that performAccessibilityAction below turns
                // into a dismiss, and marks the node dismissable to match.
                info.addAction(1048576);
                info.setDismissable(true);
                break;
            case 1:
                super.onInitializeAccessibilityNodeInfo(view, info);

                u_2 textField =
                        (u_2) target;

                // Picks one of two getString results by whether the target's s view is VISIBLE;
                // the ids are used as given.
                info.setHintText(textField.s.getVisibility() == View.VISIBLE
                        ?
                        textField.getString(2131952279)
                        :
                        textField.getString(2131952277));
                break;
            case 2:
                super.onInitializeAccessibilityNodeInfo(view, info);
                CheckableImageButton imageButton = (CheckableImageButton) target;
                // Copies g into checkable and f into checked on each call, so the node reflects
                // the button's state at the time it is built.
                info.setCheckable(imageButton.g);
                info.setChecked(imageButton.f);
                break;
            default:
                super.onInitializeAccessibilityNodeInfo(view, info);
                // Only checkable is set for this kind; the checked state is left as the superclass
                // set it.
                info.setCheckable(((NavigationMenuItemView) target).n);
                break;
        }
    }

    @Override
    public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
        switch (kind) {
            case 0:
                boolean didPerformAction =
                        true;

                // The dismiss action is handled here without calling the superclass, and the
                // method reports true.
                if (action == 1048576) {
                    BaseSnackbar snackbar = ((BaseSnackbar) target);

                    SnackbarDismisser dismisser = snackbar;

                    int event = 3;

                    // Dismisses through the snackbar's SnackbarDismisser side with event code 3.
                    dismisser.dismiss(event);
                } else {
                    didPerformAction =
                            super.performAccessibilityAction(host, action, args);
                }

                return didPerformAction;
        }

        // Every kind other than 0 uses the default action handling.
        return super.performAccessibilityAction(host, action, args);
    }

    @Override
    public void onInitializeAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
        switch (kind) {
            // Only kind 2 stamps the checked state onto events, read from the same f field used
            // for node info.
            case 2:
                super.onInitializeAccessibilityEvent(host, event);
                event.setChecked(((CheckableImageButton) target).f);
                break;
            default:
                super.onInitializeAccessibilityEvent(host, event);
                break;
        }

        return;
    }
}
