/*
 * Callback invoked by CountdownTimer.notifyUpdate on each tick.
 */
package app.ui.util2;

public interface UpdateListener
{
  public abstract void onUpdate();
}
