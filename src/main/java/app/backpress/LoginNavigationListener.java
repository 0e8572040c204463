/*
 * Click handler for LoginActivityBase views. Action 0 finishes without setting a result, action 1
 * starts the login, and any other action finishes with RESULT_CANCELED.
 */
package app.backpress;

import android.app.Activity;
import android.view.View;

import com.dorsaza.app.digistatmobile.LoginActivityBase;

public final class LoginNavigationListener implements View.OnClickListener {
    public final int action;
    public final LoginActivityBase activity;

    public LoginNavigationListener(LoginActivityBase loginActivityBase, int i) {
        this.action = i;
        this.activity = loginActivityBase;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                return;
            case 1:
                this.activity.makeLogin();
                return;
            default:
                Activity activity = this.activity;
                // 0 is Activity.RESULT_CANCELED, so the caller sees the login as abandoned.
                activity.setResult(0);
                activity.finish();
                return;
        }
    }
}
