/*
 * Runnable that sets a WaveformFragment's parameter text and arrows by mode. Mode 1 hides the text
 * and shows only the down arrow, mode 0 hides both arrows and leaves the text alone, and any other
 * value shows the text and the up arrow.
 */
package app.fennelia.ui;

import android.view.View;

public final class VisibilityToggle implements Runnable
{
   public final int mode;
   public final WaveformFragment panel;
   
   
   public VisibilityToggle(WaveformFragment panel, int mode)
   {
      this.mode = mode;
      this.panel = panel;
   }
   
   @Override
   public void run()
   {
      // It touches views directly, so under Android's threading rules it must run on the UI
      // thread.
      switch (mode)
      {
         
         case 1:
            panel.paramsText.setVisibility(View.GONE);
            panel.upArrow.setVisibility(View.GONE);
            panel.downArrow.setVisibility(View.VISIBLE);
            return;
         
         case 0:
            // Hide both arrows
            panel.downArrow.setVisibility(View.GONE);
            panel.upArrow.setVisibility(View.GONE);
            return;
         
         default:
            panel.paramsText.setVisibility(View.VISIBLE);
            
            panel.upArrow.setVisibility(View.VISIBLE);
            panel.downArrow.setVisibility(View.GONE);
            
            return;
      }
   }
}
