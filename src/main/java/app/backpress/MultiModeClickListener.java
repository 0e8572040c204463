/*
 * Dialog click handler whose mode decides how owner and payload are read. Modes 0 and 1 treat
 * owner as a BaseMainActivity and payload as the dialog's EditText, and compare the text
 * case-insensitively with a string resource. On a match they set pendingLogin and open
 * ConfigActivity (mode 0) or the settings (mode 1). On a mismatch they show a toast, dismiss the
 * dialog and finish the activity if no server address is stored. Any other mode treats owner as a
 * DialogManager and payload as a ConfirmCallback for a yes/no dialog. Mismatched types fail with
 * ClassCastException at the casts.
 */
package app.backpress;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import app.dialog.ConfirmCallback;
import app.dialog.DialogManager;
import app.dialog.DialogType;
import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.ConfigActivity;
import com.dorsaza.commonlib.exception.UMSError;
import app.util.ToastUtils;
import settings.QuareriaSettings;

public final class MultiModeClickListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final Object owner;
   public final Object payload;

   public MultiModeClickListener(int mode, Object owner, Object payload) {
      this.mode = mode;
      this.owner = owner;
      this.payload = payload;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.mode) {
      case 0:
         if (((EditText)this.payload).getText().toString().equalsIgnoreCase(((BaseMainActivity)this.owner).getString(2131951652))) {
            ((BaseMainActivity)this.owner).pendingLogin = true;
            ((BaseMainActivity) this.owner).startActivity(new Intent((BaseMainActivity) this.owner, ConfigActivity.class));
            // Mode 0 starts the next screen before dismissing, while mode 1 dismisses first; in
            // both, the dismiss is skipped for a destroyed activity.
            if (!((BaseMainActivity)this.owner).isDestroyed()) {
               dialog.dismiss();
            }
         } else {
            ToastUtils.showToast((BaseMainActivity)this.owner, ((BaseMainActivity)this.owner).getString(2131951937));
            if (!((BaseMainActivity)this.owner).isDestroyed()) {
               dialog.dismiss();
            }

            String serverAddress = QuareriaSettings.getInstance(((BaseMainActivity)this.owner).getApplicationContext()).getServerAddress();
            if (serverAddress == null || serverAddress.isEmpty()) {
               ((BaseMainActivity)this.owner).finish();
            }
         }
         break;
      case 1:
         if (((EditText)this.payload).getText().toString().equalsIgnoreCase(((BaseMainActivity)this.owner).getString(2131951652))) {
            ((BaseMainActivity)this.owner).pendingLogin = true;
            if (!((BaseMainActivity)this.owner).isDestroyed()) {
               dialog.dismiss();
            }

            ((BaseMainActivity)this.owner).startSettingsActivity();
         } else {
            ToastUtils.showToast((BaseMainActivity)this.owner, ((BaseMainActivity)this.owner).getString(2131951937));
            if (!((BaseMainActivity)this.owner).isDestroyed()) {
               dialog.dismiss();
            }

            QuareriaSettings settings = QuareriaSettings.getInstance(((BaseMainActivity)this.owner).getApplicationContext());
            String serverAddress = settings.getServerAddress();
            if (serverAddress == null || serverAddress.isEmpty()) {
               ((BaseMainActivity)this.owner).finish();
            }
         }
         break;
      default:
         // The YES_NO entry is removed from the manager's activeDialogs after every click,
         // whatever button was pressed.
         ConfirmCallback callback = (ConfirmCallback)this.payload;
         // A which of -1 confirms and -2 reports a cancellation error; any other value calls
         // neither callback method.
         if (which != -2) {
            if (which == -1) {
               callback.onConfirm();
            }
         } else {
            callback.onError(new UMSError("Operation canceled by user"));
         }

         ((DialogManager)this.owner).activeDialogs.remove(DialogType.YES_NO);
      }

   }
}
