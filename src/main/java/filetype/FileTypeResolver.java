package filetype;

import androidx.annotation.NonNull;

import app.archive.Logger2;
import app.scanner.ScanCallback;

import com.dorsaza.app.digistatmobile.scanner.ScannerSimpleActivity;
import com.ralvenex.myco.barcodescanner.ScanListener;
import com.ralvenex.myco.barcodescanner.ScanResult;

import java.util.UUID;

/**
 * Hands the result of a scan made with the device's own barcode scanner to the callback that
 * ScannerSimpleActivity.scanCode stored: the data and symbology on success, a cancel on failure.
 */
public final class FileTypeResolver implements ScanListener {
    public final int kind;

    public FileTypeResolver(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onScanFail(int reason) {
        Logger2.verbose("ScannerSimpleActivity", "onScanFail: reason=" + reason);
        ScanCallback callback = ScannerSimpleActivity.callback;
        if (callback != null) {
            callback.onScanCanceled();
        }
    }

    @Override
    public final void onScanStart(@NonNull UUID scanID) {
    }

    @Override
    public final void onScanStop(@NonNull UUID scanID) {
    }

    @Override
    public final void onScanSuccess(@NonNull ScanResult result) {
        Logger2.verbose("ScannerSimpleActivity", "onScanSuccess: data=" + result.getDataAsString());
        ScanCallback callback = ScannerSimpleActivity.callback;
        if (callback != null) {
            callback.onScanResult(0, result.getDataAsString(), result.getSymbology().toString());
        }
    }
}
