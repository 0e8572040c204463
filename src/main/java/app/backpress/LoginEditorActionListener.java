/*
 * Handles the editor action of a text field in one of two login dialogs. The typed text is
 * compared, ignoring case, with a string resource. A match sets the activity's pendingLogin flag
 * and opens a screen, and a mismatch shows a toast. A non-zero mode logs as the configuration
 * dialog and opens ConfigActivity; mode 0 logs as the settings dialog and calls
 * startSettingsActivity. The dialog is dismissed after every call unless the activity is
 * destroyed.
 */
package app.backpress;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import app.archive.Logger2;
import com.dorsaza.app.digistatmobile.BaseMainActivity;
import app.util.ToastUtils;
import com.dorsaza.app.digistatmobile.ConfigActivity;

import android.content.Intent;

/**
 * Editor-action handler for a login dialog's field. Mode 0 opens the configuration on a match; any
 * other mode opens the settings.
 */
public final class LoginEditorActionListener implements TextView.OnEditorActionListener {
   public final int mode;
   public final BaseMainActivity activity;
   public final EditText inputField;
   public final AlertDialog dialog;

   public LoginEditorActionListener(BaseMainActivity activity, EditText inputField, AlertDialog dialog, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.inputField = inputField;
      this.dialog = dialog;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      int mode = this.mode;
      EditText inputField = this.inputField;
      BaseMainActivity activity = this.activity;
      AppCompatDialog dialog = this.dialog;
      // Stays true for a triggering action, and it is also the value stored in pendingLogin on a
      // match.
      boolean handled = true;
      if (mode != 0) {
         mode = BaseMainActivity.STATE_NONE;
         String tag = "BaseMainActivity";
         StringBuilder message = new StringBuilder("createConfigurationLoginDialog::setOnEditorActionListener: actionId=");
         message.append(actionId);
         message.append(", event=");
         message.append(event);
         Logger2.verbose(tag, message.toString());
         // The check runs only for actionId 4, or for actionId 0 with a key event whose action is
         // 0 and key code is 66. Anything else returns false, so the event is left unconsumed.
         if (actionId != 4 && (actionId != 0 || event.getAction() != 0 || event.getKeyCode() != 66)) {
            handled = false;
         } else if (inputField.getText().toString().equalsIgnoreCase(activity.getString(2131951652))) {
            activity.pendingLogin = handled;
            activity.startActivity(new Intent(activity, ConfigActivity.class));
         } else {
            ToastUtils.showToast(activity, activity.getString(2131951937));
         }

         // Dismissal also happens for non-triggering actions, so any editor action closes the
         // dialog.
         if (!activity.isDestroyed()) {
            dialog.dismiss();
         }

         return handled;
      } else {
         mode = BaseMainActivity.STATE_NONE;
         String tag = "BaseMainActivity";
         StringBuilder message = new StringBuilder("createSettingsLoginDialog::setOnEditorActionListener: actionId=");
         message.append(actionId);
         message.append(", event=");
         message.append(event);
         Logger2.verbose(tag, message.toString());
         if (actionId != 4 && (actionId != 0 || event.getAction() != 0 || event.getKeyCode() != 66)) {
            handled = false;
         } else if (inputField.getText().toString().equalsIgnoreCase(activity.getString(2131951652))) {
            activity.pendingLogin = handled;
            activity.startSettingsActivity();
         } else {
            ToastUtils.showToast(activity, activity.getString(2131951937));
         }

         if (!activity.isDestroyed()) {
            dialog.dismiss();
         }

         return handled;
      }
   }
}
