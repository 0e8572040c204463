/*
 * Runs the login screen: it checks the typed username and PIN, starts a background login, and
 * after a successful login it can link an NFC badge to the user. onCreate creates an NFC helper
 * only when NFC is on, and setupBar wires the top bar, the input fields and the buttons.
 * onServiceBound attaches the activity to the bound service, fills the logo and title from the
 * "DIGISTATMOBILE" system options, and uses any badge id that onResume read from a tag intent.
 * onLoginCompleted either finishes with RESULT_OK or enables NFC foreground dispatch to wait for a
 * badge. setUserBadge sends the badge request, and onUserBadgeSet then finishes the screen or
 * shows the prompt again.
 */
package com.dorsaza.app.digistatmobile;

import app.vitalsigns.dataset.DispatchTask;

import app.backpress.LoginNavigationListener;
import app.backpress.LoginPinEditorListener;
import app.backpress.LoginDialogListener;
import app.backpress.MultiActionEditorListener;
import app.backpress.BrandingEventListener;
import app.backpress.LoginDialogRunnable;
import app.backpress.SwitchClickListener;
import app.backpress.HideViewRunnable;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.messages2.CreatePatientRequest;

import app.archive.Logger2;

import resource.LoginScreenHolder;

import app.clicks.DispatchRunnable;
import app.clicks.ClickDispatcher;

import app.analytics.recorder.EventRecorder;

import app.lifecycle.ActivityLifecycleTracker;

import app.dataset.details.CallbackHolder;

import app.user.UserRef;

import app.settings2.PropertyEntry;

import app.motion.MotionUtils;

import app.device.DeviceUtils;

import app.util2.PermissionUtils;

import evvetia.EvveTia;

import nfc.NfcHelper;

import settings.QuareriaSettings;

import utils.FileTypeResolver;

import utils.ToastUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowCompat;

import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;

import app.service.helper.LoginTask;
import app.service.helper.ServiceBindingHelper;

