package com.dorsaza.commonlib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal progress bar: the part done is filled with the progress colour over the view's
 * background.
 */
public class ChromeProgressBar extends View {

    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int progress = 0;
    public int maxProgress = 0;

    public ChromeProgressBar(Context context) {
        super(context);
    }

    public ChromeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setProgressColor(int color) {
        this.progressPaint.setColor(color);
        invalidate();
    }

    public final int getMaxProgress() {
        return this.maxProgress;
    }

    public final void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.maxProgress <= 0) {
            return;
        }
        float done = Math.min(1f, Math.max(0f, this.progress / (float) this.maxProgress));
        canvas.drawRect(0, 0, getWidth() * done, getHeight(), this.progressPaint);
    }
}
