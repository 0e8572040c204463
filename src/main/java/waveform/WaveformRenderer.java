/*
 * Draws a sweeping trace. setSamples writes incoming samples into a ring of pending points at
 * ring.y. The loop in run takes them at ring.x, erases the columns ahead, and draws a line from
 * the previous sample into an offscreen bitmap, which it copies to the surface with a cursor
 * strip. The first setSamples call after the size is known allocates the bitmaps and rings and
 * sets ready; later calls add points. Pending points are paced to finish by the time passed to
 * setSamples, and a clear request makes run drop all buffers so the next packet sets them up
 * again.
 */
package waveform;

import app.backpress.GestureOffset;
import app.device.DeviceUtils;
import app.scan2.Coordinate;
import app.scan2.DisplayStyle;
import app.scan2.FloatRange2;
import app.scan2.StyleSpec;
import app.scan2.WaveformInfo;

import waveform.WaveformViewManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dorsaza.app.digistatmobile.modules.waveform.rendering.ui.WaveformView;

import java.util.Iterator;

/**
 * Renderer that draws a scrolling waveform into an offscreen bitmap and
 * copies it to the surface.
 */
public final class WaveformRenderer extends WaveformThread{
	/** Screen buffers. */
	public Bitmap waveBitmap;
	public Canvas canvas;
	public Bitmap peakColumn;
	public Bitmap cursorBitmap;
	/**
	 * One flag per column, set once the column is erased so a sweep erases it only once.
	 */
	public boolean[] dirty;

	/** Ring buffer state. */
	public StyleSpec[] drawnPoints;
	/**
	 * Both rings hold frequency*scale slots; mode 1 marks a slot waiting to be drawn and 2 a drawn
	 * one, and drawnPoints keeps each drawn value as the start of the next segment.
	 */
	public StyleSpec[] pendingPoints;
	public Coordinate ring;

	/** Timing and scaling. */
	public long lastTime;
	public float yScale;
	public float xScale;
	/** Paint tooling. */
	public Paint linePaint;
	public Paint fillPaint;
	/** Sample timing tracking. */
	public long frameTime;
	public int pendingShift;
	/**
	 * Column of the read index on the previous pass.
	 */
	public int lastPos;
	public boolean cleared;
	/** First sample packet and the time it was applied. */
	public WaveformInfo lastData;
	public long lastDataTime;
	/** Colors for painting. */
	public int defaultColor;
	public int gridColor;
	public int lineColor;
	public int backgroundColor;
	/**
	 * With a style, each non-empty color string that Color.parseColor accepts replaces its
	 * default, and a rejected one keeps it; all three strings must be non-null.
	 */
	public WaveformRenderer(int value, DisplayStyle p) {
		super(value);
		waveBitmap = null;
		canvas = null;
		peakColumn = null;
		cursorBitmap = null;
		dirty = null;
		drawnPoints = null;
		pendingPoints = null;
		ring = new Coordinate(0);
		lastTime = 0L;
		yScale = 0.0f;
		xScale = 0.0f;
		linePaint = new Paint();
		fillPaint = new Paint();
		frameTime = 0L;
		pendingShift = 0;
		lastPos = 0;
		cleared = false;
		lastData = null;
		lastDataTime = 0L;
		defaultColor = 0xFF4A90E2;
		gridColor = 0xFF4A90E2;
		lineColor = Color.BLACK;
		backgroundColor = Color.WHITE;

		if (p != null) {
			this.backgroundColor = Color.WHITE;
			if (!p.backColor.isEmpty()) {
				try {
					this.backgroundColor = Color.parseColor(p.backColor);
				} catch (Exception ex) {
					this.backgroundColor = Color.WHITE;
				}
			}

			this.lineColor = Color.BLACK;
			if (!p.foreColor.isEmpty()) {
				try {
					this.lineColor = Color.parseColor(p.foreColor);
				} catch (Exception ex) {
					this.lineColor = Color.BLACK;
				}
			}

			this.gridColor = defaultColor;
			if (!p.cursorColor.isEmpty()) {
				try {
					this.gridColor = Color.parseColor(p.cursorColor);
				} catch (Exception ex) {
					this.gridColor = defaultColor;
				}
			}
		}
	}
	/** Updates the value range from a configured range, or else from the samples. */
	public final void updateRange(WaveformInfo data) {
		// A configured range applies when an entry's offsetX/offsetY equal the parsed
		// deviceId/paramId. Both ids must parse as integers, and the last matching entry
		// wins.
		boolean ds = false;
		if (this.ranges != null && !this.ranges.isEmpty()) {
			Iterator it = this.ranges.iterator();
			while (it.hasNext()) {
				GestureOffset df = (GestureOffset)it.next();
				if (Integer.parseInt(data.deviceId) == df.offsetX
						&& Integer.parseInt(data.paramId) == df.offsetY) {
					this.bounds.minValue = df.scaleX;
					this.bounds.maxValue = df.scaleY;
					ds = true;
				}
			}

		}
		if (!ds) {
			// Without a configured range the bounds only widen until a clear request: minValue
			// rises to the largest scaled sample and maxValue falls to the smallest, e.g. bounds
			// 3..3 and samples 1 and 6 at multiplier 1 give 6, 1 and value 5.
			for (int i = 0; i < data.data.length; ++i) {
				float v2 = data.data[i] * data.multiplier;
				if (this.bounds.minValue < v2) {
					this.bounds.minValue = v2;
				}
				if (this.bounds.maxValue > v2) {
					this.bounds.maxValue = v2;
				}
			}
		}
		this.bounds.value = this.bounds.minValue - this.bounds.maxValue;
	}

