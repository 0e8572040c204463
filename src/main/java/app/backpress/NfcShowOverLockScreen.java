/*
 * Makes the two NFC activities appear above the lock screen and turn the screen on when they come
 * forward. Each method sets one flag to true; none of them clears it.
 */
package app.backpress;

import com.dorsaza.app.digistatmobile.NFCDispatchActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC;

public abstract class NfcShowOverLockScreen {
    public static void showWhenLocked(NFCDispatchActivity nFCDispatchActivity) {
        nFCDispatchActivity.setShowWhenLocked(true);
    }

    public static void showWhenLocked(SilenceActivityNFC silenceActivityNFC) {
        silenceActivityNFC.setShowWhenLocked(true);
    }

    public static void turnScreenOn(NFCDispatchActivity nFCDispatchActivity) {
        nFCDispatchActivity.setTurnScreenOn(true);
    }

    public static void turnScreenOn(SilenceActivityNFC silenceActivityNFC) {
        silenceActivityNFC.setTurnScreenOn(true);
    }
}
