package barcode;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import scanresult.BarcodeScannerResult;

/**
 * Starts the camera barcode scanner for an activity, or for a fragment when one is set, and reads
 * its answer.
 */
public final class BarcodeScannerLauncher {

    public final Activity activity;

    public Fragment fragment;

    public Collection<String> desiredFormats;

    public final Map<String, Object> extras = new HashMap<>();

    public BarcodeScannerLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the scanner with the extras and, when given, only the desired formats.
     */
    public final void initiateScan() {
        final IntentIntegrator integrator = this.fragment != null
                ? IntentIntegrator.forSupportFragment(this.fragment)
                : new IntentIntegrator(this.activity);
        for (Map.Entry<String, Object> extra : this.extras.entrySet()) {
            integrator.addExtra(extra.getKey(), extra.getValue());
        }
        if (this.desiredFormats != null) {
            integrator.setDesiredBarcodeFormats(this.desiredFormats);
        }
        integrator.initiateScan();
    }

    /**
     * The scanner's answer, or null when the result is not the scanner's; a cancelled scan gives a
     * result without contents.
     */
    public static BarcodeScannerResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            return null;
        }
        return new BarcodeScannerResult(result.getContents(), result.getFormatName());
    }
}
