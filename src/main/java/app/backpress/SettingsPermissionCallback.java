/*
 * Confirm callback that opens one Android settings screen for the app, using the activity held as
 * the owner of the DispatchTask's CallbackHolder target. The first true flag wins, in the order
 * app settings, notification settings, system settings. If no flag is set, onConfirm does nothing,
 * and onError ignores its error.
 */
package app.backpress;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.archive.Logger2;
import app.dataset.details.CallbackHolder;
import app.dialog.ConfirmCallback;
import app.util.ToastUtils;
import app.vitalsigns.dataset.DispatchTask;

import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.commonlib.exception.UMSError;

public final class SettingsPermissionCallback implements ConfirmCallback {
    public final DispatchTask owner;
    public final boolean openAppSettings;
    public final boolean openNotificationSettings;
    public final boolean openSystemSettings;

    public SettingsPermissionCallback(DispatchTask dispatchTask, boolean openAppSettings, boolean openNotificationSettings, boolean openSystemSettings) {
        owner = dispatchTask;
        this.openAppSettings = openAppSettings;
        this.openNotificationSettings = openNotificationSettings;
        this.openSystemSettings = openSystemSettings;
    }

    @Override  // ConfirmCallback
    public final void onError(UMSError exc) {
    }

    @Override  // ConfirmCallback
    public final void onConfirm() {
        DispatchTask dispatchTask = owner;
        boolean openAppSettings = this.openAppSettings;
        // The cast runs before any flag is checked, so the task's target must be a CallbackHolder
        // even when every flag is false.
        CallbackHolder h = (CallbackHolder) dispatchTask.target;

        if (openAppSettings) {
            BaseMainActivity activity = (BaseMainActivity) h.owner;

            try {
                Intent myAppSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                myAppSettings.setData(Uri.parse("package:" + activity.getPackageName()));
                // The app-details path uses request code 9875 and the notification path 9876, so
                // the two results can be told apart; a failure to start is only logged.
                activity.startActivityForResult(myAppSettings, 9875);
            } catch (Exception e) {
                Logger2.warn("h", "Cannot start activity settings!");
            }
        } else if (this.openNotificationSettings) {
            BaseMainActivity activity = (BaseMainActivity) h.owner;

            // From API 26 on, this opens the same app details screen under the other request code;
            // below 26 it uses APP_NOTIFICATION_SETTINGS with the package name and uid as extras,
            // started without a result.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    Intent myAppSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    myAppSettings.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(myAppSettings, 9876);
                } catch (Exception e) {
                    Logger2.warn("h", "Cannot start activity settings!");
                }
            } else {
                try {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    settingsIntent.putExtra("app_package", activity.getPackageName());
                    settingsIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
                    activity.startActivity(settingsIntent);
                } catch (Exception e) {
                    Logger2.warn("h", "Cannot start activity settings!");
                }
            }
        } else if (openSystemSettings) {
            ToastUtils.openSystemSettings((BaseMainActivity) h.owner);
        }
    }
}
