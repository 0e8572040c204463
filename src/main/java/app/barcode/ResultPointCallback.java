/*
 * Callback that is handed each possible result point as it is found.
 */
package app.barcode;

import com.google.zxing.ResultPoint;

public interface ResultPointCallback {
   void foundPossibleResultPoint(ResultPoint point);
}
