package app.vitalsigns.dataset;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

/**
 * DispatchTask's kind 16, a copy of Material's header-behavior fling step that calls its
 * minified package-private members, as DispatchTask held it; nothing creates that kind.
 */
public final class DispatchTaskCopies {
    public final void run(final Runnable task, final Object target, final Object first, final Object second) {
        switch (16) {
            case 16:
                if(second != null)
                {
                    var headerBehavior = (w.e)target;

                    if( headerBehavior.i != null ) {
                        if( headerBehavior.i.computeScrollOffset() ) {
                            headerBehavior.i(
                                    (CoordinatorLayout)first, (View)second, headerBehavior.i.getCurrY());
                            // While the scroll computation is still running, the target is moved
                            // to the current Y and this same task is re-posted for the next
                            // animation frame. The task keeps itself alive until the computation
                            // ends.
                            ViewCompat.postOnAnimation((View)second, task);
                        } else {
                            AppBarLayout.BaseBehavior b = (AppBarLayout.BaseBehavior)target;
                            AppBarLayout av = (AppBarLayout)second;

                            b.o((CoordinatorLayout)first, av);

                            if (av.p) {
                                av.e(av.f(AppBarLayout.BaseBehavior.l((CoordinatorLayout)first)));
                            }
                        }
                    }
                }
                break;
        }
    }
}
