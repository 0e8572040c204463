/*
 * Reacts to every global layout pass with one of three keyboard jobs chosen by kind. For a
 * validator whose focused field shows an error, it detects the keyboard opening or closing,
 * records that in errorPopupShown and posts an InvalidateRunnable after 150 ms. For a
 * KeyboardVisibilityHelper, it resizes the content view's layout params to fit above the keyboard,
 * using a height cached on its first pass. Otherwise, it estimates the keyboard height from the
 * visible window frame and the navigation bar inset, then reports show and hide transitions to the
 * helper's activity.
 */
package ui.validation;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.archive.Logger2;
import app.ui.util2.KeyboardListenerHelper;
import app.web.KeyboardVisibilityHelper;


/**
 * Dispatches on kind: 0 expects a BaseValidator, 1 a KeyboardVisibilityHelper, and any other value
 * a KeyboardListenerHelper. A mismatched target throws ClassCastException.
 */
public final class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener
{
	public final Object target;
	public final int kind;
	
	public GlobalLayoutHandler(final int kind, final Object target)
	{
		this.kind = kind;
		this.target = target;
	}
	
	@Override
	public final void onGlobalLayout()
	{
		switch (kind)
		{
			case 0:
				{
					final BaseValidator validator = (BaseValidator) target;
					// Only a focused field with a non-empty error is handled, and every other
					// layout pass does nothing here.
					if (validator.view.hasFocus())
					{
						if (validator.view.getError() != null && validator.view.getError().length() > 0)
						{
							final View rootView = validator.view.getRootView();
							final Rect rect = new Rect();
							rootView.getWindowVisibleDisplayFrame(rect);

							final DisplayMetrics displayMetrics = rootView.getResources().getDisplayMetrics();
							// Example: root bottom 2400 px and visible bottom 1500 px give 900 px;
							// at density 2.75 the threshold is 275 px, so the keyboard counts as
							// open.
							final float keyboardHeight = rootView.getBottom() - rect.bottom;

							// Keyboard counts as open when it covers more than 100dp of the root view
							final boolean errorPopupShown = keyboardHeight > displayMetrics.density * 100;

							// Refresh the field shortly after the keyboard opens or closes
							if (errorPopupShown)
							{
								// The flag makes the refresh post once per transition instead of
								// on every layout pass.
								if (!validator.errorPopupShown)
								{
									validator.errorPopupShown = true;
									// Handler() binds to the calling thread's looper, which for
									// layout callbacks is the UI thread.
									new Handler().postDelayed(new InvalidateRunnable(this, 0), 150);
								}
							}
							else
							{
								if (validator.errorPopupShown)
								{
									validator.errorPopupShown = false;
									new Handler().postDelayed(new InvalidateRunnable(this, 1), 150);
								}
							}
						}
					}
				}
				break;
        		
			case 1:
				{
					final KeyboardVisibilityHelper helper = (KeyboardVisibilityHelper) target;

			        // On the first pass, the content's full height is saved as its height with the
			        // keyboard hidden.
			        if (helper.listening)
			        {
			            helper.keyboardHeight = helper.contentView.getHeight();
			            helper.listening = false;
			        }

			        final Rect r = new Rect();
			        helper.contentView.getWindowVisibleDisplayFrame(r);
			        final int currentHeight = r.bottom - r.top;
			        // When the visible height is unchanged, the pass does nothing, so
			        // requestLayout does not retrigger itself endlessly.
			        if (currentHeight != helper.previousHeight)
			        {
			            final int heightDifference = helper.contentView.getRootView().getHeight() - currentHeight;
			            final FrameLayout.LayoutParams params = helper.contentParams;
			            // More than a quarter of the root height counts as keyboard: a root of
			            // 2000 and a visible height of 1200 give a difference of 800, which
			            // exceeds 500, so the height becomes 1200 plus statusBarHeight.
			            if (heightDifference > helper.contentView.getRootView().getHeight() / 4)
			            {
			                // Keyboard is visible
			                params.height = helper.contentView.getRootView().getHeight() - heightDifference + helper.statusBarHeight;
			            }
			            else
			            {
			                // Keyboard is hidden
			                params.height = helper.keyboardHeight;
			            }

			            Logger2.debug(helper.tag, String.format("possiblyResizeChildOfContent:: prevHeight: %d currentHeight: %d",
			                    helper.previousHeight, currentHeight));

			            helper.contentView.requestLayout();
			            // Saved after resizing so the next pass compares against the height just
			            // handled.
			            helper.previousHeight = currentHeight;
			        }
				}
				break;
        		
			default:
				final int curVersion = Build.VERSION.SDK_INT;
				final KeyboardListenerHelper helper = (KeyboardListenerHelper) target;

		        int bottomOffset = 0;
		        // From API 31, the navigation bar inset is read from the window metrics. Older
		        // versions use the system dimen resource, and the offset stays 0 if that resource
		        // is missing.
		        if (curVersion >= 31)
		        {
		        	bottomOffset = helper.getActivity().getWindowManager().getCurrentWindowMetrics().getWindowInsets()
		                    .getInsets(WindowInsets.Type.navigationBars()).bottom;
		        }
		        else
		        {
		            final int id = helper.getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		            if (id > 0)
		                bottomOffset = helper.getContext().getResources().getDimensionPixelSize(id);
		        }

		        Rect r = new Rect();
		        helper.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		        final int stableTop = r.top;
		        r.setEmpty();
		        helper.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		        final int stableBottom = r.height();

		        // Whatever is left of the decor height after the top, the navigation bar and the
		        // visible frame is taken as the keyboard: decor 2400, top 80, nav 120 and visible
		        // 1300 leave 900.
		        final int screenHeight = helper.getActivity().getWindow().getDecorView().getHeight() - (stableTop + bottomOffset + stableBottom);

		        final boolean visible;
		        // A positive remainder means the keyboard is shown, and that remainder is passed
		        // to onProgress2 as its height.
		        visible = screenHeight > 0;
		        // lastVisible keeps whether the keyboard was hidden at the previous layout pass
		        if (visible && helper.lastVisible != null && helper.lastVisible)
		        {
		            if (helper.activity != null)
		                helper.activity.onProgress2(screenHeight);
		        }
		        else if (!visible && helper.lastVisible != null && !helper.lastVisible)
		        {
		        	if (helper.activity != null)
		        		helper.activity.onTick();
		        }
		        // Stored inverted, so onProgress2 fires only when the keyboard goes from
		        // hidden to shown, and onTick only the reverse. The first pass, with
		        // null, fires neither.
		        helper.lastVisible = !visible;
				break;
		}
	}
}
