/*
 * Holds the settings form shared by the settings screens: subclasses inflate a layout and call
 * populateViews, which binds the fields, fills them from the settings singleton and wires the
 * save, reset, test and clear actions. resetConfiguration clears two stored cutout values,
 * validates the server address typed into the form, or builds one from host and port, and then
 * writes the address, SSL flag and operator and closes the screen. When the service binds, it is
 * told to terminate, its notification is refreshed, and a follow-up task is posted to the main
 * handler.
 */
package com.dorsaza.app.digistatmobile;

import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.backpress.NoOpEditorActionListener;
import app.backpress.SettingsActionListener;
import app.device.DeviceUtils;
import app.error.ErrorInfo;
import app.lifecycle.ActivityLifecycleTracker;
import app.ui.util.DispatchRunnable;
import app.util.ToastUtils;
import evvetia.EvveTia;
import dalrenex.NotchHelper;
import settings.QuareriaSettings;
import socket.pool.ConnectionDesc;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.WindowCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

@SuppressLint("Registered")
public class SettingsActivityBase extends BaseActivity
{
    /**
     * The form fields stay null until populateViews looks them up in the inflated layout.
     */
    public EditText hostInput = null;
    public EditText portInput = null;
    public EditText addressInput = null;
    public EditText aliasInput = null;
    public EditText indexInput = null;
    public AppCompatCheckBox useSslCheckBox = null;
    public TextView versionText = null;
    public EditText operatorInput = null;
    public TextView ipAddressText = null;
    public TextView configText = null;
    public AppCompatImageView clearOperatorImage = null;
    public Button saveButton = null;
    public Button resetButton = null;
    public Button testButton = null;

    /**
     * Runs in this order: clear the cutout preferences, resolve and validate the address, then
     * save the settings and finish. A rejected address returns early, after the two cleared values
     * have already been written.
     */
    public static void resetConfiguration(SettingsActivityBase activity)
    {
        NotchHelper notchHelper = new NotchHelper(activity, 0);

        Logger2.debug("a", "resetConfiguration");

        // Delete both configuration fields.
        EvveTia source = (EvveTia) notchHelper.holder;
        SharedPreferences.Editor editor = ((SharedPreferences) source.holder).edit();
        editor.putString("CONFIG_PARAM_CUTOUT_RECT", "");
        editor.putString("CONFIG_PARAM_RECTS_AREA", "");
        // Clearing configLoaded makes the holder treat its cutout configuration as not loaded.
        editor.apply();
        source.configLoaded = false;

        ConnectionDesc connectionDesc;

        String address = activity.addressInput.getText().toString().trim();
        // An empty address field falls back to host and port when both fields exist. For example,
        // host "srv" and port "8080" give "tcp:srv:8080". A non-numeric port aborts with a toast.
        if (address == null ||
                address.isEmpty())
        {
            if (activity.hostInput != null &&
                    activity.portInput != null)
            {
                // Infer compatible address.
                try
                {
                    address = String.format("tcp:%s:%d",
                            activity.hostInput.getText().toString().trim(),
                            Integer.valueOf(activity.portInput.getText().toString().trim()));
                } catch (NumberFormatException ex)
                {
                    ToastUtils.showToast(activity, activity.getString(R.string.invalid_server_address));
                    return;
                }
            }
        }
        connectionDesc = ConnectionDesc.parseUrl(address);
        // A failed parse, or a description of type 1, is rejected with a toast and nothing is
        // saved.
        if (connectionDesc == null ||
                connectionDesc.type == 1)
        {
            ToastUtils.showToast(activity, activity.getString(R.string.invalid_server_address));
            return;
        }
        QuareriaSettings.getInstance(activity.getApplicationContext()).applyServerUrl(address);
        QuareriaSettings.getInstance(activity.getApplicationContext()).setStandalone(activity.useSslCheckBox.isChecked());

        String operator = activity.operatorInput.getText().toString().trim();
        // The operator text is saved exactly as typed, after trimming, so an empty field stores an
        // empty operator.
        QuareriaSettings.getInstance(activity.getApplicationContext()).deviceId = operator;

        QuareriaSettings.getInstance(activity.getApplicationContext()).setCpData("");
        // The stored cp data is cleared before the write, so the clear-operator icon is hidden the
        // next time populateViews runs.
        QuareriaSettings.getInstance(activity.getApplicationContext()).writeSettings();

        activity.finish();
    }

