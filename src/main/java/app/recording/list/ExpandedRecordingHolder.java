/*
 * Holder for the expanded recording layout with the player controls.
 * RecordingAdapter.onCreateViewHolder fills these fields after construction, so each is null until
 * then. Binding copies seekBar, playButton, progressView and positionText onto the item.
 */
package app.recording.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorsaza.commonlib.ui.UMSSeekBar;

public final class ExpandedRecordingHolder extends RecordingHolder {
    public ImageView backwardButton;
    public ImageView deleteButton;
    public ImageView downloadButton;
    public ImageView forwardButton;
    public ImageView playButton;
    public TextView positionText;
    public View progressView;
    public ImageView restartButton;
    public UMSSeekBar seekBar;
    public View stopButton;

    public ExpandedRecordingHolder(@NonNull View itemView) {
        super(itemView);
    }
}
