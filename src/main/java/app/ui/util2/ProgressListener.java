/*
 * Callback pair: one for a percentage update, one for a plain tick.
 */
package app.ui.util2;

public interface ProgressListener
{
  public void onProgress2(int percent);
  public void onTick();
}
