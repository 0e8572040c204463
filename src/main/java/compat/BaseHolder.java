package compat;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ralvenex.myco.barcodescanner.ScanSettings;

/**
 * Typed reads (API 33) of the parcelable extras that barcode scanner intents and bundles carry.
 */
public final class BaseHolder {

    private static final String EXTRA_COMPONENT_NAME = "com.ralvenex.myco.barcodescanner.extra.COMPONENT_NAME";
    private static final String EXTRA_SCAN_CONFIGURATION = "com.ralvenex.myco.barcodescanner.extra.SCAN_CONFIGURATION";
    private static final String EXTRA_SCAN_RESULT_MESSENGER = "com.ralvenex.myco.barcodescanner.extra.SCAN_RESULT_MESSENGER";
    private static final String EXTRA_SCAN_RESULT_RECEIVER = "com.ralvenex.myco.barcodescanner.extra.SCAN_RESULT_RECEIVER";
    private static final String EXTRA_SCAN_UUID = "com.ralvenex.myco.barcodescanner.extra.SCAN_UUID";

    private BaseHolder() {
    }

    public static Object getComponentNameExtra(Intent intent) {
        return intent.getParcelableExtra(EXTRA_COMPONENT_NAME, ComponentName.class);
    }

    public static Object getMessengerExtra(Intent intent) {
        return intent.getParcelableExtra(EXTRA_SCAN_RESULT_MESSENGER, Messenger.class);
    }

    public static Object getResultReceiverExtra(Intent intent) {
        return intent.getParcelableExtra(EXTRA_SCAN_RESULT_RECEIVER, ResultReceiver.class);
    }

    public static Object getUuidExtra(Intent intent) {
        return intent.getParcelableExtra(EXTRA_SCAN_UUID, ParcelUuid.class);
    }

    public static Object getScanSettingsExtra(Bundle extras) {
        return extras.getParcelable(EXTRA_SCAN_CONFIGURATION, ScanSettings.class);
    }

    public static Object getParcelableFromBundle(Bundle bundle, String key) {
        return bundle.getParcelable(key, Parcelable.class);
    }
}
