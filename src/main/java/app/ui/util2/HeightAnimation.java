/*
 * Animation that grows a view's layout height from 0 toward targetHeight in step with the
 * interpolated time. It requests a layout on each step and hands the height back to wrap-content
 * on the final frame.
 */
package app.ui.util2;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class HeightAnimation extends Animation
{

  public final View view;
  public final int targetHeight;


  //**********************************************************************************************************************************************
  public HeightAnimation(View view, int targetHeight)
  {
    this.view = view;
    this.targetHeight = targetHeight;
  }


  //**********************************************************************************************************************************************
  @Override
  public void applyTransformation(float interpolatedTime, Transformation transformation)
  {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    // On the final frame, height -2 (ViewGroup.LayoutParams.WRAP_CONTENT) lets the view size
    // itself to its content; before that, e.g. targetHeight 200 at time 0.5 gives 100 px.
    if (interpolatedTime == 1.0F)
      layoutParams.height = -2;
    else
      layoutParams.height = (int)(targetHeight * interpolatedTime);

    view.requestLayout();
  }


  //**********************************************************************************************************************************************
  @Override
  public boolean willChangeBounds()
  {
    // Tells the framework that the bounds change on every frame.
    return true;
  }


}
