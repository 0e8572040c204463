/*
 * Presents another luminance source with every luminance value inverted, while rotation and
 * re-inversion go back through the wrapped source.
 */
package app.barcode;

import com.google.zxing.LuminanceSource;

public final class InvertedLuminanceSource extends LuminanceSource {
   public final LuminanceSource source;

   public InvertedLuminanceSource(LuminanceSource source) {
      super(source.getWidth(), source.getHeight());
      this.source = source;
   }

   @Override
   public final byte[] getMatrix() {
      byte[] matrix = this.source.getMatrix();
      int length = this.getWidth() * this.getHeight();
      byte[] inverted = new byte[length];

      for(int i = 0; i < length; ++i) {
         // Each byte is read as unsigned 0 to 255 and mirrored, so 16 becomes 239 and 0 becomes
         // 255.
         inverted[i] = (byte)(255 - (matrix[i] & 255));
      }

      return inverted;
   }

   @Override
   public final byte[] getRow(int y, byte[] row) {
      // The inverted values are written into whatever array the wrapped source returns.
      row = this.source.getRow(y, row);

      for(int x = 0; x < this.getWidth(); ++x) {
         row[x] = (byte)(255 - (row[x] & 255));
      }

      return row;
   }

   @Override
   public final LuminanceSource invert() {
      // Inverting twice yields the original source rather than a second wrapper.
      return this.source;
   }

   @Override
   public final boolean isRotateSupported() {
      return this.source.isRotateSupported();
   }

   @Override
   public final LuminanceSource rotateCounterClockwise() {
      // The wrapped source does the rotation, and the result is wrapped again so it stays
      // inverted.
      return new InvertedLuminanceSource(this.source.rotateCounterClockwise());
   }
}
