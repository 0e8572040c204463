/*
 * Inflates one of two row layouts, picked by DeviceUtils.isSh1(), then finds the name label, the
 * description label and the waveform surface by id. Name and renderer calls are passed on to those
 * views. Both layouts must hold all three ids, and the surface id must be a WaveformSurfaceView,
 * or the cast fails.
 */
package com.dorsaza.app.digistatmobile.modules.waveform.rendering.ui;

import app.device.DeviceUtils;
import waveform.WaveformThread;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dorsaza.app.digistatmobile.R;

public class WaveformView extends LinearLayout {

	public TextView nameView						= null;
	public TextView descView						= null;
	public WaveformSurfaceView surfaceView			= null;

	/**
	 * Null until setWaveformRenderer has been called.
	 */
	public WaveformThread getRenderer() {
		return surfaceView.getRenderer();
	}

	public WaveformView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (DeviceUtils.isSh1()) {
			inflater.inflate(R.layout.row_waveform_rpm, this);
		} else {
			inflater.inflate(R.layout.row_waveform_rp, this);
		}

		// get handles to views
		nameView = (TextView)findViewById(R.id.waveform_name);
		descView = (TextView)findViewById(R.id.waveform_desc);
		surfaceView = (WaveformSurfaceView)findViewById(R.id.waveform_surface);
	}

	/**
	 * The same text is shown as the label and used as the renderer's waveform key.
	 */
	public void setWaveformName(String desc) {
		nameView.setText(desc);
		surfaceView.setWaveformName(desc);
	}

	public void setWaveformDesc(String desc) {
		descView.setText(desc);
	}

	public void setWaveformRenderer(WaveformThread renderer) {
		surfaceView.setRenderer(renderer);
	}

	public void setFontColor(int color){
		nameView.setTextColor(color);
		descView.setTextColor(color);
	}
}
