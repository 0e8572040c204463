/*
 * Handles button clicks on dialogs shown by LoginActivityBase, with the action fixed at
 * construction. Action 0 reacts per button. Any other action closes the activity with RESULT_OK
 * whichever button was pressed.
 */
package app.backpress;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorsaza.app.digistatmobile.LoginActivityBase;

public final class LoginDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final LoginActivityBase activity;

    public LoginDialogListener(LoginActivityBase loginActivityBase, int i) {
        this.action = i;
        this.activity = loginActivityBase;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                LoginActivityBase loginActivityBase = this.activity;
                // -2 is BUTTON_NEGATIVE, which finishes with RESULT_OK; -1 is BUTTON_POSITIVE,
                // which clears the user badge by passing an empty string; the neutral button (-3)
                // does nothing.
                if (i != -2) {
                    if (i == -1) {
                        LoginActivityBase.setUserBadge(loginActivityBase, "");
                        return;
                    }
                    return;
                } else {
                    loginActivityBase.setResult(-1);
                    loginActivityBase.finish();
                    return;
                }
            default:
                // LoginDialogRunnable builds this listener with action 1 for the cancel button of
                // its clear-PIN dialog.
                Activity activity = this.activity;
                activity.setResult(-1);
                activity.finish();
                return;
        }
    }
}
