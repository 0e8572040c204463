/*
 * Calls callback.onError2 with null; mode is stored, but every mode takes the single default
 * branch.
 */
package app.velrarel;

import app.dialog.ErrorCallback;

/**
 * Invokes the callback without an error.
 */
public final class CallbackTask implements Runnable {
   public final ErrorCallback callback;
   public final int mode;

   public CallbackTask(ErrorCallback callback, int mode) {
      this.mode = mode;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch (mode) {
         default:
            callback.onError2(null);
            break;
      }
   }
}
