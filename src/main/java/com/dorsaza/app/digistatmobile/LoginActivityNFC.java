/*
 * Provides a login screen for a username that an intent extra supplies, either as an encoded
 * payload or as a badge id, so the user enters only a PIN. onCreate reads the extras to choose the
 * mode, then builds the layout and bar. When the service binds or bootstrap completes,
 * checkUserModule requires an idle service with no one logged in, and loadStoredUsername then
 * fills and locks the username field. Every failure goes through showErrorMessage.
 */
package com.dorsaza.app.digistatmobile;

import app.clicks.MultiTypeHandler;

import app.backpress.GridItemClickListener;

import app.error.ErrorInfo;

import app.device.DeviceUtils;

import app.archive.Logger2;

import utils.ToastUtils;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import org.json.JSONObject;

import app.service.helper.LoginTask;

public class LoginActivityNFC
        extends LoginActivityBase {

    /**
     * In PIN mode this holds the encoded payload; in badge mode it holds a display string shown in
     * the locked username field.
     */
    public String loginExtra = "";
    public String badgeIdExtra = "";
    /**
     * When true, badgeIdExtra is used as the login name and the LoginTask mode is 2 instead of 1.
     */
    public boolean badgeLogin = false;

    public static final int defaultState = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before the first onResume, so that onResume checks whether the service is running.
        this.wasStopped = true;

        Logger2.debug("LoginActivityNFC", "onCreate");

        final boolean tablet = DeviceUtils.isSh1();

        app.util.ToastUtils.applyWindowStyle(this);

        if (tablet) {

            ToastUtils.hideNavigationBar(this);
        }

        this.setContentView(2131492920);

        // If both extras are present, nfc_login_extra wins and the screen uses PIN mode.
        if ((this.getIntent() != null) && this.getIntent().hasExtra("nfc_login_extra")) {

            this.loginExtra = this.getIntent().getStringExtra("nfc_login_extra");
            this.badgeLogin = false;
        }
        else if ((this.getIntent() != null) && this.getIntent().hasExtra("nfc_badge_id")) {

            this.loginExtra = this.getString(2131951713);
            this.badgeIdExtra = this.getIntent().getStringExtra("nfc_badge_id");
            this.badgeLogin = true;
        }

        // Runs after setContentView, because setupBar looks up views in the inflated layout.
        this.setupBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            View loginLayoutView = this.findViewById(2131296649);

            if (loginLayoutView != null) {

                ViewCompat.setOnApplyWindowInsetsListener(loginLayoutView, new GridItemClickListener(5));
            }
        }
    }

    @Override
    public final void setupBar() {

        super.setupBar();

        this.barView.setBarBackground(this.getResources().getColor(2131099954));
    }

    /**
     * The username field is ignored in badge mode, and only the PIN is checked because the
     * username is filled from the extras.
     */
    @Override
    public final void makeLogin() {

        final String pin = pinField.getText().toString();
        String username = usernameField.getText().toString();

        if (this.badgeLogin) {

            username = this.badgeIdExtra;
        }

        if (pin.isEmpty()) {

            ToastUtils.showToast(LoginActivityNFC.this, this.getString(2131952625));
        }
        else {

            if (this.badgeLogin) {

                Logger2.verbose("o", "makeBadgeLoginAsync: badgeid=" + username);
                new Thread(new LoginTask(this.serviceHelper, username, pin, 2)).start();
            }
            else {

                Logger2.verbose("o", "makePINLoginAsync: username=" + username);
                new Thread(new LoginTask(this.serviceHelper, username, pin, 1)).start();
            }
        }
    }

    @Override
    public final void onResume() {

        super.onResume();

        if (this.wasStopped) {

            // wasStopped is already true here, so the test comes down to whether DGMService is
            // running; the error appears only when it is not.
            if (!this.wasStopped || !DGMService.isServiceRunning) {

                this.showErrorMessage(this.getString(2131952335));
            }
        }
    }

    public final void showErrorMessage(String message) {

        final MultiTypeHandler listener = new MultiTypeHandler(8, this);

        this.connectionHelper.showErrorDialog(message, listener);
    }

    /**
     * In badge mode it shows loginExtra and returns true. Otherwise it decodes loginExtra, parses
     * it as JSON and reads "username". A failed decode or parse, or a missing key, returns false,
     * and the caller then shows an error.
     */
    public final boolean loadStoredUsername() {

        String username = "";

        if (this.badgeLogin) {
            
            this.usernameField.setText(this.loginExtra);
            this.usernameField.setEnabled(false);

            return true;
        }

        final String contents = app.util.ToastUtils.decode(this.loginExtra);

        JSONObject jsonObject = null;

        try {

            jsonObject = new JSONObject(contents);

            username = jsonObject.getString("username");
        }
        catch (Exception e) {

            e.printStackTrace();

            jsonObject = null;
        }

        if (jsonObject == null) {

            return false;
        }

        try {

            username = jsonObject.getString("username");

            this.usernameField.setText(username);
            this.usernameField.setEnabled(false);

            return true;
        }
        catch (Exception e) {

            Logger2.warn("LoginActivityNFC", e.getMessage());

            return false;
        }
    }

    @Override
    public final void onServiceBound(ErrorInfo error) {

        super.onServiceBound(error);

        // Stops with an error when the extra needed by the current mode is null or empty.
        if (!this.badgeLogin) {

            if ((this.loginExtra == null) ||
                    this.loginExtra.isEmpty()) {

                this.showErrorMessage(this.getString(2131952331));
                return;
            }
        }
        else {

            if ((this.badgeIdExtra == null) ||
                    this.badgeIdExtra.isEmpty()) {

                this.showErrorMessage(this.getString(2131952331));
                return;
            }
        }

        // The username is filled here only if anonymousRequestStarted is set; onBootstrapCompleted
        // runs the same check and fill.
        if (this.serviceHelper.service.anonymousRequestStarted) {

            if (this.checkUserModule()) {

                if (!this.loadStoredUsername()) {

                    this.showErrorMessage(this.getString(2131952331));
                }
            }
        }
    }

    @Override
    public final void onBootstrapCompleted() {

        super.onBootstrapCompleted();

        if (this.checkUserModule()) {

            if (!this.loadStoredUsername()) {

                this.showErrorMessage(this.getString(2131952331));
            }
        }
    }

    /**
     * Checks in order that the service is idle, that the "User" module exists and that nobody is
     * logged in. Each failure shows its own message and returns false. The exception thrown for a
     * missing module is caught at once to choose its message.
     */
    public final boolean checkUserModule() {

        if (!this.serviceHelper.service.isIdle()) {

            this.showErrorMessage(this.getString(2131952336));
            return false;
        }

        UserModule moduleUser;

        try {

            moduleUser = (UserModule) this.serviceHelper.service.moduleRegistry.getModule("User");

            if (moduleUser == null) {

                throw new com.dorsaza.commonlib.exception.UMSException();
            }
            else {

                if (moduleUser.isLoggedIn()) {

                    this.showErrorMessage(this.getString(2131952333));
                    return false;
                }
                else {

                    return true;
                }
            }
        }
        catch (com.dorsaza.commonlib.exception.UMSException e) {

            this.showErrorMessage(this.getString(2131952334));
            return false;
        }
    }

}
