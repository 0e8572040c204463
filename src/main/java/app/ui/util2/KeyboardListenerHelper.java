/*
 * Holds a weak reference to an OLActivity and a global-layout listener built from this helper. It
 * can remove that listener from the activity's decor-view tree observer. Detaching is guarded by
 * the attached flag and logs the activity's simple class name. finalize logs the instance hash
 * when the object is collected.
 */
package app.ui.util2;

import android.app.Activity;
import android.view.ViewTreeObserver;

import app.archive.Logger2;
import app.dialog.ContextHolderBase;

import com.dorsaza.app.digistatmobile.modules.online.OLActivity;

import java.lang.ref.WeakReference;

import ui.validation.GlobalLayoutHandler;

public final class KeyboardListenerHelper extends ContextHolderBase
{
  /**
   * Weak so the helper doesn't keep the activity alive; getActivity returns null once the activity
   * has been collected.
   */
  public WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
  public boolean attached;
  public OLActivity activity;
  public Boolean lastVisible;
  public final ViewTreeObserver.OnGlobalLayoutListener layoutListener;


  //********************************************************************************************************************************
  public KeyboardListenerHelper(OLActivity activity)
  {
    super(activity);
    this.attached = false;
    this.activity = null;
    this.lastVisible = null;
    this.activityRef = new WeakReference(activity);
    // Built once and kept final so the same instance can be passed to
    // removeOnGlobalLayoutListener, which removes listeners by identity.
    this.layoutListener = new GlobalLayoutHandler(3, this);
  }


  //********************************************************************************************************************************
  public final void detachKeyboardListeners()
  {
    // When attached is false, the call only logs a warning and returns.
    if (!attached)
    {
      Logger2.warn("e", "detachKeyboardListeners: WARN: already detached!");
      return;
    }

    // An empty name keeps the log line well formed when the activity is gone.
    String name = "";
    Activity activity = getActivity();
    if (activity != null)
      name = activity.getClass().getSimpleName();

    Logger2.verbose("e", "detachKeyboardListeners: {" + name + "}");
    // With the activity collected there is no decor view to detach from, so removal is skipped.
    if (activity != null)
      activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
  }


  //********************************************************************************************************************************
  public final Activity getActivity()
  {
    return (Activity)activityRef.get();
  }



  //********************************************************************************************************************************
  @Override
  public final void finalize() throws Throwable
  {
    // Logs the identity hash when the object is collected, then runs the base finalize.
    Logger2.verbose("e", String.format("finalize: @%d", hashCode()));
    super.finalize();
  }


}
