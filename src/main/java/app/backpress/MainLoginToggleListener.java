/*
 * Click handler on MainActivity: action 0 toggles login/logout and any other action opens the
 * availability change dialog. The toggle runs its checks in a fixed order. The bootstrap request
 * must have started, and the service must be idle or report hasModeThree. Only then does it either
 * open the login screen or ask for confirmation first.
 */
package app.backpress;

import android.view.View;

import app.archive.Logger2;
import app.dispatch.CommandDispatcher;

import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.MainActivity;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

public final class MainLoginToggleListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainLoginToggleListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                UserModule userModule = mainActivity.serviceHelper.getUserModule();
                DGMService dGMService = mainActivity.serviceHelper.service;
                // Checked first: until the anonymous request has started, a click only logs a
                // warning.
                if (!dGMService.anonymousRequestStarted) {
                    int i = MainActivity.DEFAULT_MODE;
                    Logger2.warn("MainActivity", "ViewLoginLogout::click: WARN: bootstrap not completed!");
                    return;
                } else if (!dGMService.isIdle() && !mainActivity.serviceHelper.service.hasModeThree()) {
                    int i2 = MainActivity.DEFAULT_MODE;
                    Logger2.warn("MainActivity", "ViewLoginLogout::click: WARN: Quareria login is disabled!");
                    return;
                } else if (!userModule.isStartTimePending()) {
                    BaseMainActivity.startLoginActivity(mainActivity);
                    return;
                } else {
                    mainActivity.connectionHelper.showConfirmDialog(mainActivity.getString(2131952044), new CommandDispatcher(9, this));
                    return;
                }
            default:
                mainActivity.showAvailabilityChangeDialog();
                return;
        }
    }
}
