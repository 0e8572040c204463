/*
 * Runnable that forwards either a view refresh or a view reset to the collect module's current
 * activity, chosen by kind.
 */
package app.collect;

import com.dorsaza.app.digistatmobile.modules.collect.CLActivity;
import com.dorsaza.app.digistatmobile.modules.collect.CLModule;

public final class CLCallbackRunnable implements Runnable {
   public final int kind;
   public final CLModule module;

   public CLCallbackRunnable(CLModule module, int kind) {
      this.kind = kind;
      this.module = module;
   }

   @Override
   public final void run() {
      // Kind 0 refreshes the view, and any other value resets it.
      switch(this.kind) {
      case 0: {
         // The listener is read when the runnable runs, not when it is created, and a null
         // listener makes the call do nothing.
         CLActivity activity = this.module.listener3;
         if (activity != null) {
            activity.onRefreshView();
         }
         return;
      }
      default: {
         CLActivity activity = this.module.listener3;
         if (activity != null) {
            activity.onResetView();
         }
         return;
      }
      }
   }
}
