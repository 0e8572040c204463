/*
 * Wraps a SeekBar in an inflated layout with a second view whose width shows how much of the media
 * has been listened to. mintListenedOffset is the furthest position reached through update; in
 * strict mode, the default, user drags and safeUpdate cannot go past it. Every setProgress also
 * records the position as mintStartOffset and resizes the listened view. The bar's own listener
 * callbacks clamp drags and, when a drag ends on a different value, pass it to an
 * IOnUserProgressChange. Thumb and progress colors come from styled attributes, with a highlight
 * color as the default.
 */
package com.dorsaza.commonlib.ui;

import app.archive.Logger2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.dorsaza.app.digistatmobile.R;

import java.util.Locale;

// Seek Bar ===================================================================================
@SuppressWarnings("unused")
public class UMSSeekBar extends FrameLayout implements SeekBar.OnSeekBarChangeListener {
	private static final String TAG = UMSSeekBar.class.getSimpleName();

	private SeekBar mobjSeekBar = null;

	private View mobjSeekListenedView = null;
	private View mobjSeekBackgroundView = null;

	private int mintListenedOffset = 0;
	private int mintStartOffset = 0;  // start from

	private boolean mbolStrictMode = true;  // restrict seeking to the listened part

	/**
	 * Each constructor replaces these with resolved color values before init applies them as color
	 * filters.
	 */
	private int resColorProgressDot = R.color.ums_cm_bg_highlight_light;
	private int resColorLeftOfProgressDot = R.color.ums_cm_bg_highlight_light;

	// to call back for changing
	private IOnUserProgressChange mobjUserProgressChangeListener;
	/**
	 * Progress at the start of a drag, compared at its end to decide whether to notify.
	 */
	private int mintStartTrackingValue = -1;

	public UMSSeekBar(final Context context) {
		super(context);

		resColorProgressDot = context.getResources().getColor(R.color.ums_cm_bg_highlight_light);
		resColorLeftOfProgressDot = context.getResources().getColor(R.color.ums_cm_bg_highlight_light);
		init();
	}

