/*
 * Wraps a java.util.Timer that drives an UpdateListener, either once after a delay
 * (scheduleDelayed) or repeatedly (startPeriodic). Each tick runs as a TimerTickTask on the
 * Timer's thread. The task checks timer to see whether the owner was stopped, adds the time since
 * lastUpdate to elapsed, and calls notifyUpdate. scheduleDelayed, startPeriodic, stop and
 * notifyUpdate synchronize on the instance. stop clears timer, which is the signal that a pending
 * task checks before it fires.
 */
package app.ui.util2;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class CountdownTimer
{

  public Timer timer;
  public UpdateListener listener;
  public int interval;
  /**
   * Milliseconds summed over periodic ticks; it is atomic because the Timer thread adds to it.
   */
  public final AtomicInteger elapsed;
  public final long createdAt;
  public long lastUpdate;


  //*******************************************************************************************************************************
  public CountdownTimer()
  {
    this(System.currentTimeMillis(), 0);
  }

  //********************************************************************************************************************************
  public CountdownTimer(long createdAt, int intervalMS)
  {
    this.timer = null;
    this.listener = null;
    this.elapsed = new AtomicInteger(0);
    this.createdAt = createdAt;
    this.interval = intervalMS;
  }


  //******************************************************************************************************************************************
  public synchronized void notifyUpdate() {
    // Throws NullPointerException if no listener was set; when this runs from a TimerTickTask,
    // that task catches it and stops the timer.
    this.listener.onUpdate();
  }



  //******************************************************************************************************************************************
  public final synchronized void scheduleDelayed(int intervalMS, UpdateListener listener) {
    this.interval = intervalMS;
    this.listener = listener;
    // Reuses a live Timer, so a delayed tick is queued alongside any ticks already scheduled on
    // it.
    if (this.timer == null)
      this.timer = new Timer();
    this.timer.schedule(new TimerTickTask(this, 0), interval);
  }


  //******************************************************************************************************************************************
  public final synchronized void startPeriodic(UpdateListener listener)
  {
    // stop() cancels the old Timer; a fresh one is created because a cancelled java.util.Timer
    // rejects further schedule calls.
    stop();
    this.listener = listener;
    this.timer = new Timer();
    // Resets the baseline, so the first tick adds only about interval milliseconds to elapsed.
    this.lastUpdate = System.currentTimeMillis();
    // First run comes after interval ms, then one run every interval ms; an interval of 0 makes
    // this periodic schedule throw IllegalArgumentException.
    this.timer.schedule(new TimerTickTask(this, 1), interval, interval);
  }

  //******************************************************************************************************************************************
  public synchronized final void stop()
  {
    if (this.timer != null)
      this.timer.cancel();
    this.timer = null;
  }


  //******************************************************************************************************************************************
  public synchronized final void resetInterval() {
    this.interval = 1000;
  }


}
