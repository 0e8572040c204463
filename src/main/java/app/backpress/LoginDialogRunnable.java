/*
 * Runs one of two UI steps on a LoginActivityBase. Action 0 puts the default login logo into
 * logoView. Any other action hides the keyboard and shows a clear-card-PIN dialog that cannot be
 * cancelled.
 */
package app.backpress;

import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.app.digistatmobile.LoginActivityBase;
import com.dorsaza.app.digistatmobile.R;

public final class LoginDialogRunnable implements Runnable {
    public final int action;
    public final LoginActivityBase activity;

    public LoginDialogRunnable(LoginActivityBase loginActivityBase, int i) {
        this.action = i;
        this.activity = loginActivityBase;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                LoginActivityBase loginActivityBase = this.activity;
                ImageView imageView = loginActivityBase.logoView;
                // If logoView is null, the logo is left unchanged.
                if (imageView != null) {
                    imageView.setImageResource(R.drawable.dgm_login_logo);
                    return;
                }
                return;
            default:
                LoginActivityBase loginActivityBase2 = this.activity;
                loginActivityBase2.hideKeyboard();
                // Action 1 makes the cancel button finish the activity with RESULT_OK.
                LoginDialogListener loginDialogListener = new LoginDialogListener(loginActivityBase2, 1);
                AlertDialog.Builder builder = new AlertDialog.Builder(loginActivityBase2);
                // With setCancelable(false), the back key and outside touches cannot close the
                // dialog, so the negative button is the only way out.
                builder.setTitle(loginActivityBase2.getString(R.string.msg_clear_card_pin)).setMessage(loginActivityBase2.getString(R.string.msg_clear_card_pin_ask)).setNegativeButton(loginActivityBase2.getString(android.R.string.cancel), loginDialogListener).setCancelable(false);
                AlertDialog create = builder.create();
                // Stored on the activity before show, so other code such as LoginPinEditorListener
                // can dismiss it later.
                loginActivityBase2.dialog = create;
                create.show();
                return;
        }
    }
}
