/*
 * Animation listener for a fade-in. At the start it makes the view visible and sets the
 * caller-supplied AtomicBoolean to true. At the end it sets the flag back to false, so the flag is
 * true only while the animation runs. Each step is logged at verbose level.
 */
package app.ui.util2;

import android.view.View;
import android.view.animation.Animation;

import app.archive.Logger2;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FadeInAnimationListener implements Animation.AnimationListener
{

  public final View view;
  public final AtomicBoolean visibleFlag;

  //**********************************************************************************************
  public FadeInAnimationListener(View view, AtomicBoolean visibleFlag)
  {
    this.view = view;
    this.visibleFlag = visibleFlag;
  }

  //**********************************************************************************************
  @Override
  public void onAnimationEnd(Animation animation)
  {
    // Only the flag changes here; the view stays visible.
    visibleFlag.set(false);
    Logger2.verbose("h", "FadeInView::onAnimationEnd");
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
    // Visibility is set before the first frame is drawn, so the fading view can be seen.
    view.setVisibility(View.VISIBLE);
    visibleFlag.set(true);
    Logger2.verbose("h", "FadeInView::onAnimationStart");
  }

}
