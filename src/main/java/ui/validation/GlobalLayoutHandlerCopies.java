package ui.validation;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.google.android.material.internal.K_2;
import com.google.android.material.internal.t_2;
import com.google.android.material.navigation.NavigationView;

/**
 * Kind 2 of GlobalLayoutHandler, a copy of Material's NavigationView inset-scrim layout listener
 * as GlobalLayoutHandler held it; nothing creates that kind.
 */
public final class GlobalLayoutHandlerCopies
{
	public final void onGlobalLayout(final Object target)
	{
				{
					final NavigationView navView = (NavigationView) target;
					navView.getLocationOnScreen(navView.q);

					// The top scrim applies only when the view's screen y is 0.
					final boolean isTopIndentingScrim = navView.q[1] == 0;

					// Update the menu's top padding when the view moves under or away from the status bar
					final t_2 presenter = navView.n;
					if (presenter.D != isTopIndentingScrim)
					{
						presenter.D = isTopIndentingScrim;
						final int topPadding = presenter.g.getChildCount() > 0 || !presenter.D ? 0 : presenter.F;
						final View menuView = presenter.f;
						menuView.setPadding(0, topPadding, 0, menuView.getPaddingBottom());
					}

					navView.setDrawTopInsetForeground(isTopIndentingScrim && navView.t);

					// The left scrim applies when the view starts at x 0, or sits fully off-screen
					// to the left with its right edge at 0.
					final boolean isStartIndentingScrim = navView.q[0] == 0 || (navView.q[0] + navView.getWidth() == 0);
					navView.setDrawLeftInsetForeground(isStartIndentingScrim);

					// Find the hosting activity through the context wrappers
					Context context = navView.getContext();
					Activity activity = null;
				    // Walks the wrapper chain to the Activity. A context without one leaves
				    // activity null, and the bottom and right checks are skipped.
				    while (context instanceof ContextWrapper)
				    {
				        if (context instanceof Activity)
				        {
				            activity = (Activity) context;
				            break;
				        }
				        context = ((ContextWrapper) context).getBaseContext();
				    }

					if (activity != null)
					{
						final Rect frame = K_2.a(activity);
						// Flush at the bottom when y equals frame height minus view height. For
						// example, a frame of 2000 and a view 1800 tall give y 200.
						final boolean isBottomIndentingScrim = frame.height() - navView.getHeight() == navView.q[1];
						final boolean isActivityNavigationBarSet =
								Color.alpha(activity.getWindow().getNavigationBarColor()) != 0;

						navView.setDrawBottomInsetForeground(
								isBottomIndentingScrim && isActivityNavigationBarSet && navView.u_3);

						final boolean isRightIndentingScrim =
								frame.width() == navView.q[0]
										|| (frame.width() - navView.getWidth() == navView.q[0]);
						navView.setDrawRightInsetForeground(isRightIndentingScrim);
					}
				}
	}
}
