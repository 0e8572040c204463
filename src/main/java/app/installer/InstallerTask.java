package app.installer;

import app.error.ServerError;

import com.dorsaza.app.digistatmobile.modules.installer.InstallerModule;

/**
 * Carries captured values so the result can be reported later on whatever thread runs it.
 */
public final class InstallerTask implements Runnable {
    public final InstallerModule installer;
    public final boolean enabled;
    public final int code;
    public final boolean reinstall;
    public final ServerError callback;

    public InstallerTask(InstallerModule installer, boolean enabled, int code, boolean reinstall, ServerError callback) {
        this.installer = installer;
        this.enabled = enabled;
        this.code = code;
        this.reinstall = reinstall;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The installer's listener must hold an InstallCallback, or this throws a
        // ClassCastException.
        InstallCallback installCallback = (InstallCallback) this.installer.listener;
        // For example, enabled true with reinstall false reports changed as true, while both true
        // reports false.
        boolean isEnabled = this.enabled;
        // third argument tells whether the two flags differ
        installCallback.notifyResult(isEnabled, this.code, isEnabled != this.reinstall, this.callback);
    }
}
