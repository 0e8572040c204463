/*
 * Maps data values to pixel positions in a width by height area and sets colors for drawing into a
 * canvas. Both mapping methods take an offset and a span from bounds, so bounds, width and height
 * must be set before either is called. configure stores the colors, swaps in a new stroke paint
 * only when a paint already exists, and fills the canvas with the background color when a canvas
 * is present.
 */
package chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import app.geometry.AffineMatrix;

public final class ChartRenderer {
   public Bitmap buffer;
   public int height;
   public Canvas canvas;
   public SurfaceHolder surfaceHolder;
   public int backgroundColor;
   public AffineMatrix bounds;
   public int color;
   public Paint paint;
   public int width;

   /**
    * translateX is subtracted as the offset and translateY divides as the span: with offset 0,
    * span 10 and width 200, value 5 maps to 100, while value -1 maps to -20 and is raised to 0.
    */
   public final int xToPixel(double value) {
      AffineMatrix range = this.bounds;
      int pixel = (int)((value - range.translateX) * (double)this.width / range.translateY);
      int clamped = pixel;
      if (pixel < 0) {
         clamped = 0;
      }

      return clamped;
   }

   /**
    * skewY is the offset and skewX the span: with offset 0, span 10 and height 100, value 2.5
    * gives row 25, flipped to 74; value 12 clamps to 99 and ends at row 0.
    */
   public final int yToPixel(double value) {
      AffineMatrix range = this.bounds;
      double fraction = (value - range.skewY) / range.skewX;
      int rows = this.height;
      int pixel = (int)(fraction * (double)rows);
      if (pixel >= rows) {
         pixel = rows - 1;
      }

      // Canvas rows grow downward, so the value axis is flipped
      int lastRow = rows - 1;
      return lastRow - (pixel < 0 ? 0 : pixel);
   }

   public final void configure(int color, int backgroundColor) {
      this.color = color;
      this.backgroundColor = backgroundColor;
      if (this.paint != null) {
         Paint newPaint = new Paint();
         newPaint.setColor(this.color);
         newPaint.setStrokeWidth(3.0F);
         newPaint.setStyle(Paint.Style.STROKE);
         this.paint = newPaint;
      }

      Canvas target = this.canvas;
      if (target != null) {
         target.drawColor(this.backgroundColor);
      }

   }
}