    /**
     * Must run after setContentView, because every field is found by id in the current layout.
     */
    public final void populateViews()
    {
        clearOperatorImage = findViewById(R.id.clear_operator);
        useSslCheckBox = findViewById(R.id.use_ssl_checkbox);

        operatorInput = findViewById(R.id.operator_input);
        ipAddressText = findViewById(R.id.ip_address);
        hostInput = findViewById(R.id.address_input);
        portInput = findViewById(R.id.port_input);
        addressInput = findViewById(R.id.server_address);
        aliasInput = findViewById(R.id.address_alias);
        indexInput = findViewById(R.id.port_alias);
        versionText = findViewById(R.id.app_version);

        resetButton = findViewById(R.id.reset_button);
        testButton = findViewById(R.id.test_button);
        saveButton = findViewById(R.id.save_button);
        configText = findViewById(R.id.config_version);
        TextView deviceIdText = findViewById(R.id.device_id);
        deviceIdText.setText(String.format(getString(R.string.device_id), "11.1.0.0#1101000000"));
        configText.setText(String.format(getString(R.string.configuration_key_version),
                QuareriaSettings.getInstance(getApplicationContext()).serverVersion));
        useSslCheckBox.setChecked(QuareriaSettings.getInstance(getApplicationContext()).isStandalone());
        hostInput.setText(QuareriaSettings.getInstance(getApplicationContext()).serverIp);
        portInput.setText(String.format(Locale.getDefault(), "%d",
                QuareriaSettings.getInstance(getApplicationContext()).serverPort));
        addressInput.setText(
                QuareriaSettings.getInstance(getApplicationContext()).getServerAddress());

        // The alias fields exist only in some layouts. The alias falls back to the server IP when
        // the API IP is empty, and the port falls back to the server port plus one when the API
        // port is 0; for example, server port 8080 is shown as 8081.
        if (null != aliasInput && null != indexInput)
        {
            QuareriaSettings settings = QuareriaSettings.getInstance(getApplicationContext());
            String alias = settings.apiServerIp.isEmpty() ? settings.serverIp : settings.apiServerIp;
            aliasInput.setText(alias);
            indexInput.setText(String.format(Locale.getDefault(), "%d",
                    settings.apiServerPort == 0 ? settings.serverPort + 1 : settings.apiServerPort));
        }

        // Server address.
        if (null != addressInput)
        {
            if (null != useSslCheckBox)
            {
                // Managed settings lock the SSL checkbox and the address field so neither can be
                // edited.
                if (QuareriaSettings.getInstance(getApplicationContext()).managed)
                {
                    useSslCheckBox.setEnabled(false);
                    addressInput.setEnabled(false);
                }

                else
                {
                    useSslCheckBox.setEnabled(true);
                    addressInput.setEnabled(true);
                }
            }
        }

        String ipAddress = "0.0.0.0";
        try
        {
            outer:
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    en.hasMoreElements(); )
            {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses();
                        enumIpAddress.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        ipAddress = inetAddress.getHostAddress();
                        break outer;
                    }
                }
            }
        } catch (SocketException ex)
        {
            ex.printStackTrace();
        }
        ipAddressText.setText(String.format(getString(R.string.ip_address), ipAddress));

        String operator = QuareriaSettings.getInstance(getApplicationContext()).deviceId;
        // An empty stored device id is replaced by the device name for display only; nothing is
        // saved here.
        if (QuareriaSettings.getInstance(getApplicationContext()).deviceId.isEmpty())
        {
            operator = ToastUtils.getDeviceName(this);
        }
        operatorInput.setText("" + operator);

        versionText.setText(String.format(getString(R.string.app_version), ToastUtils.getDeviceName(this)));
        // The clear icon is shown only when stored cp data is present and not empty.
        if (null != QuareriaSettings.getInstance(getApplicationContext()).getCpData() && !QuareriaSettings.getInstance(getApplicationContext()).getCpData().isEmpty())
        {
            clearOperatorImage.setVisibility(View.VISIBLE);
        }

        else
        {
            clearOperatorImage.setVisibility(View.GONE);
        }
        // The four buttons share one listener type, and the mode number chooses the action: 0
        // clears the operator, 1 resets, 2 saves and 3 tests.
        clearOperatorImage.setOnClickListener(new SettingsActionListener(this, 0));

        portInput.setOnEditorActionListener(new NoOpEditorActionListener());

        saveButton.setOnClickListener(new SettingsActionListener(this, 2));

        resetButton.setOnClickListener(new SettingsActionListener(this, 1));

        testButton.setOnClickListener(new SettingsActionListener(this, 3));
    }

    @Override
    public final void onServiceBound(ErrorInfo errorInfo)
    {
        super.onServiceBound(null);
        Logger2.debug("SettingsActivityBase", "onServiceBound {" + this.getClass().getSimpleName() + "}");
        // While settings are open, the bound service is asked to terminate, and its notification
        // is then refreshed if a notifier exists.
        serviceHelper.service.terminateService(false);

        if (serviceHelper.service.alarmNotifier != null)
        {
            serviceHelper.service.alarmNotifier.updateServiceNotificationWithSoundAndVibration();
        }

        Handler handler = new Handler();
        // The task is posted rather than run inline, so it executes after onServiceBound returns,
        // on the thread that created the handler.
        handler.post(new DispatchRunnable(13, this));
    }

    /**
     * Not final, so subclasses call it first and then set their own layout and call populateViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The entry is tracked before super.onCreate, as in the main screen.
        EventRecorder.trackEntry(new ActivityLifecycleTracker(this, 15));
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 35)
        {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
        }
        wasStopped = true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // On focus gain, Sh1 devices without the duhTheme setting hide the system UI;
            // otherwise, on API 30 and above, the navigation bars are made visible.
            if (!QuareriaSettings.getInstance(getApplicationContext()).duhTheme &&
                    DeviceUtils.isSh1())
            {
                ToastUtils.hideSystemUi(this);
            }

            else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (null != controller)
                {
                    controller.show(WindowInsets.Type.navigationBars());
                }
            }
        }

    }
}
