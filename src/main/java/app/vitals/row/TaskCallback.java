package app.vitals.row;

import android.view.View;

import com.dorsaza.app.digistatmobile.ConfigActivityNFC;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.commonlib.exception.UMSError;

import app.archive.Logger2;
import app.backpress.NfcConfigClickListener;
import app.dialog.ConfirmCallback;

/**
 * Result callback of the NFC configuration screen's connection test (mode 9): the progress bar
 * gives way to the configuration again, with the restart notice on success or the failure's text.
 */
public final class TaskCallback implements ConfirmCallback {
    public final int mode;
    public final Object owner;

    public TaskCallback(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onConfirm() {
        Logger2.verbose("TaskCallback", "onConfirm: mode=" + this.mode);
        ConfigActivityNFC activity = showConfiguration();
        activity.detailView.setText(R.string.rebootRequired);
        activity.detailView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onError(UMSError error) {
        Logger2.warn("TaskCallback", "onError: mode=" + this.mode + ", error=" + error);
        ConfigActivityNFC activity = showConfiguration();
        String message = error.getMessage();
        activity.statusView.setText(message == null || message.isEmpty() ? activity.getString(R.string.invalidCredentials) : message);
        activity.statusView.setVisibility(View.VISIBLE);
    }

    private ConfigActivityNFC showConfiguration() {
        ConfigActivityNFC activity = ((NfcConfigClickListener) this.owner).activity;
        activity.progressBar.setVisibility(View.GONE);
        activity.configTextView.setVisibility(View.VISIBLE);
        return activity;
    }
}
