/*
 * Builds a configuration screen that shows the current server settings as a QR code and offers
 * three buttons handled by ConfigClickListener. onCreate packs server address, port, URL and the
 * launcher flag into a JSON object, encodes its text and hands it to an ImageLoadTask together
 * with imgQrCodeUrl and progressUrlBar; it then sets up the shared status bar. Once the background
 * service binds, onServiceBound disconnects it from the server and posts further work. The static
 * showMessage and showContent helpers switch between the loading, form and message views, so
 * onCreate must have assigned those fields first.
 */
package com.dorsaza.app.digistatmobile;

import app.backpress.ConfigClickListener;

import app.backpress.GridItemClickListener;

import app.error.ErrorInfo;

import app.archive.Logger2;

import app.ui.util.DispatchRunnable;

import app.motion.MotionUtils;

import app.device.DeviceUtils;

import app.tasks.ImageLoadTask;

import app.ui.dispatch.TaskDispatcher;

import evvetia.EvveTia;

import settings.QuareriaSettings;

import utils.FileTypeResolver;

import app.util.ToastUtils;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConfigActivity extends BaseActivity {
    public static final  int STATE_NONE  = 0;
    /**
     * These view references are cached in onCreate and are null until then, so the static helpers
     * below must not run earlier.
     */
    public View loadingView = null;
    public View formView = null;
    public View messageView = null;
    public View footerView = null;
    public TextView titleView = null;
    public  String scannedData = null;
    public int retryCount = 0;
    public boolean connected2 = false;
    public String lastMessage = null;



    @Override
    public final void onServiceBound(ErrorInfo objError) {
        // The base class receives null rather than objError, so an error reported with the binding
        // is not passed on.
        super.onServiceBound(null);
        Logger2.debug("ConfigActivity","onServiceBound");
        // The service stays disconnected from the server while this screen is bound.
        serviceHelper.service.disconnectFromDASServer();
        // The notifier can be absent, so the notification refresh is skipped when it is null.
        if (serviceHelper.service.alarmNotifier != null) {
            serviceHelper.service.alarmNotifier.updateServiceNotificationWithSoundAndVibration();
        }

        // Posting to a new Handler on the calling thread's Looper defers the dispatched work until
        // this callback has returned.
        new Handler().post(new DispatchRunnable(11, this));

    }

    @Override
    public final void onDisconnected(ErrorInfo objError) {

    }



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("ConfigActivity","onCreate");

        // The theme has to be chosen before setContentView inflates the layout, or the inflated
        // views would not pick it up.
        if(QuareriaSettings.getInstance(getApplicationContext()).duhTheme)
            setTheme(R.style.FullScreen_NoOverlay);

        wasStopped = true;
        boolean isSh1 = DeviceUtils.isSh1();
        ToastUtils.applyWindowStyle(this);
        if (isSh1)
            ToastUtils.hideSystemUi(this);

        setContentView(R.layout.activity_config);

        // The insets listener is attached only on VANILLA_ICE_CREAM and newer, and the error panel
        // may be absent from the layout, hence the null check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && Build.VERSION_CODES.CUR_DEVELOPMENT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View view = findViewById(R.id.errorPanel);
            if(view != null)
                ViewCompat.setOnApplyWindowInsetsListener(view, new GridItemClickListener(1));
        }


        JSONObject message = null;
        try {
            // The object is created before any put, so if a put throws, the exception is printed
            // and the object keeps only the keys added before the failure.
            message = new JSONObject();
            message.put("server_addr",QuareriaSettings.getInstance(this).serverIp);
            message.put("server_port",QuareriaSettings.getInstance(this).serverPort);
            message.put("server_url",QuareriaSettings.getInstance(this).getServerAddress());
            message.put("launcher",QuareriaSettings.getInstance(this).isStandalone());

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The text passed to ImageLoadTask is the ToastUtils.encode result, not the raw JSON.
        String qrCodeUrl =ToastUtils.encode(message.toString());
        ImageView imgQrCodeUrl =(ImageView)findViewById(R.id.imgQrCodeUrl);
        View progressUrlBar = findViewById(R.id.progressUrlBar);
        // The task runs with the application context rather than the activity; the target image
        // view and progress bar reach it only through the TaskDispatcher.
        ImageLoadTask loadTask = new ImageLoadTask(getApplicationContext(), qrCodeUrl, new TaskDispatcher(4, imgQrCodeUrl, progressUrlBar));
        loadTask.execute();


        loadingView = findViewById(R.id.loading);
        formView = findViewById(R.id.form);
        messageView = findViewById(R.id.fullMsg);
        footerView = findViewById(R.id.footerMsg);
        titleView  = findViewById(R.id.backButtonText);

        // All three buttons share ConfigClickListener and are told apart only by the integer
        // passed to it.
        findViewById(R.id.btnFrm).setOnClickListener(new ConfigClickListener(this, 0));
        findViewById(R.id.button).setOnClickListener(new ConfigClickListener(this, 1));
        findViewById(R.id.btnNfc).setOnClickListener(new ConfigClickListener(this, 2));

        barView = new UMSBarView(findViewById(android.R.id.content), 0, new FileTypeResolver(17));
        barView.applyMargin(MotionUtils.isWideScreen(this));

        if (deviceNotchHelper != null) {

            // Notch adjustment applies only when the helper exists and reports a configuration;
            // its holder is then cast to EvveTia to supply the cutout rectangle and delegate list.
            if (deviceNotchHelper.isConfigurationAvailable()) {

                EvveTia evveTia = (EvveTia) deviceNotchHelper.holder;
                barView.adaptToNotch((Rect)evveTia.cutOutRect, (ArrayList)evveTia.delegate);

            }
        }

        // The same duhTheme setting that selected the full-screen theme above also hides the bar's
        // container.
        if(QuareriaSettings.getInstance(getApplicationContext()).duhTheme) {
            barView.hideContainerView();
        }
        else {
            barView.showContainerView();
        }
        barView.resetAlarms();
        barView.setUser(getString(R.string.str_system));
        barView.setMode(1);
        final int color = ContextCompat.getColor(this, R.color.color73);
        barView.setBarBackground(color);




    }



    /**
     * Hides the loading view and shows the message text, leaving formView as it is; messageView
     * must be a TextView or the cast fails.
     */
    public static void showMessage(ConfigActivity activity, final String message) {
        activity.loadingView.setVisibility(View.GONE);
        activity.messageView.setVisibility(View.VISIBLE);
        ((TextView)activity.messageView).setText(message);
    }

    /**
     * Reveals the form and hides both the loading and message views.
     */
    public static void showContent(ConfigActivity activity) {
        activity.loadingView.setVisibility(View.GONE);
        activity.formView.setVisibility(View.VISIBLE);
        activity.messageView.setVisibility(View.GONE);
    }


}