	public UMSSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		applyColors(context, attrs);
		init();
	}

	public UMSSeekBar(final Context context, final AttributeSet attrs, final int attrStyle) {
		super(context, attrs, attrStyle);

		applyColors(context, attrs);
		init();
	}

	@SuppressLint("ResourceAsColor")
	private void applyColors(Context context, AttributeSet attrs) {
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UMSSeekBar, 0, 0);
		try {
			// Both colors fall back to the highlight color when the attribute is absent.
			resColorProgressDot = array.getColor(R.styleable.UMSSeekBar_ums_seek_progress_dot_color, context.getResources().getColor(R.color.ums_cm_bg_highlight_light));
			resColorLeftOfProgressDot = array.getColor(R.styleable.UMSSeekBar_ums_seek_left_of_progress_dot_color, context.getResources().getColor(R.color.ums_cm_bg_highlight_light));
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Recycled in finally so the TypedArray is released even if reading fails.
			array.recycle();
		}
	}

	// UMSSeekBar =================================================================================
	@SuppressLint("ResourceAsColor")
	private void init() {
		Logger2.verbose(TAG, String.format("init: thumb red color=%d", resColorProgressDot));

		inflate(getContext(), R.layout.ums_cmp_seek_bar, this);

		mobjSeekBar = (SeekBar) findViewById(R.id.id_lay_seek);
		mobjSeekListenedView = findViewById(R.id.id_sek_listened);
		mobjSeekBackgroundView = findViewById(R.id.id_seek_background);

		mobjSeekBar.setOnSeekBarChangeListener(this);

		// SRC_ATOP tints only the drawables' drawn pixels, so their shapes are kept.
		mobjSeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(resColorLeftOfProgressDot, PorterDuff.Mode.SRC_ATOP));
		mobjSeekBar.getThumb().setColorFilter(new PorterDuffColorFilter(resColorProgressDot, PorterDuff.Mode.SRC_ATOP));
	}

	private void updateBackgroundView() {
		int width = mobjSeekBackgroundView.getWidth();
		int length = mobjSeekBar.getMax();

		double factor = ((double)width) / length;
		// Works out to width * listened / max: for width 600, max 60000 and listened 15000, 0.01 *
		// (15000 - 60000) + 600 = 150 px. Before layout getWidth is 0, so with a positive max the
		// result is 0.
		int max = (int) (factor * (mintListenedOffset - length) + width);

		ViewGroup.LayoutParams params = mobjSeekListenedView.getLayoutParams();
		params.width = max;
		mobjSeekListenedView.setLayoutParams(params);
	}
	// --------------------------------------------------------------------------------------------
	public int getListenedOffset() {
		return mintListenedOffset;
	}

	public int getMax() {
		return mobjSeekBar.getMax();
	}

	public int getProgress() {
		return mobjSeekBar.getProgress();
	}

	public int getStartOffset() {
		return mintStartOffset;
	}

	public void initialize(int mediaLength) {
		// setMax comes first so the bar does not clamp a start offset against the old max; the
		// offset is then reapplied as progress.
		setMax(mediaLength);

		if (mintStartOffset > 0) {
			setProgress(mintStartOffset);
		}

		updateBackgroundView();
	}

	@Override // SeekBar.OnSeekBarChangeListener
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Logger2.verbose(TAG, String.format(Locale.getDefault(), "onProgressChanged %d", progress));

		// Only drags are handled; the setProgress calls here reach this method again with fromUser
		// false, so they do not recurse.
		if (fromUser) {
			if (!mbolStrictMode) {
				update(progress);  // free seek
			} else if (progress > mintListenedOffset) {
				setProgress(mintListenedOffset);
			}
		}
	}

	@Override // SeekBar.OnSeekBarChangeListener
	public void onStartTrackingTouch(SeekBar seekBar) {
		mintStartTrackingValue = seekBar.getProgress();
	}

	@Override // SeekBar.OnSeekBarChangeListener
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mobjUserProgressChangeListener != null) {
			// The assignment records the drop point as the start offset, but only when a listener
			// is set; the listener is called only if the value differs from where the drag began.
			if((mintStartOffset = mobjSeekBar.getProgress()) != mintStartTrackingValue) {
				mobjUserProgressChangeListener.onUserProgressChange(mobjSeekBar.getProgress());
			}
		}
	}

	public void reset() {
		mintListenedOffset = 0;
		mintStartOffset = 0;

		ViewGroup.LayoutParams params = mobjSeekListenedView.getLayoutParams();
		params.width = 0;

		// Calls the SeekBar directly, bypassing setProgress, so mintStartOffset stays 0.
		mobjSeekBar.setProgress(0);

		mobjSeekListenedView.setLayoutParams(params);
		updateBackgroundView();
	}

	public void safeUpdate(int progress) {
		// Strict mode clamps to the listened offset without raising it; free mode goes through
		// update, which clamps to max and may raise the listened offset.
		if (!mbolStrictMode) {
			update(progress);  // free seek
		} else if (progress > mintListenedOffset) {
			setProgress(mintListenedOffset);
		} else {
			setProgress(progress);
		}
	}

	public void setListenedOffset(int offset) {
		mintListenedOffset = offset;
		// Resizes the listened view immediately; the new offset may be lower than the old one.
		updateBackgroundView();
	}

	public void setMax(int max) {
		mobjSeekBar.setMax(max);
	}

	public void setProgress(int progress) {
		mobjSeekBar.setProgress(progress);
		// Every progress change also becomes the start offset, which the media wrapper reads in
		// onMediaReady to decide where playback resumes.
		mintStartOffset = progress;

		updateBackgroundView();
	}

	public void setStartOffset(int offset) {
		mintStartOffset = offset;
		setProgress(offset);
	}

	public void setStrictMode(boolean bolStrict) {
		mbolStrictMode = bolStrict;
	}

	public void setUserProgressChangeListener(IOnUserProgressChange listener) {
		mobjUserProgressChangeListener = listener;
	}

	public void update(final int newValue) {
		// the listened offset only ever increases
		int position = newValue > getMax() ? getMax() : newValue;

		if (position >= mintListenedOffset) mintListenedOffset = position;
		setProgress(position);
	}
	// notifies a progress change made by the user
	public interface IOnUserProgressChange {
		/**
		 * Receives the bar's value after a user drag that changed it.
		 */
		void onUserProgressChange(int progress);
	}
}
