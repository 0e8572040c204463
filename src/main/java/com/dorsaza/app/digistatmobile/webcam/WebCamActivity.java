package com.dorsaza.app.digistatmobile.webcam;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.archive.Logger2;
import app.clicks.CheckedChangeListener;
import app.clicks.ClickDispatcher;
import app.clicks.DispatchRunnable;
import app.clicks.PlayerErrorListener;
import app.clicks.VideoSizeListener;
import app.dialog.WebCamHolder;
import app.error.ErrorInfo;
import app.style.Style;
import app.webcam.stream.MjpegStreamThread;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule;
import com.dorsaza.commonlib.exception.UMSError;
import records.CameraConfig;

/**
 * Shows the live picture of a bed's camera. The bed comes in the intent's bundle; its camera config
 * comes from the webcam module once the service is bound. An HTTP (MJPEG) stream is drawn frame by frame,
 * any other stream plays in a media player. The refresh buttons restart the stream every few
 * seconds, keep it live (0) or pause it (99999).
 */
public class WebCamActivity extends BaseActivity {
    public static final int PAGE = 0;
    public static final int REFRESH_PAUSED = 99999;

    public MediaPlayer mediaPlayer;
    public SurfaceView surfaceView;
    public ImageView iconView;
    public Bitmap bitmap;
    public ProgressBar progressBar;
    public ImageView volumeButton;
    public TextView titleText;
    public View controlPanel;
    public RadioGroup radioGroup;
    public boolean isSoundOn = true;
    public boolean muted = false;
    public CameraConfig camera;
    public String domainName;
    public String bedId;
    public int proxyProtocolType = -1;
    public int refreshInterval = 0;
    public WebCamHolder streamHolder;
    public final Handler refreshHandler = new Handler(Looper.getMainLooper());
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            stopStream();
            startStream();
            scheduleRefresh();
        }
    };

    /** Sets how often the picture is refreshed, in seconds: 0 live, REFRESH_PAUSED paused. */
    public static void setRefreshInterval(WebCamActivity activity, int seconds) {
        activity.refreshInterval = seconds;
        activity.refreshHandler.removeCallbacks(activity.refreshTask);
        if (seconds == REFRESH_PAUSED) {
            activity.stopStream();
        } else if (activity.camera != null) {
            if (activity.mediaPlayer == null && activity.streamHolder == null) {
                activity.startStream();
            }
            activity.scheduleRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webcam);
        surfaceView = findViewById(R.id.webcamSurface);
        iconView = findViewById(R.id.webcamFrame);
        progressBar = findViewById(R.id.webcamProgress);
        volumeButton = findViewById(R.id.webcamVolume);
        titleText = findViewById(R.id.webcamTitle);
        controlPanel = findViewById(R.id.webcamControls);
        radioGroup = findViewById(R.id.webcamRefreshGroup);
        volumeButton.setOnClickListener(new ClickDispatcher(0, this));
        radioGroup.setOnCheckedChangeListener(new CheckedChangeListener(0, this));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (camera != null && mediaPlayer == null && streamHolder == null && refreshInterval != REFRESH_PAUSED) {
                    startStream();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopStream();
            }
        });
        Bundle bundle = getIntent().getBundleExtra("WEBCAM_BUNDLE_ID");
        if (bundle != null) {
            bedId = bundle.getString("WEBCAM_BED_ID");
            proxyProtocolType = bundle.getInt("WEBCAM_PROXY_PROTOCOL_TYPE", -1);
        }
        Logger2.verbose("WebCamActivity", "onCreate: bedId=" + bedId + ", proxyProtocolType=" + proxyProtocolType);
    }

    @Override
    public void onServiceBound(ErrorInfo error) {
        super.onServiceBound(error);
        if (error != null || serviceHelper == null || serviceHelper.service == null) {
            return;
        }
        WebCamModule module = (WebCamModule) serviceHelper.service.moduleRegistry.getModule("WebCam");
        camera = module != null && bedId != null ? module.getCameraConfig(bedId) : null;
        if (camera == null) {
            showError(new UMSError(getString(R.string.webcam_config_missing)));
            return;
        }
        titleText.setText(camera.bedName);
        startStream();
        refreshControls();
    }

    @Override
    public void onDestroy() {
        refreshHandler.removeCallbacks(refreshTask);
        stopStream();
        super.onDestroy();
    }

    /** The address of the camera's stream. */
    public final String getStreamUrl() {
        if (camera.mobileUrl != null && !camera.mobileUrl.isEmpty()) {
            return camera.mobileUrl;
        }
        return camera.detailUrl != null && !camera.detailUrl.isEmpty() ? camera.detailUrl : camera.homeUrl;
    }

    /** Starts showing the camera's stream, if a camera is known. */
    public final void startStream() {
        if (camera == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        String url = getStreamUrl();
        Logger2.verbose("WebCamActivity", "startStream: " + url);
        if (url.regionMatches(true, 0, "http", 0, 4)) {
            surfaceView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
            Style source = new Style();
            source.value = url;
            source.desc = camera.user;
            source.color = camera.password;
            WebCamHolder holder = new WebCamHolder();
            holder.activity = this;
            MjpegStreamThread thread = new MjpegStreamThread(source, holder);
            holder.thread = thread;
            streamHolder = holder;
            thread.start();
        } else {
            iconView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            if (!surfaceView.getHolder().getSurface().isValid()) {
                return;
            }
            MediaPlayer player = new MediaPlayer();
            mediaPlayer = player;
            player.setOnErrorListener(new PlayerErrorListener(this));
            player.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    mp.start();
                    updateVolume();
                }
            });
            try {
                player.setDisplay(surfaceView.getHolder());
                player.setDataSource(this, Uri.parse(url));
                player.prepareAsync();
            } catch (Exception e) {
                Logger2.error("WebCamActivity", "startStream: " + e.getMessage());
                showError(new UMSError(e.getMessage()));
            }
        }
    }

    /** Stops the stream; the last picture stays on screen. */
    public final void stopStream() {
        WebCamHolder holder = streamHolder;
        streamHolder = null;
        if (holder != null && holder.thread != null) {
            holder.thread.running = false;
            holder.thread = null;
        }
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            mediaPlayer = null;
            player.release();
        }
        progressBar.setVisibility(View.GONE);
    }

    public final void scheduleRefresh() {
        refreshHandler.removeCallbacks(refreshTask);
        if (refreshInterval > 0 && refreshInterval != REFRESH_PAUSED) {
            refreshHandler.postDelayed(refreshTask, refreshInterval * 1000L);
        }
    }

    /** Applies the sound setting to the player and its button. */
    public final void updateVolume() {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            float volume = isSoundOn && !muted ? 1f : 0f;
            player.setVolume(volume, volume);
        }
        volumeButton.setImageResource(isSoundOn && !muted ? R.drawable.ic_volume_on_white_24dp : R.drawable.ic_volume_off_white_24dp);
    }

    public final void selectRadioButton(RadioButton button) {
        if (button != null) {
            button.setChecked(true);
        }
    }

    /** The volume button shows only while a player plays sound. */
    public final void refreshControls() {
        volumeButton.setVisibility(mediaPlayer != null ? View.VISIBLE : View.GONE);
        updateVolume();
    }

    public final String getErrorText(UMSError error) {
        String message = error != null ? error.getMessage() : null;
        return message != null && !message.isEmpty() ? message : getString(R.string.webcam_stream_unavailable);
    }

    /** Stops the stream and tells the user why; the screen closes on OK. */
    public final void showError(UMSError error) {
        runOnUiThread(new DispatchRunnable(1, this, error != null ? error.getMessage() : null));
    }
}
