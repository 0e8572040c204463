/*
 * Dialog button handler that dismisses the dialog unless the hosting activity is already
 * destroyed. It then finishes that activity when the stored server address is null or empty.
 */
package app.backpress;

import android.content.DialogInterface;

import com.dorsaza.app.digistatmobile.BaseMainActivity;
import settings.QuareriaSettings;

public final class ExitOnClickListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final BaseMainActivity activity;

   public ExitOnClickListener(BaseMainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      BaseMainActivity activity = this.activity;
      // Both mode branches perform identical steps, so the mode value has no effect on the
      // outcome.
      if (this.mode != 0) {
         if (!activity.isDestroyed()) {
            dialog.dismiss();
         }

         QuareriaSettings settings = QuareriaSettings.getInstance(activity.getApplicationContext());
         String serverAddress = settings.getServerAddress();
         // With a configured address the activity stays open; only a missing or empty address
         // closes it.
         if (serverAddress == null || serverAddress.isEmpty()) {
            activity.finish();
         }

      } else {
         if (!activity.isDestroyed()) {
            dialog.dismiss();
         }

         QuareriaSettings settings = QuareriaSettings.getInstance(activity.getApplicationContext());
         String serverAddress = settings.getServerAddress();
         if (serverAddress == null || serverAddress.isEmpty()) {
            activity.finish();
         }

      }
   }
}
