/*
 * Callback run once a watched view has finished a layout pass, as invoked by LayoutListener.
 */
package app.ui.util2;

public interface LayoutCallback
{
  public abstract void onLayoutReady();
}