	/** Converts logical sample position to ring-buffer column. */
	public final int logicalToPhysicalX(int i) {
		// Example: xScale 0.5, offset 100, width 400 and index 700 give (350+100)%400 = 50; a
		// negative product is clamped to 0 before the shift.
		int x = (int) ((float) i * this.xScale);
		if (x < 0) {
			x = 0;
		}
		return (x + this.offset) % this.width;
	}

	public final void setSamples(WaveformInfo info, long fd) {
		frameTime = fd;

		if (ready) {
			updateRange(info);
			yScale = ((float) height) / bounds.value;
			xScale = ((float) width) / (info.frequency * scale);
			// The next packet after setup counts as early when it arrives within 80% of the setup
			// packet's duration, e.g. 250 samples at 250 Hz last 1 s, so within 800 ms.
			if (lastData != null) {
				float ratio = ((float) (lastData.data.length)) / lastData.frequency;
				boolean recent = (long) (ratio * 1000.0F) * 0.8 + lastDataTime > System
						.currentTimeMillis();
				if (recent) {
					// An early packet overwrites slots from index 0 instead of appending, and
					// ring.y does not move.
					for (int i = 0; i < info.data.length; ++i) {
						float f1 = info.multiplier;
						float f2 = info.data[i];
						pendingPoints[i % pendingPoints.length].spacing = f1;
						pendingPoints[i % pendingPoints.length].width = f2;
						pendingPoints[i % pendingPoints.length].mode = 1;
					}
				} else {
					for (int i = 0; i < info.data.length; ++i) {
						pushPoint(info.multiplier, info.data[i]);
					}
				}
				lastData = null;
				lastDataTime = 0;
			} else {
				for (int i = 0; i < info.data.length; ++i) {
					pushPoint(info.multiplier, info.data[i]);
				}
			}
			return;
		}
		if (width == -1 || height == -1 || scale == 0) {
			return;
		}
		dirty = new boolean[width];
		for (int i = 0; i < dirty.length; ++i) {
			dirty[i] = false;
		}

		if (DeviceUtils.isLowResolution()) {
			linePaint.setStrokeWidth(1.5f);
		} else {
			linePaint.setStrokeWidth(4);
		}
		linePaint.setColor(lineColor);
		fillPaint.setStrokeWidth(0.5f);
		fillPaint.setAntiAlias(false);
		fillPaint.setColor(backgroundColor);

		updateRange(info);

		yScale = ((float) height) / bounds.value;
		xScale = ((float) width) / (info.frequency * scale);

		waveBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		peakColumn = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
		peakColumn.eraseColor(backgroundColor);

		cursorBitmap = Bitmap
				.createBitmap(10, height, Bitmap.Config.ARGB_8888);
		cursorBitmap.eraseColor(gridColor);
		for (int i = 0; i < height; ++i) {
			cursorBitmap.setPixel(6, i, Color.WHITE);
			cursorBitmap.setPixel(7, i, Color.WHITE);
			cursorBitmap.setPixel(8, i, Color.WHITE);
			cursorBitmap.setPixel(9, i, Color.WHITE);
		}
		canvas = new Canvas(waveBitmap);
		canvas.drawColor(backgroundColor);

		// Example: 250 Hz over 4 s gives 1000 slots, and with width 1000 xScale is 1 column per
		// sample.
		pendingPoints = new StyleSpec[info.frequency * scale];
		for (int i = 0; i < pendingPoints.length; ++i) {
			pendingPoints[i] = new StyleSpec();
		}
		drawnPoints = new StyleSpec[info.frequency * scale];
		for (int i = 0; i < drawnPoints.length; ++i) {
			drawnPoints[i] = new StyleSpec();
		}

		ring.y = 0;
		for (int i = 0; i < info.data.length; ++i) {
			pushPoint(info.multiplier, info.data[i]);
		}

		ring.x = (0);

		// The first view with a known key sets a common start time for all views.
		if (registry != null) {
			WaveformViewManager manager = (WaveformViewManager) registry.target;
			if (manager.views.containsKey(waveformKey) && !manager.started) {
				manager.startTime = System.currentTimeMillis();
				Iterator iterator = manager.views.values().iterator();
				while (iterator.hasNext()) {
					((WaveformView) iterator.next()).getRenderer().startTime = manager.startTime;
				}
				manager.started = true;
			}
		}

		// Example: scale 4 and 5000 ms elapsed give 1000/4000 of 1000 slots, so index 250, column
		// 250 with xScale 1 and offset 0.
		int elapsed = (int) (System.currentTimeMillis() - startTime);
		int period = scale * 1000;
		offset = logicalToPhysicalX((int) ((float) (elapsed % period) / period * pendingPoints.length));
		lastData = info;
		lastDataTime = System.currentTimeMillis();
		ready = true;
	}

