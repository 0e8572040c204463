/*
 * Animation listener for a fade-out. It makes the view visible as the animation starts so the fade
 * can be seen, then sets it to GONE when the animation ends. Both steps are logged at verbose
 * level.
 */
package app.ui.util2;

import android.view.View;
import android.view.animation.Animation;

import app.archive.Logger2;

public final class FadeOutAnimationListener implements Animation.AnimationListener
{

  public final View view;


  //**********************************************************************************************
  public FadeOutAnimationListener(View view)
  {
    this.view = view;
  }

  //**********************************************************************************************
  @Override
  public void onAnimationEnd(Animation animation)
  {
    // GONE rather than INVISIBLE, so the view also gives up its layout space.
    view.setVisibility(View.GONE);
    Logger2.verbose("h", "FadeOutView::onAnimationEnd");
  }


  //**********************************************************************************************
  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }


  //**********************************************************************************************
  @Override
  public void onAnimationStart(Animation animation)
  {
    Logger2.verbose("h", "FadeOutView::onAnimationStart");
    // The view is forced visible in case it was hidden before the fade began.
    view.setVisibility(View.VISIBLE);
  }


}
