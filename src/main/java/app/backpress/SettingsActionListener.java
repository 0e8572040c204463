/*
 * Click handler for SettingsActivityBase buttons, one per action: 0 lists stored connections, 1
 * reloads the fields, 2 resets the configuration, and any other action checks a typed server
 * address. The address path validates on the UI thread and shows a progress dialog. It then hands
 * the work to a new background thread, with a DispatchListener to take the result.
 */
package app.backpress;

import android.view.View;

import app.fennelia.ui.CallbackDispatcher;
import app.fennelia.ui.DispatchListener;
import app.vitalsigns.dataset.DispatchTask;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.SettingsActivityBase;

import java.util.ArrayList;

import common.ToastUtils;
import settings.QuareriaSettings;
import socket.pool.ConnectionDesc;

public final class SettingsActionListener implements View.OnClickListener {
    public final int action;
    public final SettingsActivityBase activity;

    public SettingsActionListener(SettingsActivityBase settingsActivityBase, int i) {
        this.action = i;
        this.activity = settingsActivityBase;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsActivityBase settingsActivityBase = this.activity;
        switch (this.action) {
            case 0:
                String str = "";
                // Each parsed connection is described on its own line; with no stored connections
                // the dialog shows an empty message.
                for (ConnectionDesc connectionDesc : (ArrayList<ConnectionDesc>) ConnectionDesc.parseList(QuareriaSettings.getInstance(settingsActivityBase.getApplicationContext()).getCpData())) {
                    str = new StringBuilder(str).append(ConnectionDesc.describe(connectionDesc)).append("\n").toString();
                }
                settingsActivityBase.connectionHelper.showMessageDialog(settingsActivityBase.getString(2131952070), str);
                return;
            case 1:
                // The fields go back to the stored settings.
                settingsActivityBase.populateViews();
                return;
            case 2:
                // With an empty operator field the reset waits for the user to confirm through
                // CallbackDispatcher 9; otherwise it runs at once.
                if (settingsActivityBase.operatorInput.getText().toString().isEmpty()) {
                    settingsActivityBase.connectionHelper.showConfirmDialog(settingsActivityBase.getString(2131951921), new CallbackDispatcher(9, this));
                    return;
                } else {
                    SettingsActivityBase.resetConfiguration(settingsActivityBase);
                    return;
                }
            default:
                settingsActivityBase.hideKeyboard();
                // Spaces around the address are trimmed before parsing, and this same trimmed text
                // is what the background task receives.
                String trim = settingsActivityBase.addressInput.getText().toString().trim();
                ConnectionDesc parseUrl = ConnectionDesc.parseUrl(trim);
                // A null parse result or a connection of type 1 is rejected with a toast, and no
                // progress dialog or thread starts.
                if (parseUrl == null || parseUrl.type == 1) {
                    ToastUtils.showToast(settingsActivityBase, settingsActivityBase.getString(R.string.hint_server_port_name_error));
                    return;
                }
                settingsActivityBase.connectionHelper.showProgressDialog(15000, settingsActivityBase.getString(2131951912));
                // The task runs on its own thread so the UI thread is not blocked while it works.
                new Thread(new DispatchTask(settingsActivityBase, trim, new DispatchListener(10, settingsActivityBase))).start();
                return;
        }
    }
}
