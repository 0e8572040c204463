/*
 * Keeps the surface's size and the waveform name, and copies them with the surface holder into the
 * fields of the attached WaveformThread. surfaceChanged updates the size on the renderer if one is
 * attached. setRenderer copies whatever size is known at that moment, so a renderer attached
 * before the first surfaceChanged starts at -1 by -1 until the surface reports its size.
 */
package com.dorsaza.app.digistatmobile.modules.waveform.rendering.ui;

import waveform.WaveformThread;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WaveformSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public Thread renderThread			= null;
	public String waveformName			= "";

	/**
	 * -1 marks a size that surfaceChanged has not yet reported.
	 */
	public int surfaceWidth				= -1;
	public int surfaceHeight			= -1;

	public WaveformThread renderer		= null;

	public WaveformThread getRenderer() {
		return renderer;
	}

	/**
	 * renderer must be non-null, since its fields are written at once.
	 */
	public void setRenderer(WaveformThread renderer) {
		this.renderer = renderer;
		this.renderer.width = surfaceWidth;
		this.renderer.height = surfaceHeight;
		this.renderer.holder = this.getHolder();
		this.renderer.waveformKey = waveformName;
	}

	public WaveformSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;

		if (renderer != null) {
			renderer.width = surfaceWidth ;
			renderer.height = surfaceHeight;
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void setWaveformName(String name){
		this.waveformName = name;

		if(getRenderer() != null){
			getRenderer().waveformKey = name;
		}
	}
}
