package adapter;

import android.os.Bundle;
import android.view.View;

import androidx.navigation.Navigation;

/**
 * Mode 2 of ClickListener, a copy of navigation's navigate-on-click listener as ClickListener held
 * it; nothing creates that mode.
 */
public final class ClickListenerCopies implements View.OnClickListener {
    public final int position;
    public final Object target;

    @Override
    public final void onClick(View view) {
        int i = position;

        Navigation.d(i, (Bundle) target, view);
    }

    /**
     * The target is a Bundle of navigation arguments.
     */
    public ClickListenerCopies(int position, Bundle args) {

        this.position = position;
        target = args;
    }
}