public class LoginActivityBase
        extends BaseActivity
        implements LoginScreenHolder {

    public static final int defaultState = 0;

    public EditText usernameField = null;
    public EditText pinField = null;
    public ImageView logoView = null;
    public TextView titleView = null;
    /**
     * Stays null when NFC was off at creation, and every badge path checks it for null to skip NFC
     * work.
     */
    public NfcHelper nfcHelper = null;
    /**
     * True only between enabling foreground dispatch in onLoginCompleted and disabling it in
     * onPause, which stops dispatch from being enabled twice.
     */
    public boolean nfcDispatchEnabled = false;
    /**
     * Holds the last dialog shown, so onServiceBound can dismiss it before it opens a new badge
     * dialog.
     */
    public AlertDialog dialog = null;
    /**
     * Empty until onResume reads a tag-discovered intent; a non-empty value makes onServiceBound
     * open a badge dialog, and setUserBadge sends it with the PIN.
     */
    public String badgeId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        EventRecorder.trackEntry(new ActivityLifecycleTracker(this, 17));
        super.onCreate(savedInstanceState);

        Logger2.debug("LoginActivity", "onCreate: {" + this.getClass().getSimpleName() + "}");

        // When NFC is disabled the helper stays null, and the badge dialogs and foreground
        // dispatch are then skipped later.
        if (DeviceUtils.isNfcEnabled(getApplicationContext())) {

            this.nfcHelper = new NfcHelper(getApplicationContext());
        }

        // On API 35 and above the status and navigation bars use the light appearance, which gives
        // dark system icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            WindowCompat.getInsetsController(this.getWindow(), this.getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
            WindowCompat.getInsetsController(this.getWindow(), this.getWindow().getDecorView()).setAppearanceLightStatusBars(true);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Replacing the stored intent lets the next onResume see the new tag-discovered action
        // instead of the launch intent.
        if (intent != null) {

            this.setIntent(intent);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            // The navigation bar is hidden only when duhTheme is off and DeviceUtils.isSh1() is
            // true; otherwise, on API 30 and above, it is shown again. Both run each time the
            // window regains focus.
            final boolean tablet = !QuareriaSettings.getInstance(getApplicationContext()).duhTheme &&
                    DeviceUtils.isSh1();

            if (tablet) {

                ToastUtils.hideNavigationBar(this);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                WindowInsetsController controller = getWindow().getInsetsController();

                if (controller != null) {

                    controller.show(WindowInsets.Type.navigationBars());
                }
            }
        }
    }

    @Override
    public final void onPause() {

        DGMService aService = null;

        // Detaches this activity and its dialog manager from the service while paused, and
        // onServiceBound attaches them again.
        if ((this.serviceHelper != null)
                && ((aService = this.serviceHelper.service) != null)) {

            aService.activity = null;
            Logger2.verbose("DGMService", "setListenerSystemOptions");
            aService.dialogManager = null;
        }

        super.onPause();

        // Foreground dispatch is turned off on pause, and the flag is cleared so onLoginCompleted
        // can enable it again later.
        if ((this.nfcHelper != null)
                && this.nfcDispatchEnabled) {

            if (this.nfcHelper.adapter != null) {

                this.nfcHelper.adapter.disableForegroundDispatch(this);
            }

            this.nfcDispatchEnabled = false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (this.getIntent() != null) {

            String action = this.getIntent().getAction();

            if (action != null) {

                // Only a tag-discovered action is handled; the badge id is read with the user
                // module's tech filter and is used later in onServiceBound.
                if (action.equalsIgnoreCase(NfcAdapter.ACTION_TAG_DISCOVERED)) {

                    if (this.nfcHelper != null) {

                        this.badgeId = NfcHelper.readBadgeId(this.getIntent(), this.serviceHelper.getUserModule().badgeLoginTechFilter);
                    }
                }
            }
        }
    }

    /**
     * Checks the username first, then the PIN, and shows a toast for the first one that is empty.
     * Only when both are filled does it run LoginTask on a new thread with mode 0. Subclasses pass
     * 1 or 2 instead. The result comes back through onLoginCompleted.
     */
    public void makeLogin() {

        final String username = usernameField.getText().toString();
        final String pin = pinField.getText().toString();

        if (username.isEmpty()) {

            ToastUtils.showToast(LoginActivityBase.this, getString(2131952628));
        }
        else if (pin.isEmpty()) {

            ToastUtils.showToast(LoginActivityBase.this, getString(2131952627));
        }
        else {

            Logger2.verbose("o", "makeLoginAsync: username=".concat(username));
            new Thread(new LoginTask(this.serviceHelper, username, pin, 0)).start();
        }
    }

    /**
     * Builds the badge PIN dialog in one of two forms, which depend on NFC, a logged-in session
     * and randomBadgePinAssignment.
     */
    public final void showBadgeInputDialog() {

        EditText pinInput;
        ImageView clearButton;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView = LayoutInflater.from(this).inflate(2131493048, null);
        pinInput = customView.findViewById(2131296704);
        clearButton = customView.findViewById(2131297141);

        final SwitchClickListener onPositiveClick = new SwitchClickListener(
                1,
                this,
                pinInput);

        final LoginNavigationListener onNegativeClick = new LoginNavigationListener(
                this,
                0);

        final UserModule session = this.serviceHelper.getUserModule();

        // If any of these checks fails, the user types the PIN and the clear button is hidden. If
        // all pass, a generated PIN is filled in instead.
        if ((this.nfcHelper == null) ||
                (session == null) ||
                !session.isLoggedIn() ||
                !session.randomBadgePinAssignment) {

            if (clearButton != null) {

                clearButton.setVisibility(View.GONE);
            }

            builder.setTitle(getString(2131952344))
                    .setMessage(getString(2131952342))
                    .setPositiveButton(getString(android.R.string.ok), null)
                    .setNegativeButton(getString(android.R.string.cancel), null)
                    .setView(customView)
                    .setCancelable(false);

            // The builder gets null button listeners, and the real ones are set after show().
            // getButton returns null before show(), and listeners set this way stop a click from
            // closing the dialog by itself.
            this.dialog = builder.create();
            this.dialog.show();
            this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onPositiveClick);
            this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(onNegativeClick);

            pinInput.setOnEditorActionListener(new LoginPinEditorListener(this, pinInput));
        }
        else {

            builder.setTitle(getString(2131952344))
                    .setMessage(getString(2131952337))
                    .setPositiveButton(getString(android.R.string.ok), null)
                    .setNegativeButton(getString(android.R.string.cancel), null)
                    .setView(customView)
                    .setCancelable(false);

            this.dialog = builder.create();
            this.dialog.show();
            this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onPositiveClick);
            this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(onNegativeClick);

            if (clearButton != null) {

                clearButton.setVisibility(View.VISIBLE);
                clearButton.setOnClickListener(new ClickDispatcher(3, pinInput));
            }

            // TYPE_NULL blocks keyboard input, so the field holds only the generated PIN, which
            // the clear button can still empty.
            pinInput.setInputType(InputType.TYPE_NULL);
            pinInput.getText().clear();
            pinInput.setText(ToastUtils.randomPin());
        }


    }

    /**
     * Used when the session already has a badge id; both buttons go to one listener, which
     * receives the pressed button. Listeners set through the builder close the dialog on click.
     */
    public final void showConfirmDialog() {

        LoginDialogListener onDialogClick = new LoginDialogListener(this, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(2131952344))
                .setMessage(getString(2131952340))
                .setPositiveButton(getString(android.R.string.ok), onDialogClick)
                .setNegativeButton(getString(android.R.string.cancel), onDialogClick)
                .setCancelable(false);

        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Must run after setContentView, because it looks up views and assigns usernameField and
     * pinField, which makeLogin dereferences.
     */
    public void setupBar() {

        Logger2.verbose("LoginActivity", "onPostCreate");

        this.barView = new UMSBarView(
                this.findViewById(android.R.id.content),
                0,
                new FileTypeResolver(17));

        this.barView.applyMargin(MotionUtils.isWideScreen(this));

        // The bar fits itself to the display cutout only when a notch helper exists and its
        // configuration is available.
        if ((this.deviceNotchHelper != null) &&
                this.deviceNotchHelper.isConfigurationAvailable()) {

            EvveTia evveTia = (EvveTia) this.deviceNotchHelper.holder;

            this.barView.adaptToNotch(
                    (Rect) evveTia.cutOutRect,
                    (ArrayList) evveTia.delegate);
        }

        this.barView.resetAlarms();
        this.barView.setUser(this.getString(2131952665));
        this.barView.setMode(1);

        // handle duh theme
        if (QuareriaSettings.getInstance(this.getApplicationContext()).duhTheme) {

            this.barView.hideContainerView();
        }
        else {

            this.barView.showContainerView();
        }

        this.usernameField = this.findViewById(2131296871);
        this.pinField = this.findViewById(2131296870);

        this.pinField.setOnEditorActionListener(new MultiActionEditorListener(
                0,
                this));

        Button enterButton = this.findViewById(2131296486);
        // The enter button and the badge button share LoginNavigationListener and differ only by
        // the action number passed.
        enterButton.setOnClickListener(new LoginNavigationListener(this, 1));

        View badgeLoginButton = this.findViewById(2131296485);
        badgeLoginButton.setOnClickListener(new LoginNavigationListener(this, 2));

        this.logoView = (ImageView) this.findViewById(2131297027);
        this.titleView = (TextView) this.findViewById(2131298083);
    }

    @Override
    public void onServiceBound(ErrorInfo error) {

        super.onServiceBound(error);

        Logger2.verbose("LoginActivity", "onServiceBound: error=" + error);

        DGMService aService = this.serviceHelper.service;

        // Attaches this activity and a branding listener to the service again, undoing the detach
        // done in onPause.
        aService.activity = this;
        BrandingEventListener brandingListener = new BrandingEventListener(this);
        Logger2.verbose("DGMService", "setListenerSystemOptions");
        aService.dialogManager = brandingListener;

        SystemOptionsModule moduleSystem = (SystemOptionsModule) this.serviceHelper.service.moduleRegistry.getModule("SystemOptions");

        if (moduleSystem != null) {

            ArrayList<PropertyEntry> moduleSystemOptions = (ArrayList<PropertyEntry>) moduleSystem.getModuleSystemOptions("DIGISTATMOBILE");

            // Each option named "Logo", in any case, is handled. A non-empty value loads a bitmap
            // with this activity as the holder, and an empty one posts a LoginDialogRunnable
            // instead.
            for (PropertyEntry systemOption : moduleSystemOptions) {

                if (systemOption.name.equalsIgnoreCase("Logo")) {

                    if (systemOption.value != null &&
                        !systemOption.value.isEmpty()) {

                        this.serviceHelper.service.getResourceManager().loadBitmap(systemOption.value, this);
                    }
                    else {

                        this.runOnUiThread(new LoginDialogRunnable(this, 0));
                    }
                }
            }
        }
        else {

            Logger2.warn("LoginActivity", "refreshLogo: WARN: module 'SystemOptions' not loaded yet!");
        }

        TextView titleTextView = this.titleView;

        Logger2.verbose("LoginActivity", "refreshTitleTextView");

        if (titleTextView == null) {

            Logger2.warn("LoginActivity", "refreshTitleTextView: WARN: invalid text view");
        }
        else {

            // The title view becomes visible even when no "Title" option exists; its text then
            // stays as it was. An empty "Title" value falls back to a default string.
            titleTextView.setVisibility(View.VISIBLE);

            SystemOptionsModule moduleTitle = (SystemOptionsModule) this.serviceHelper.service.moduleRegistry.getModule("SystemOptions");

            if (moduleTitle != null) {

                ArrayList<PropertyEntry> titleOptions = (ArrayList<PropertyEntry>) moduleTitle.getModuleSystemOptions("DIGISTATMOBILE");

                for (PropertyEntry systemOption : titleOptions) {

                    if (systemOption.name.equalsIgnoreCase("Title")) {

                        if (systemOption.value != null &&
                            !systemOption.value.isEmpty()) {

                            titleTextView.setText(systemOption.value);
                        }
                        else {

                            titleTextView.setText(this.getString(2131951686));
                        }
                    }
                }
            }
            else {

                Logger2.warn("LoginActivity", "refreshTitleTextView: WARN: module 'SystemOptions' not loaded yet!");
            }
        }

        // If the service is not connected, the disconnect dialog is shown; otherwise the views are
        // refreshed.
        if (!this.serviceHelper.service.isConnected()) {

            this.onDisconnected(null);
        }
        else {

            this.refreshViews();
        }

        // A badge id read in onResume is used here because it needs the bound service. Clearing
        // the intent action stops the next onResume from reading the same tag again. The badgeId
        // field itself is not reset.
        if (!this.badgeId.isEmpty() && (this.getIntent() != null)) {

            if (this.dialog != null) {

                this.dialog.dismiss();
                this.dialog = null;
            }

            this.getIntent().setAction(null);

            // If the session already has a badge, a confirm dialog is shown; otherwise the badge
            // PIN dialog opens.
            if (!this.serviceHelper.getUserModule().session.badgeId.isEmpty()) {

                this.showConfirmDialog();
            }
            else {

                this.showBadgeInputDialog();
            }
        }
    }

    @Override
    public final void onDisconnected(ErrorInfo error) {

        super.onDisconnected(error);

        final CallbackHolder listener = new CallbackHolder(9, this);

        this.connectionHelper.showInfoDialog(getString(2131952360), listener);
    }

    /**
     * Posts the logo update to the UI thread through DispatchTask, so it can be called from any
     * thread.
     */
    public final void setLogoBitmap(Bitmap bitmap, ErrorInfo errorMessage) {

        this.runOnUiThread(new DispatchTask(
                this,
                bitmap,
                5,
                errorMessage));
    }

    /**
     * Does nothing when the helper or its service is null. The request carries the session display
     * name, the activity's badgeId and the given PIN, and it is sent only when a "User" module is
     * registered. The progress bar is shown whenever the service exists, and onUserBadgeSet hides
     * it.
     */
    public static void setUserBadge(LoginActivityBase loginActivity, String pin) {

        ServiceBindingHelper mService = loginActivity.serviceHelper;

        if (mService != null) {

            DGMService aService = mService.service;

            if (aService != null) {

                String username = mService.getUserModule().session.displayName;
                String badgeId = loginActivity.badgeId;

                Logger2.verbose("DGMService", "doSetUserBadge: username=" + username + " badgeid=" + badgeId);

                if ((UserModule) aService.moduleRegistry.getModule("User") != null) {

                    CreatePatientRequest request = new CreatePatientRequest(1);
                    request.username = username;
                    request.badgeId = badgeId;
                    request.pin = pin;

                    aService.sendMessage(request.build());
                }

                Logger2.verbose("LoginActivity", "showLoadingProgressBar");

                View progressBar = loginActivity.findViewById(2131297294);

                if (progressBar != null) {

                    loginActivity.runOnUiThread(new DispatchRunnable(8, loginActivity, progressBar));
                }
                else {

                    Logger2.warn("LoginActivity", "showLoadingProgressBar: WARN: View not found!");
                }
            }
        }
    }

    @Override
    public final void onUserBadgeSet(UserRef user, ServerError error) {

        super.onUserBadgeSet(user, error);

        Logger2.verbose("LoginActivity", "hideLoadingProgressBar");

        View progressBar = this.findViewById(2131297294);

        if (progressBar != null) {

            this.runOnUiThread(new HideViewRunnable(progressBar, 2));
        }
        else {

            Logger2.warn("LoginActivity", "hideLoadingProgressBar: WARN: View not found!");
        }

        // On error the same confirm-or-input choice as in onServiceBound is made again, so the
        // user can retry; on success the screen closes with RESULT_OK.
        if (error != null)
        {
            // show error message
            ToastUtils.showToast(this, error.formatMessage());

            if (!this.serviceHelper.getUserModule().session.badgeId.isEmpty()) {

                this.showConfirmDialog();
            }
            else {

                this.showBadgeInputDialog();
            }
        }
        else {

            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
    }

    @Override
    public final void onUserUpdated(ErrorInfo error) {
    }

    /**
     * A successful login finishes at once unless NFC exists, a session is present, the service is
     * idle, the user is logged in and badge login is enabled. It also finishes when the session
     * already has a badge id.
     */
    @Override
    public final void onLoginCompleted(ErrorInfo error) {

        Logger2.verbose("LoginActivity", String.format("onLoginCompleted: error=%s", error));

        if (error == null) {

            UserModule session = this.serviceHelper.getUserModule();

            if ((this.nfcHelper == null) ||
                (session == null) || !this.serviceHelper.service.isIdle() ||
                !session.isLoggedIn() || !session.badgeLoginEnabled) {

                this.setResult(Activity.RESULT_OK);
                this.finish();
            }
            else {

                String badgeId = session.session.badgeId;

                if (badgeId != null && !badgeId.isEmpty()) {

                    this.setResult(Activity.RESULT_OK);
                    this.finish();
                }
                else {

                    // Permissions depend on the API level: API 31 and above need NFC plus coarse
                    // or fine location, and lower levels need NFC plus fine location. For example,
                    // with only NFC and coarse location granted, API 33 enables dispatch, while
                    // API 30 shows the toast and finishes.
                    if ((this.nfcHelper != null) &&
                        !this.nfcDispatchEnabled &&
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PermissionUtils.hasPermission(this.getApplicationContext(), Manifest.permission.NFC) &&
                            (PermissionUtils.hasPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            PermissionUtils.hasPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) :
                            PermissionUtils.hasPermission(this.getApplicationContext(), Manifest.permission.NFC) &&
                            PermissionUtils.hasPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {

                        // The user module is fetched again; dispatch is enabled only if it is
                        // non-null, but the prompt is posted in either case and the activity stays
                        // open waiting for a tag.
                        if ((session = this.serviceHelper.getUserModule()) != null) {

                            this.nfcHelper.enableForegroundDispatch(this, session.badgeLoginTechFilter);

                            this.nfcDispatchEnabled = true;
                        }

                        this.runOnUiThread(new LoginDialogRunnable(this, 1));
                    }
                    else {

                        ToastUtils.showToast(this, this.getString(2131952339));

                        this.setResult(Activity.RESULT_OK);
                        this.finish();
                    }
                }
            }
        }
        else {

            // On failure the activity stays open so the user can retry, with the keyboard hidden
            // and the error shown.
            this.hideKeyboard();

            ToastUtils.showToast(this, error.formatMessage());
        }
    }

    @Override
    public final void onLogout(ErrorInfo error) {
    }
}
