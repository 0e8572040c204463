/*
 * Contract for encoding text into a bit matrix of a given format and size, with failures reported
 * as CheckedFailure.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public interface MatrixWriter {
   BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws CheckedFailure;
}
