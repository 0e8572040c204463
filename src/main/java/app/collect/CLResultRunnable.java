/*
 * Runnable that hands a stored server result to one display method of the collect module's current
 * activity, picked by kind.
 */
package app.collect;

import com.dorsaza.app.digistatmobile.modules.collect.CLActivity;
import com.dorsaza.app.digistatmobile.modules.collect.CLModule;

import app.error.ServerError;

public final class CLResultRunnable implements Runnable {
   public final int kind;
   public final CLModule module;
   public final ServerError result;

   public CLResultRunnable(CLModule module, ServerError result, int kind) {
      this.kind = kind;
      this.module = module;
      this.result = result;
   }

   @Override
   public final void run() {
      // Kinds 0 to 4 map to summary, record, error, detail and warning, and any other value shows
      // the result as info.
      switch(this.kind) {
      case 0: {
         // The activity is looked up when the runnable runs, and when it is null the result is
         // dropped without error.
         CLActivity activity = this.module.listener3;
         if (activity != null) {
            activity.showSummary(this.result);
         }
         return;
      }
      case 1: {
         CLActivity activity = this.module.listener3;
         if (activity != null) {
            activity.showRecord(this.result);
         }
         return;
      }
      case 2: {
         CLActivity activity = this.module.listener3;
         if (activity != null) {
            activity.showError(this.result);
         }
         return;
      }
      case 3: {
         CLActivity activity = this.module.listener3;
         if (activity != null) {
            activity.showDetail(this.result);
         }
         return;
      }
      case 4: {
         CLActivity activity = this.module.listener3;
         if (activity != null) {
            activity.showWarning(this.result);
         }
         return;
      }
      default: {
         CLActivity activity = this.module.listener3;
         if (activity != null) {
            activity.showInfo(this.result);
         }
         return;
      }
      }
   }
}
