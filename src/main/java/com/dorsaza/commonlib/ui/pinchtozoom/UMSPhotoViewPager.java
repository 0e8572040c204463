package com.dorsaza.commonlib.ui.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager for zoomable photos. attachToImageView makes a page's image zoom with two fingers, pan
 * with one while zoomed, and return to its fitted size on a double tap; while an image is zoomed
 * the pager does not turn the page. A pinch that ends outside the pager can make the touch
 * handling throw; such an event is dropped instead of ending the app.
 */
public class UMSPhotoViewPager extends ViewPager {

    public UMSPhotoViewPager(Context context) {
        super(context);
    }

    public UMSPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param maxZoom the largest zoom, as a multiple of the fitted size.
     */
    public final void attachToImageView(ImageView imageView, int maxZoom) {
        imageView.setOnTouchListener(new ZoomTouchListener(imageView, Math.max(1, maxZoom)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Zooms and pans one image through its image matrix, starting from the matrix that fits it.
     */
    static final class ZoomTouchListener implements View.OnTouchListener {
        private final ImageView imageView;
        private final float maxZoom;
        private final Matrix baseMatrix = new Matrix();
        private final Matrix zoomMatrix = new Matrix();
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;
        private ImageView.ScaleType baseScaleType = null;
        private float zoom = 1f;

        ZoomTouchListener(ImageView imageView, float maxZoom) {
            this.imageView = imageView;
            this.maxZoom = maxZoom;
            Context context = imageView.getContext();
            this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float next = Math.max(1f, Math.min(ZoomTouchListener.this.maxZoom, zoom * detector.getScaleFactor()));
                    startZooming();
                    zoomMatrix.postScale(next / zoom, next / zoom, detector.getFocusX(), detector.getFocusY());
                    zoom = next;
                    apply();
                    return true;
                }
            });
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (zoom <= 1f) {
                        return false;
                    }
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    reset();
                    return true;
                }
            });
        }

        private void startZooming() {
            if (this.baseScaleType == null) {
                this.baseScaleType = this.imageView.getScaleType();
                this.baseMatrix.set(this.imageView.getImageMatrix());
                this.zoomMatrix.reset();
                this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
            }
        }

        private void apply() {
            Matrix matrix = new Matrix(this.baseMatrix);
            matrix.postConcat(this.zoomMatrix);
            this.imageView.setImageMatrix(matrix);
        }

        private void reset() {
            this.zoom = 1f;
            this.zoomMatrix.reset();
            if (this.baseScaleType != null) {
                this.imageView.setScaleType(this.baseScaleType);
                this.baseScaleType = null;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            this.scaleDetector.onTouchEvent(event);
            this.gestureDetector.onTouchEvent(event);
            if (v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(this.zoom > 1f || event.getPointerCount() > 1);
            }
            return true;
        }
    }
}
