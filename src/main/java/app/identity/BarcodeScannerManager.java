/*
 * Lazily created single instance that starts the ID scanner screen and relays its outcome.
 * start_Scanner publishes this object, the extra-action fragment and the barcode format filter
 * through IDScannerActivity's static fields. It then launches the scan from the activity held by
 * weak reference. Results and cancels are reposted to the main looper as ScanResultRunnable, which
 * hands them to the listener fragment. Callers set activityRef, listener, extraActionListener and
 * requestCode on the shared instance before starting a scan.
 */
package app.identity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.archive.Logger2;
import app.dialog.ContextHolderBase;
import app.prefs.AppPreferences;
import app.scanner.ScanCallback;
import identity.CaptureMethod;
import identity.ui.BaseIdentityFragment;

import com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class BarcodeScannerManager extends ContextHolderBase implements ScanCallback {
    public static BarcodeScannerManager instance;

    public WeakReference activityRef;

    public BaseIdentityFragment listener;
    public BaseIdentityFragment extraActionListener;

    public int requestCode;

    /**
     * The Context only matters on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static BarcodeScannerManager getInstance(Context context) {
        if (instance == null) {
            BarcodeScannerManager manager = new BarcodeScannerManager(context);
            manager.activityRef = null;
            manager.listener = null;
            manager.extraActionListener = null;
            manager.requestCode = 0;
            BarcodeScannerManager.instance = manager;
        }
        return instance;
    }

    public final void start_Scanner(CaptureMethod captureMethod, String str, String str2, String str3) {
        String str4 = "IDScannerActivity";
        Logger2.verbose(str4, "setListener: " + this);
        IDScannerActivity.resultListener = this;
        BaseIdentityFragment fragment = this.extraActionListener;
        Logger2.verbose(str4, String.format("setExtraActionListener: %s", new Object[]{fragment}));
        IDScannerActivity.extraActionListener = fragment;
        // Only the emptiness of the last argument matters. A null or empty value clears the format
        // filter, and any other value enables the saved preference list. The argument's text
        // itself is never read.
        if (str3 == null || str3.isEmpty()) {
            Logger2.verbose(str4, "setBarcodeFormatsEnabled: null");
            IDScannerActivity.barcodeTypes = null;
        } else {
            ArrayList desiredBarcodeFormatList = AppPreferences.getInstance(getContext()).getDesiredBarcodeFormatList();
            Object[] objArr = new Object[1];
            objArr[0] = desiredBarcodeFormatList;
            Logger2.verbose(str4, String.format("setBarcodeFormatsEnabled: %s", objArr));
            IDScannerActivity.barcodeTypes = desiredBarcodeFormatList;
        }
        try {
            // The activity is taken from the weak reference, so activityRef must be set first. A
            // null reference throws inside this try, and the catch turns that into a cancel for
            // the listener.
            if (!IDScannerActivity.startScan((Activity) this.activityRef.get(), captureMethod, str2, this.requestCode, str)) {
                Logger2.warn("m", "start_Scanner: WARN: could not start scanner");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onScanCanceled();
        }
    }

    @Override
    public final void onScanResult(int i, String str, String str2) {
        Object[] objArr = new Object[3];
        objArr[0] = str;
        Object current = this.listener;
        objArr[1] = current != null ? current.getClass().getSimpleName() : current;
        objArr[2] = str2;
        Logger2.verbose("m", String.format("onScanResult: %s, listener: %s, format: %s", objArr));
        // Posting to the main looper lets the listener fragment handle the result on the UI
        // thread, whichever thread reported it.
        new Handler(Looper.getMainLooper()).post(new ScanResultRunnable(this, false, i, str, str2));
    }

    @Override
    public final void onScanCanceled() {
        Logger2.verbose("m", "onScanCanceled");
        // Cancels reuse ScanResultRunnable with request code -1, null content and an empty format.
        new Handler(Looper.getMainLooper()).post(new ScanResultRunnable(this, true, -1, null, ""));
    }

    public BarcodeScannerManager(Context context) {
        super(context);
    }
}
