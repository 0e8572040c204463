package app.voice.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.commonlib.ui.UMSSeekBar;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One voice message in the list, with the row state and the player views bound to it while its
 * row is expanded.
 */
public final class VoiceMessageItem {
    public VoiceMessage message;
    public boolean expanded = false;
    public boolean available = true;
    public final AtomicBoolean downloading = new AtomicBoolean(false);
    public final AtomicBoolean loadingFlag = new AtomicBoolean(false);
    public UMSSeekBar seekBar;
    public ImageView playButton;
    public View progressView;
    public TextView positionText;
    public TextView durationText;
}
