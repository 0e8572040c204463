package waveform;

import app.clicks.DispatchingCallback;

import app.scan2.FloatRange2;

import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * Base render loop for waveform surfaces. Holds the state shared with the
 * concrete renderers.
 */
public abstract class WaveformThread implements Runnable {

	/** Seconds of signal shown across the view. */
	public final int scale;
	/** Render loop flag. */
	public volatile boolean running = false;

	/** SurfaceHolder provided by the view. */
	public SurfaceHolder holder = null;

	/**
	 * -1 means the surface size is unknown; setSamples and run wait until both are set.
	 */
	public int width = -1;
	public int height = -1;
	/**
	 * ready is set once setSamples has allocated buffers. clearRequested makes run free them and
	 * return to not-ready.
	 */
	public boolean ready = false;
	public boolean clearRequested = false;

	// Time tracking
	public long startTime = 0L;
	/** Column offset applied when mapping samples onto the bitmap. */
	public int offset = 0;

	// Data state
	public String waveformKey = "";
	public DispatchingCallback registry = null;
	public FloatRange2 bounds = new FloatRange2();
	public ArrayList ranges;
	/**
	 * A scale of 0 keeps setSamples from ever allocating buffers.
	 */
	public WaveformThread(int value) {
		this.scale = value;
	}
}
