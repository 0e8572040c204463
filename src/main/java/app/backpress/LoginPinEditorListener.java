/*
 * Takes a PIN typed into a dialog field, stores it as the user badge of a LoginActivityBase, then
 * closes the dialog the activity holds in its dialog field.
 */
package app.backpress;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.LoginActivityBase;
import com.dorsaza.app.digistatmobile.R;

import common.ToastUtils;

public final class LoginPinEditorListener implements TextView.OnEditorActionListener {
    public final LoginActivityBase activity;
    public final EditText pinField;

    public LoginPinEditorListener(LoginActivityBase loginActivityBase, EditText editText) {
        this.activity = loginActivityBase;
        this.pinField = editText;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        LoginActivityBase loginActivityBase = this.activity;
        boolean z = false;
        // Triggers on IME action 4 (send), or on an Enter (keycode 66) key-down delivered with
        // action id 0; the key event is only read in that second case.
        if (i == 4 || (i == 0 && keyEvent.getAction() == 0 && keyEvent.getKeyCode() == 66)) {
            String obj = this.pinField.getText().toString();
            // Fewer than 5 characters, e.g. "1234", shows a toast and returns true so the dialog
            // stays open for another try; "12345" passes.
            if (obj.isEmpty() || obj.length() < 5) {
                ToastUtils.showToast(loginActivityBase, loginActivityBase.getString(R.string.message_empty_pin));
                return true;
            }
            LoginActivityBase.setUserBadge(loginActivityBase, obj);
            z = true;
        }
        // Also reached for any other action id, which closes the dialog and returns false;
        // activity.dialog must be non-null at this point.
        if (!loginActivityBase.isDestroyed()) {
            loginActivityBase.dialog.dismiss();
            loginActivityBase.dialog = null;
        }
        return z;
    }
}
