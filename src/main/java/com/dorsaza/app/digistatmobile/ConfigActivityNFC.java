/*
 * Shows server settings delivered as NFC configuration data and lets the user act on them through
 * three buttons handled by NfcConfigClickListener. onCreate reads the encoded payload from the
 * nfc_config_extra intent extra, caches the text views and progress bar, and builds the status
 * bar. On every resume the payload is decoded to JSON and its server URL, address, port and
 * launcher flag are copied into the public fields and summarised in configTextView. An empty,
 * unreadable or incomplete payload shows an OK dialog instead. onServiceBound disconnects the
 * service from the server, sets serviceBound and posts further work.
 */
package com.dorsaza.app.digistatmobile;

import app.ui.util.DispatchRunnable;

import app.backpress.NfcConfigClickListener;

import app.error.ErrorInfo;

import app.device.DeviceUtils;

import app.archive.Logger2;

import app.vitals.row.CallbackHandler;

import app.motion.MotionUtils;

import app.diary.DiaryNoteMapper;

import evvetia.EvveTia;

import settings.QuareriaSettings;

import utils.FileTypeResolver;

import app.util.ToastUtils;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConfigActivityNFC extends BaseActivity {
    public static final  int STATE_NONE  = 0;
    /**
     * Starts empty, so onResume shows the dialog when the intent carries no nfc_config_extra.
     */
    public  String nfcConfigData = "";
    public String serverAddress = "";
    /**
     * Stays -1 until a payload has been parsed in onResume.
     */
    public int serverPort = -1;
    public String serverUrl = "";
    public boolean launcherMode = true;
    /**
     * Only onServiceBound sets this to true, and nothing in this class sets it back.
     */
    public  boolean serviceBound = false;
    public TextView configTextView;
    public TextView statusView;
    public TextView detailView;
    public ProgressBar progressBar;


    @Override
    public final void onServiceBound(ErrorInfo objError) {
        super.onServiceBound(null);

        Logger2.debug("ConfigActivityNFC","onServiceBound");
        serviceHelper.service.disconnectFromDASServer();
        serviceBound = true;
        // The post defers the dispatched work until after this callback has returned on the
        // calling thread's Looper.
        new Handler().post(new DispatchRunnable(12, this));
    }

    @Override
    public final void onDisconnected(ErrorInfo objError) {

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.debug("ConfigActivityNFC","onCreate");
        wasStopped = true;
        // The theme is chosen before setContentView so that the inflated layout uses it.
        if(QuareriaSettings.getInstance(getApplicationContext()).duhTheme)
            setTheme(R.style.FullScreen_NoOverlay);

        boolean isSh1 = DeviceUtils.isSh1();
        ToastUtils.applyWindowStyle(this);
        if (isSh1)
            ToastUtils.hideSystemUi(this);


        setContentView(R.layout.activity_confignfc);

        // Unlike ConfigActivity, this screen hides the error panel: INVISIBLE on VANILLA_ICE_CREAM
        // and newer keeps its layout space, while GONE on older releases removes it.
        View view = findViewById(R.id.errorPanel);
        if(view != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        if(getIntent() != null) {

            // getStringExtra can still return null when the extra is not a string, and onResume
            // tests for null as well as empty.
            if(getIntent().hasExtra("nfc_config_extra"))
                nfcConfigData = getIntent().getStringExtra("nfc_config_extra");
        }


        configTextView = (TextView) findViewById(R.id.txtNfcConfig);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        statusView = (TextView)findViewById(R.id.fullMsg);
        detailView = (TextView)findViewById(R.id.footerMsg);

        // The three buttons share NfcConfigClickListener and are told apart only by the integer
        // index.
        findViewById(R.id.btnNfcOk).setOnClickListener(new NfcConfigClickListener(this, 0));
        findViewById(R.id.button1).setOnClickListener(new NfcConfigClickListener(this, 1));
        findViewById(R.id.btnFrm).setOnClickListener(new NfcConfigClickListener(this, 2));

        barView = new UMSBarView(findViewById(android.R.id.content), 0, new FileTypeResolver(17));
        barView.applyMargin(MotionUtils.isWideScreen(this));

        if (deviceNotchHelper != null) {

            if (deviceNotchHelper.isConfigurationAvailable()) {

                EvveTia evveTia = (EvveTia) deviceNotchHelper.holder;
                barView.adaptToNotch((Rect)evveTia.cutOutRect, (ArrayList)evveTia.delegate);
            }
        }
        if(QuareriaSettings.getInstance(getApplicationContext()).duhTheme) {
            barView.hideContainerView();
        }
        else {
            barView.showContainerView();
        }
        barView.resetAlarms();
        barView.setUser(getString(R.string.str_system));
        barView.setMode(1);
        // This reads the same color that ConfigActivity gets through ContextCompat, here through
        // the single-argument Resources.getColor.
        final int color = getResources().getColor(R.color.color73);
        barView.setBarBackground(color);






    }

    @Override
    public final void onResume() {
        super.onResume();

        // This check runs on every resume, so the dialog or the summary is produced again each
        // time the activity comes back to the foreground.
        if(nfcConfigData == null || nfcConfigData.isEmpty()) {

            final String description  = getString(R.string.dlg_nfc_cfg_msg);

            connectionHelper.showOkDialog(description, new CallbackHandler(9, this));

        }
        else {

            // The payload goes through ToastUtils.decode and then DiaryNoteMapper.toJson; a null
            // result is handled by the final else branch.
            JSONObject objConfig = DiaryNoteMapper.toJson(ToastUtils.decode(nfcConfigData));

            if(objConfig != null) {


                try {

                    // getString and getBoolean throw on a missing key, and Integer.valueOf throws
                    // on a non-numeric port such as "abc" (while "8080" gives 8080). Any of these
                    // goes to the catch, which logs and shows the dialog. Fields assigned before
                    // the failing call keep their new values.
                    serverUrl = objConfig.getString("server_url");
                    serverAddress =  objConfig.getString("server_addr");
                    serverPort =  Integer.valueOf(objConfig.getString("server_port"));
                    launcherMode = objConfig.getBoolean("launcher");

                    String message = "";
                    // With no URL, the summary is the label, a space, then address:port, for
                    // example host1 and 8080 give " host1:8080"; with a URL, the URL follows the
                    // label directly with no space.
                    if(serverUrl == null || serverUrl.isEmpty())
                        message = getString(R.string.str_server_addr) + " " +  objConfig.getString("server_addr") + ":" + objConfig.getString("server_port");
                    else
                        message = getString(R.string.str_server_addr) + serverUrl;


                    // The mode line reads the launcher flag from the JSON again instead of using
                    // launcherMode.
                    message = message + "\n" + getString(R.string.str_mode) + ": " + (objConfig.getBoolean("launcher") ? getString(R.string.launcher_mode) : getString(R.string.standalone_mode));

                    configTextView.setText(message);
                }
                catch (Exception ex) {

                    Logger2.warn("ConfigActivityNFC", ex.getMessage());
                    final String description  = getString(R.string.dlg_nfc_cfg_msg);

                    connectionHelper.showOkDialog(description, new CallbackHandler(9, this));
                }
            }
            else {

                // The raw payload is written to the log so that unparseable scanner data can be
                // inspected.
                Logger2.warn("ConfigActivityNFC", "parseMessage: WARN: data from scanner: " + nfcConfigData);
                final String description  = getString(R.string.dlg_nfc_cfg_msg);

                connectionHelper.showOkDialog(description, new CallbackHandler(9, this));

            }
        }
    }


}
