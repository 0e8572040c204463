/*
 * Handles clicks in ConfigActivityNFC, with kind choosing the action. Kind 0 shows the progress
 * bar, hides the text views and runs a DispatchTask on a new thread against the server URL, with a
 * TaskCallback tagged 9 around this listener. Kind 1 sends DGMService the "firstlaunch" message
 * only when the service is bound, then closes the activity. Any other kind saves the connection
 * settings, always sends that start request and closes.
 */
package app.backpress;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import utils.ToastUtils;
import app.vitals.row.TaskCallback;
import app.vitalsigns.dataset.DispatchTask;
import settings.QuareriaSettings;

import com.dorsaza.app.digistatmobile.ConfigActivityNFC;
import com.dorsaza.app.digistatmobile.service.DGMService;

public final class NfcConfigClickListener implements View.OnClickListener {
    public final int kind;
    public final ConfigActivityNFC activity;

    public NfcConfigClickListener(ConfigActivityNFC configActivityNFC, int kind) {
        this.kind = kind;
        this.activity = configActivityNFC;
    }

    @Override
    public final void onClick(View view) {
        final ConfigActivityNFC configActivityNFC = activity;

        switch (kind) {
            case 0:
                configActivityNFC.progressBar.setVisibility(View.VISIBLE);
                configActivityNFC.configTextView.setVisibility(View.GONE);
                configActivityNFC.statusView.setVisibility(View.GONE);
                configActivityNFC.detailView.setVisibility(View.GONE);

                String serverUrl = configActivityNFC.serverUrl;
                // A null or empty URL falls back to "tcp:<address>:<port>"; for example, "host1"
                // and 4000 give "tcp:host1:4000". Only the local copy changes and the activity
                // field keeps its value.
                if (serverUrl == null || serverUrl.isEmpty()) {
                    serverUrl = String.format("tcp:%s:%d", configActivityNFC.serverAddress, configActivityNFC.serverPort);
                }

                Context applicationContext = configActivityNFC.getApplicationContext();
                TaskCallback threadCallbackImpl = new TaskCallback(9, this);
                DispatchTask ddrwtRunnable = new DispatchTask(applicationContext, serverUrl, threadCallbackImpl);
                Thread fetchDataThread = new Thread(ddrwtRunnable);
                // The fetch runs on its own thread, so the click returns at once; the outcome goes
                // through the TaskCallback.
                fetchDataThread.start();
                break;
            case 1:
                if (configActivityNFC.serviceBound) {
                    Intent intent1 = new Intent(configActivityNFC.getApplicationContext(), DGMService.class);
                    intent1.putExtra("message", "firstlaunch");
                    ToastUtils.startService(configActivityNFC.getApplicationContext(), intent1);
                }
                configActivityNFC.finish();
                break;
            default:
                // This path calls isEmpty directly on the field, so serverUrl must be non-null
                // here; an empty value is applied first and then replaced by the built address.
                QuareriaSettings.getInstance(configActivityNFC.getApplicationContext()).applyServerUrl(configActivityNFC.serverUrl);

                if (configActivityNFC.serverUrl.isEmpty()) {
                    String serverUrl1 = String.format("tcp:%s:%d", configActivityNFC.serverAddress, configActivityNFC.serverPort);
                    QuareriaSettings.getInstance(configActivityNFC.getApplicationContext()).applyServerUrl(serverUrl1);
                }

                // launcherMode is stored as the standalone flag, and cp data is cleared before
                // writeConnectionData is called.
                QuareriaSettings.getInstance(configActivityNFC.getApplicationContext()).setStandalone(configActivityNFC.launcherMode);
                QuareriaSettings.getInstance(configActivityNFC.getApplicationContext()).setCpData("");
                QuareriaSettings.getInstance(configActivityNFC.getApplicationContext()).writeConnectionData();
                Intent intent = new Intent(configActivityNFC.getApplicationContext(), DGMService.class);
                intent.putExtra("message", "firstlaunch");
                ToastUtils.startService(configActivityNFC.getApplicationContext(), intent);
                configActivityNFC.finish();
                break;
        }
    }
}
