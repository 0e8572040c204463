/*
 * Forwards CountdownTimer ticks to an activity's UI thread by posting a TaskRunner that holds this
 * timer. The base listener dispatch is reached through callSuperNotifyUpdate. The activity is held
 * only weakly, so once it has been collected the next tick stops the timer instead of keeping the
 * activity alive.
 */
package app.ui.util2;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import identity.ui.TaskRunner;

import java.lang.ref.WeakReference;

//*********************************************************************************************************************************
public final class ActivityTimer extends CountdownTimer
{
  /**
   * Weak so a running timer never keeps a finished activity reachable; it is read again on every
   * tick.
   */
  public final WeakReference activityRef;


  //********************************************************************************************************************************
  public ActivityTimer(Activity activity, int intervalMS)
  {
    // Uses the current time as the creation stamp; the other constructor lets a caller pass in an
    // earlier stamp.
    super(System.currentTimeMillis(), intervalMS);
    activityRef = new WeakReference(activity);
  }


  //********************************************************************************************************************************
  public ActivityTimer(FragmentActivity activity, long createdAt, int intervalMS)
  {
    super(createdAt, intervalMS);
    activityRef = new WeakReference(activity);
  }


  //********************************************************************************************************************************
  // Runs the base update for the given timer; invoked from the UI thread
  public static void callSuperNotifyUpdate(ActivityTimer timer)
  {
    timer.superNotifyUpdate();
  }


  //********************************************************************************************************************************
  @Override
  public final void notifyUpdate()
  {
    Activity activity = (Activity)activityRef.get();
    // A null means the activity has been collected, so stop() cancels the Timer and no later ticks
    // run.
    if (activity != null)
      activity.runOnUiThread(new TaskRunner(9, this));
    else
      stop();
  }


  //********************************************************************************************************************************
  private void superNotifyUpdate()
  {
    // Calls the synchronized base dispatch to the listener; calling the override instead would
    // only post another task.
    super.notifyUpdate();
  }


}
