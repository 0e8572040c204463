/*
 * Shows a dialog with two seek bars for picking a capture interval and a total duration. Each
 * bar's position is an index into the `intervals` or `durations` list of the owning `CLActivity`'s
 * collect options. Moving a bar rewrites its label. Confirm checks that the interval is shorter
 * than the duration and passes both values, times 60, to the listener. `onCreate` must run before
 * `onDurationsChanged` or `onIntervalsChanged`, since both use seek bars that are only assigned
 * there.
 */
package app.collect.dialog;

import app.dataset.Intervals;

import app.archive.Logger2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.FragmentActivity;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.collect.CLActivity;

import app.ui.util2.DateUtils2;

import java.util.Locale;

import app.util.ToastUtils;

public final class IntervalDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    public View cancelButton;
    public View confirmButton;
    public TextView durationLabel = null;
    public AppCompatSeekBar durationSeekBar;
    public TextView intervalLabel = null;
    public AppCompatSeekBar intervalSeekBar;
    public OnIntervalSelectedListener listener = null;
    public Intervals timing = null;

    public IntervalDialog(FragmentActivity activity) {
        super(activity);
        // Back and outside touches do not close the dialog, so only the two buttons can dismiss
        // it.
        setCancelable(false);
        setOwnerActivity(activity);
        // The owner must be a `CLActivity`; any other `FragmentActivity` fails this cast with a
        // `ClassCastException`.
        this.timing = ((CLActivity) activity).collectModule.collectOptions;
    }

    public final void onDurationsChanged() {
        Logger2.verbose("a", "onCLDurationsChanged: timing=" + this.timing);
        this.timing = ((CLActivity) getOwnerActivity()).collectModule.collectOptions;
        // The maximum is size minus one so every progress value from 0 to max is a valid list
        // index; four durations give a max of 3.
        this.durationSeekBar.setMax(this.timing.durations.size() - 1);
    }

    public final void onIntervalsChanged() {
        Logger2.verbose("a", "onCLIntervalsChanged: timing=" + this.timing);
        this.timing = ((CLActivity) getOwnerActivity()).collectModule.collectOptions;
        this.intervalSeekBar.setMax(this.timing.intervals.size() - 1);
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.cl_confirm) {
            // Progress is used directly as a list index, which holds because the maximum was set
            // from the list size.
            int interval = ((Integer) this.timing.intervals.get(this.intervalSeekBar.getProgress())).intValue();
            int duration = ((Integer) this.timing.durations.get(this.durationSeekBar.getProgress())).intValue();
            // An interval equal to or longer than the duration shows a toast and returns before
            // `dismiss`, so the dialog stays open for correction.
            if (interval >= duration) {
                CLActivity cLActivity = (CLActivity) getOwnerActivity();
                String string = getContext().getString(R.string.cl_dialog_invalid_parameters);
                ToastUtils.showToast(cLActivity, string);
                return;
            }
            OnIntervalSelectedListener onIntervalSelectedListener = this.listener;
            if (onIntervalSelectedListener != null) {
                // Entries are multiplied by 60 before being passed on, so entries of 5 and 30
                // reach the listener as 300 and 1800.
                onIntervalSelectedListener.onIntervalSelected(interval * 60, duration * 60);
            }
        }
        // Reached both for cancel and after a valid confirm, with or without a listener.
        dismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("a", "onCreate");
        // Must precede `setContentView`, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(1);
        setContentView(R.layout.dialog_interval);
        this.confirmButton = findViewById(R.id.cl_confirm);
        this.cancelButton = findViewById(R.id.cl_cancel);
        this.durationLabel = findViewById(R.id.cl_duration);
        this.intervalLabel = findViewById(R.id.cl_interval);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        AppCompatSeekBar findViewById = findViewById(R.id.cl_media_duration);
        this.durationSeekBar = findViewById;
        findViewById.setOnSeekBarChangeListener(this);
        AppCompatSeekBar findViewById2 = findViewById(R.id.cl_media_interval);
        this.intervalSeekBar = findViewById2;
        findViewById2.setOnSeekBarChangeListener(this);
        this.durationSeekBar.setMax(this.timing.durations.size() - 1);
        this.intervalSeekBar.setMax(this.timing.intervals.size() - 1);
        // Both bars start on the first entry of their lists.
        this.durationSeekBar.setProgress(0);
        this.intervalSeekBar.setProgress(0);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        if (id == R.id.cl_media_duration) {
            // The label is built from the list entry at the new progress, formatted as a duration
            // and placed into the localized label template.
            this.durationLabel.setText(String.format(Locale.getDefault(), getOwnerActivity().getString(R.string.cl_duration_label), new Object[]{DateUtils2.formatDuration(getContext(), ((Integer) this.timing.durations.get(progress)).intValue())}));
        } else if (id == R.id.cl_media_interval) {
            this.intervalLabel.setText(String.format(Locale.getDefault(), getOwnerActivity().getString(R.string.cl_interval_label), new Object[]{DateUtils2.formatDuration(getContext(), ((Integer) this.timing.intervals.get(progress)).intValue())}));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
