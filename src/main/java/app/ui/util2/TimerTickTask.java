/*
 * TimerTask that runs on a CountdownTimer's Timer thread. Type 0 is a one-shot tick. Any other
 * type is a periodic tick that first adds the milliseconds since the owner's lastUpdate to
 * elapsed, then calls notifyUpdate.
 */
package app.ui.util2;

import java.util.TimerTask;

public final class TimerTickTask extends TimerTask
{
  public final CountdownTimer owner;
  public final int type;



  //********************************************************************************************************************************
  public TimerTickTask(CountdownTimer owner, int type)
  {
    this.type = type;
    this.owner = owner;
  }


  //********************************************************************************************************************************
  @Override
  public void run()
  {
    switch (type)
    {
      case 0:
      {
        try
        {
          // A null timer means the owner was stopped, so the task cancels itself instead of
          // firing.
          if (owner.timer == null)
            cancel();
          else
            owner.notifyUpdate();
        }
        catch (Throwable e)
        {
          // Any failure stops the owner, and the exception is not passed on to the Timer thread.
          owner.stop();
        }
        return;
      }

      default:
      {
        try
        {
          if (owner.timer == null)
            cancel();
          else
          {
            long now = System.currentTimeMillis();
            // e.g. lastUpdate 1000 and now 1250 adds 250; the int cast holds gaps under about 24
            // days.
            owner.elapsed.addAndGet((int)(now - owner.lastUpdate));
            owner.lastUpdate = now;
            owner.notifyUpdate();
          }
        }
        catch (Throwable e)
        {
          owner.stop();
        }
        return;
      }
    }
  }

}