	/**
	 * Callers pass the multiplier as value and the raw sample as time; a full ring wraps and
	 * overwrites slots whether drawn or not, and calls before setup are ignored.
	 */
	public final void pushPoint(float value, float time) {
		if (pendingPoints == null) {
			return;
		}
		pendingPoints[ring.y].spacing = (value);
		pendingPoints[ring.y].width = (time);
		pendingPoints[ring.y].mode = (1);
		++ring.y;
		if (ring.y == pendingPoints.length) {
			ring.y = 0;
		}
	}

	@Override
	public final void run() {
		while (running) {
			int drawMax;

			if (holder == null || !holder.getSurface().isValid() || width == -1
					|| height == -1) {
				continue;
			}
			if (!cleared) {
				// This canvas is the surface's; the field canvas draws into waveBitmap.
				Canvas canvas = holder.lockCanvas();
				canvas.drawColor(backgroundColor);
				holder.unlockCanvasAndPost(canvas);
				cleared = true;
				lastTime = System.currentTimeMillis();
			} else {
				if (!ready) {
					lastTime = System.currentTimeMillis();
					if (!clearRequested) {
						continue;
					}
				}
				// Resets every field that setup fills, including bounds and offset, and drops
				// ready so the next packet runs setup again.
				if (clearRequested) {
					startTime = 0;
					offset = 0;
					bounds = new FloatRange2();
					canvas = null;
					if (waveBitmap != null) {
						waveBitmap.recycle();
						waveBitmap = null;
					}
					if (peakColumn != null) {
						peakColumn.recycle();
						peakColumn = null;
					}
					if (cursorBitmap != null) {
						cursorBitmap.recycle();
						cursorBitmap = null;
					}
					dirty = null;
					drawnPoints = null;
					pendingPoints = null;
					ring = new Coordinate(0);
					lastTime = 0;
					yScale = 0.0f;
					xScale = 0.0f;
					linePaint = new Paint();
					fillPaint = new Paint();
					frameTime = 0;
					pendingShift = 0;
					lastPos = 0;
					lastData = null;
					lastDataTime = 0;
					clearRequested = false;
					ready = false;
					continue;
				}
				float dt = System.currentTimeMillis() - lastTime;

				int firstDirty = logicalToPhysicalX(ring.x);
				// A read column behind the previous one means a new sweep, so every column may be
				// erased again.
				if (firstDirty < lastPos) {
					for (int i = 0; i < dirty.length; ++i) {
						dirty[i] = false;
					}
				}
				lastPos = firstDirty;

				if (pendingShift > 0) {
					int i = logicalToPhysicalX(ring.x);
					int j = logicalToPhysicalX(ring.x + pendingShift - 1);

					if (j < i) {
						for (int k = i; k < width; ++k) {
							canvas.drawBitmap(peakColumn, k, 0, null);
							dirty[k] = true;
						}
						for (int k = 0; k < dirty.length; ++k) {
							dirty[k] = false;
						}
						for (int k = 0; k < j; ++k) {
							canvas.drawBitmap(peakColumn, k, 0, null);
							dirty[k] = true;
						}
					} else {
						for (int k = i; k < j; ++k) {
							canvas.drawBitmap(peakColumn, k, 0, null);
							dirty[k] = true;
						}
					}

					offset = (offset + (int) (pendingShift * xScale)) % width;
					pendingShift = 0;
					lastTime = System.currentTimeMillis();
				}

				// Example: length 1000, x 990 and y 10 give drawMax 20.
				if (ring.y >= ring.x) {
					drawMax = ring.y - ring.x;
				} else {
					drawMax = ring.y
							+ (pendingPoints.length - ring.x);
				}

				if (drawMax != 0) {
					long dt2 = frameTime - lastTime;
					if (dt2 < 0) {
						dt2 = 0;
					}
					// Milliseconds per pending sample so they end by frameTime: 20 pending and
					// frameTime 100 ms after lastTime give 5, and dt 16 draws three samples (16,
					// 11, 6 exceed 5). If frameTime has passed, threshold is 0 and any positive dt
					// draws until a slot that is not pending.
					float threshold = (float) dt2 / drawMax;

					while (dt > threshold) {
						dt -= threshold;

						StyleSpec back = drawnPoints[ring.x];
						StyleSpec front = pendingPoints[ring.x];

						int i = logicalToPhysicalX(ring.x);
						int j = logicalToPhysicalX(ring.x + 1);

						// Erases from this sample's column to the next, in two parts when the
						// strip wraps past width.
						if (j < i) {
							for (int k = i; k < width; ++k) {
								if (!dirty[k]) {
									canvas.drawBitmap(peakColumn, k, 0, null);
									dirty[k] = true;
								}
							}
							for (int k = 0; k <= j; ++k) {
								if (!dirty[k]) {
									canvas.drawBitmap(peakColumn, k, 0, null);
									dirty[k] = true;
								}
							}
						} else {
							for (int k = i; k <= j; ++k) {
								if (!dirty[k]) {
									canvas.drawBitmap(peakColumn, k, 0, null);
									dirty[k] = true;
								}
							}
						}

						if (front.mode != 1) {
							lastTime = System.currentTimeMillis();
							break;
						}
						back.width = (front.width);
						back.spacing = (front.spacing);
						// Rows count up from the bottom with maxValue there: height 200, yScale
						// 20, maxValue 0 and sample 2 at multiplier 1 give row 199-40 = 159.
						int fi = height
								- 1
								- ((int) (front.width * front.spacing * yScale) - (int) (bounds.maxValue * yScale));
						i = logicalToPhysicalX(ring.x);
						// Column 0 or slot 0 gets a single point; if the previous column lies
						// right of this one, the line starts at column 0.
						if (i != 0 && ring.x != 0) {
							back = drawnPoints[ring.x - 1];
							int fi2 = height
									- 1
									- ((int) (back.width * back.spacing * yScale) - (int) (bounds.maxValue * yScale));
							int back2 = logicalToPhysicalX(ring.x - 1);
							if (back2 > i) {
								back2 = 0;
							}
							canvas.drawLine(back2, fi2, i, fi, linePaint);
						} else {
							canvas.drawPoint(i, fi, linePaint);
						}
						front.mode = 2;
						++ring.x;
						if (ring.x == drawnPoints.length) {
							ring.x = 0;
						}
						lastTime = System.currentTimeMillis();
					}
				} else {
					lastTime = System.currentTimeMillis();
				}

				// The 30 ms pause only follows a successful lock.
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.drawBitmap(waveBitmap, 0, 0, null);
					canvas.drawBitmap(cursorBitmap,
							logicalToPhysicalX(ring.x - 1), 0, null);
					holder.unlockCanvasAndPost(canvas);
					try {
						Thread.sleep(30);
					} catch (InterruptedException ex) {
					}
				}
			}

		}
	}

	/**
	 * Leaves every field of this class at its Java default, so ring, both paints and the colors
	 * are unset.
	 */
	public WaveformRenderer(int value) {
		super(value);
	}
}
