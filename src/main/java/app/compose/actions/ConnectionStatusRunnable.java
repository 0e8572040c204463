/*
 * Logs a connection status line for a compose activity when run, the message picked by a code
 * fixed at construction: 0 logs the connecting status, 1 logs the connected status, and any other
 * code logs nothing.
 */
package app.compose.actions;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.compose.BaseComposeActivity;

public final class ConnectionStatusRunnable implements Runnable {
    /**
     * Branch selector read by run(); it is stored once in the constructor and never changed.
     */
    public final int switching_field;
    public final BaseComposeActivity this$0;

    public ConnectionStatusRunnable(BaseComposeActivity baseComposeActivity, int i) {
        this.switching_field = i;
        this.this$0 = baseComposeActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.switching_field;
        BaseComposeActivity baseComposeActivity = this.this$0;
        switch (i) {
            case 0:
                Logger2.verbose(baseComposeActivity.getLogTag(), "show onconnecting status");
                return;
            case 1:
                Logger2.verbose(baseComposeActivity.getLogTag(), "show onconnected status");
                return;
            default:
                // any other status shows nothing
                int i2 = BaseComposeActivity.DEFAULT_STATE;
                return;
        }
    }
}
