/*
 * Handles clicks in ConfigActivity, with kind choosing the action. Kind 0 saves the connection
 * values read from the activity into QuareriaSettings and closes the activity. Kind 1 only closes
 * it. Any other kind hides the form, shows the loading view and starts a barcode scan, passing a
 * DispatchListener tagged 9 that wraps this listener.
 */
package app.backpress;

import android.view.View;

import app.archive.Logger2;
import app.prefs.AppPreferences;
import app.fennelia.ui.DispatchListener;
import settings.QuareriaSettings;

import com.dorsaza.app.digistatmobile.ConfigActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.scanner.ScannerSimpleActivity;

import java.util.ArrayList;

public final class ConfigClickListener implements View.OnClickListener {
    public final int kind;
    public final ConfigActivity activity;

    public ConfigClickListener(ConfigActivity configActivity, int kind) {
        this.kind = kind;
        this.activity = configActivity;
    }

    @Override
    public final void onClick(View view) {
        final ConfigActivity configActivity = activity;

        switch (kind) {
            case 0:
                Logger2.verbose("ConfigActivity", "objSaveButton::onClick");

                // All four values are read from the activity before any setting is written; the
                // server URL is applied first even when it is empty.
                String ipAddress = configActivity.scannedData;
                String serverUrl = configActivity.lastMessage;
                int port = configActivity.retryCount;
                boolean standalone = configActivity.connected2;

                QuareriaSettings.getInstance(configActivity.getApplicationContext()).applyServerUrl(serverUrl);

                // With no URL, one is built from address and port and replaces the empty one; for
                // example, address "host1" and port 4000 give "tcp:host1:4000".
                if (serverUrl == null || serverUrl.isEmpty()) {
                    String serverUrl1 = String.format("tcp:%s:%d", ipAddress, port);
                    QuareriaSettings.getInstance(configActivity.getApplicationContext()).applyServerUrl(serverUrl1);
                }

                // Standalone and the cleared cp data are applied before writeConnectionData is
                // called, and finish comes last, after that call returns.
                QuareriaSettings.getInstance(configActivity.getApplicationContext()).setStandalone(standalone);
                QuareriaSettings.getInstance(configActivity.getApplicationContext()).setCpData("");
                QuareriaSettings.getInstance(configActivity.getApplicationContext()).writeConnectionData();
                configActivity.finish();
                break;
            case 1:
                configActivity.finish();
                break;
            default:
                // While the scanner runs, only the loading view stays visible; the form, message
                // and title views are hidden.
                configActivity.loadingView.setVisibility(View.VISIBLE);
                configActivity.formView.setVisibility(View.GONE);
                configActivity.messageView.setVisibility(View.GONE);
                configActivity.titleView.setVisibility(View.GONE);

                final String prompt = configActivity.getString(R.string.msg_scan_barcode);

                // The formats string only picks the branch; the list itself is fetched separately
                // with getDesiredBarcodeFormatList.
                String barcodeFormats = AppPreferences.getInstance(configActivity.getApplicationContext()).getDesiredBarcodeFormats();

                // formats is static, so it is set on every launch. null replaces any
                // list left from an earlier scan.
                if (barcodeFormats != null && !barcodeFormats.isEmpty()) {
                    ArrayList<String> formats = AppPreferences.getInstance(configActivity.getApplicationContext()).getDesiredBarcodeFormatList();
                    Logger2.verbose("ScannerSimpleActivity", String.format("setBarcodeFormatsEnabled: %s", formats));
                    ScannerSimpleActivity.formats = formats;
                } else {
                    Logger2.verbose("ScannerSimpleActivity", "setBarcodeFormatsEnabled: null");
                    ScannerSimpleActivity.formats = null;
                }

                ScannerSimpleActivity.scanCode(configActivity.getApplicationContext(), new DispatchListener(9, this), prompt);
                break;
        }
    }
}
