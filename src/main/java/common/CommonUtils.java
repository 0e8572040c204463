package common;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * Small checks the service makes on option values and on the device.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True when the device has an NFC adapter and it is switched on.
     */
    public static boolean isNfcEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }
}
