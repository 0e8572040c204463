/*
 * One-shot global layout listener. On the first layout pass it unregisters itself from the view's
 * tree observer, then calls the callback if one was given.
 */
package app.ui.util2;

import android.view.View;
import android.view.ViewTreeObserver;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{

  public final LayoutCallback callback;
  public final View view;


  //******************************************************************************************************************************************
  public LayoutListener(View view, LayoutCallback callback)
  {
    this.view = view;
    this.callback = callback;
  }


  //******************************************************************************************************************************************
  @Override
  public void onGlobalLayout()
  {
    // Removing the listener first keeps later layout passes from calling the callback again.
    this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    if (this.callback != null)
      this.callback.onLayoutReady();
  }


}
