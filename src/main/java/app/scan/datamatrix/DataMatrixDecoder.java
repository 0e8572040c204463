/*
 * Reads a Data Matrix symbol from a binarized image and returns its text, raw bytes, corner points
 * and metadata. With the PURE_BARCODE hint it treats the black bounding box as an axis-aligned
 * symbol and samples module centers directly. Without the hint, GridDetector supplies four
 * candidate corners, and transition counts pick out the solid L. The fourth corner is then shifted
 * outward, and a grid of the estimated size is sampled. Both paths pass the bits to zxing's
 * Decoder and build the same Result, adding byte segments and the error-correction level only when
 * the decoder supplied them.
 */
package app.scan.datamatrix;

import com.google.zxing.common.detector.MathUtils;
import detector2.GridDetector;
import detector2.PointPair;
import detector2.PointPairCountComparator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.datamatrix.decoder.Decoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class DataMatrixDecoder implements Reader {
   /**
    * Empty point array returned for pure-barcode results, where no corners are located; one shared
    * instance is enough because a zero-length array cannot change.
    */
   public static final ResultPoint[] NO_POINTS;
   /**
    * Reused for every call; reset has nothing to clear because this class keeps no state of its
    * own between calls.
    */
   public final Decoder decoder = new Decoder();

   static {
      NO_POINTS = new ResultPoint[0];
   }

   @Override
   public final void reset() {
   }

   @Override
   public final Result decode(BinaryBitmap bitmap) throws NotFoundException, ChecksumException, FormatException {
      // Passing no hints always selects the corner-detection path.
      return this.decode(bitmap, null);
   }

   @Override
   public final Result decode(BinaryBitmap bitmap, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
      Decoder matrixDecoder = this.decoder;
      DecoderResult decoded;
      ResultPoint[] points;
      if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
         // Pure barcode: derive the module size from the first black run and sample each module's center
         BitMatrix image = bitmap.getBlackMatrix();
         // A blank image gives null corners, and the image is rejected before any measuring.
         int[] topLeftOnBit = image.getTopLeftOnBit();
         int[] bottomRightOnBit = image.getBottomRightOnBit();
         if (topLeftOnBit == null || bottomRightOnBit == null) {
            throw NotFoundException.getNotFoundInstance();
         }

         int x = topLeftOnBit[0];
         int y = topLeftOnBit[1];
         int width;
         // Walks right along the first black row from the first black pixel, and the run length is
         // taken as one module. Example: black from x=10 to x=13 ends at x=14, so moduleSize is 4.
         while(true) {
            width = image.getWidth();
            if (x >= width || !image.get(x, y)) {
               break;
            }

            ++x;
         }

         // A run that reaches the image edge gives no module boundary, so the image is rejected.
         if (x == width) {
            throw NotFoundException.getNotFoundInstance();
         }

         int left = topLeftOnBit[0];
         int moduleSize = x - left;
         if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
         }

         int top = topLeftOnBit[1];
         int bottom = bottomRightOnBit[1];
         // Integer division drops a partial module: a box 41 pixels wide with moduleSize 4 gives
         // 10 columns.
         int matrixWidth = (bottomRightOnBit[0] - left + 1) / moduleSize;
         int matrixHeight = (bottom - top + 1) / moduleSize;
         if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.getNotFoundInstance();
         }

         // Sampling half a module in lands in each module's center, 2 pixels in for a 4-pixel
         // module, away from module edges.
         int nudge = moduleSize / 2;
         int sampleTop = top + nudge;
         int sampleLeft = left + nudge;
         BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);

         for(int row = 0; row < matrixHeight; ++row) {
            int sampleY = row * moduleSize + sampleTop;

            for(int column = 0; column < matrixWidth; ++column) {
               if (image.get(column * moduleSize + sampleLeft, sampleY)) {
                  bits.set(column, row);
               }
            }
         }

         // Checksum and format failures from zxing's Decoder propagate to the caller unchanged.
         decoded = matrixDecoder.decode(bits);
         points = NO_POINTS;
      } else {
         BitMatrix image = bitmap.getBlackMatrix();
         GridDetector dispatcher = new GridDetector(image);
         // The corner search must return at least four points, or the indexing below throws.
         ResultPoint[] corners = dispatcher.findCorners();
         ResultPoint pointA = corners[0];
         ResultPoint pointB = corners[1];
         ResultPoint pointC = corners[2];
         ResultPoint pointD = corners[3];
         // Measures the four candidate sides A–B, A–C, B–D and C–D; the diagonals A–D and B–C are
         // never measured.
         ArrayList transitions = new ArrayList<>(4);
         transitions.add(dispatcher.computeTransitions(pointA, pointB));
         transitions.add(dispatcher.computeTransitions(pointA, pointC));
         transitions.add(dispatcher.computeTransitions(pointB, pointD));
         transitions.add(dispatcher.computeTransitions(pointC, pointD));
         Collections.sort(transitions, new PointPairCountComparator());
         // The two sides with the fewest transitions form the solid "L" of the symbol
         PointPair lSideOne = (PointPair)transitions.get(0);
         PointPair lSideTwo = (PointPair)transitions.get(1);
         // Tallies how often each endpoint appears in the two chosen sides: a true L gives its
         // corner 2 and its two ends 1.
         HashMap pointCount = new HashMap<>();
         GridDetector.incrementPointCount(pointCount, lSideOne.first);
         GridDetector.incrementPointCount(pointCount, lSideOne.second);
         GridDetector.incrementPointCount(pointCount, lSideTwo.first);
         GridDetector.incrementPointCount(pointCount, lSideTwo.second);
         ResultPoint maybeTopLeft = null;
         ResultPoint sharedCorner = null;
         ResultPoint maybeBottomRight = null;
         for (Map.Entry entry : (Set<Map.Entry>) pointCount.entrySet()) {
            ResultPoint point = (ResultPoint)entry.getKey();
            // The corner shared by both sides of the "L" is counted twice
            if (((Integer)entry.getValue()).intValue() == 2) {
               sharedCorner = point;
               continue;
            }

            // Of the once-counted ends, the first one seen goes to maybeTopLeft, and any later one
            // overwrites maybeBottomRight. Their real roles are fixed by orderBestPatterns below.
            if (maybeTopLeft == null) {
               maybeTopLeft = point;
               continue;
            }

            maybeBottomRight = point;
         }

         // Sides that share no corner, or a map with a missing role, cannot form an L, so the
         // image is rejected.
         if (maybeTopLeft == null || sharedCorner == null || maybeBottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
         }

         ResultPoint[] orderedCorners = new ResultPoint[]{maybeTopLeft, sharedCorner, maybeBottomRight};
         // zxing reorders the three points so that the right-angle corner sits at index 1 and the
         // other two follow a fixed winding. Here that gives bottom-right, bottom-left and
         // top-left.
         ResultPoint.orderBestPatterns(orderedCorners);
         ResultPoint bottomRight = orderedCorners[0];
         ResultPoint bottomLeft = orderedCorners[1];
         ResultPoint topLeft = orderedCorners[2];
         // pointA becomes the top-right corner: the one not on the "L"
         if (pointCount.containsKey(pointA)) {
            if (!pointCount.containsKey(pointB)) {
               pointA = pointB;
            } else if (!pointCount.containsKey(pointC)) {
               pointA = pointC;
            } else {
               pointA = pointD;
            }
         }

         PointPair topTransitions = dispatcher.computeTransitions(topLeft, pointA);
         PointPair rightTransitions = dispatcher.computeTransitions(bottomRight, pointA);
         int topCount = topTransitions.count;
         // Odd counts round up to even and then 2 is added: 9 transitions give 10 + 2 = 12.
         int dimensionTop = ((topCount & 1) == 1 ? topCount + 1 : topCount) + 2;
         int rightCount = rightTransitions.count;
         int dimensionRight = ((rightCount & 1) == 1 ? rightCount + 1 : rightCount) + 2;
         int topTimesFour = dimensionTop * 4;
         int rightTimesSeven = dimensionRight * 7;
         float topRightY = pointA.getY();
         float topRightX = pointA.getX();
         float topLeftY = topLeft.getY();
         float topLeftX = topLeft.getX();
         float bottomRightY = bottomRight.getY();
         float bottomRightX = bottomRight.getX();
         BitMatrix grid;
         // The symbol counts as square when neither estimate reaches 7/4 of the other. With a top
         // of 12 and a right of 26, 104 < 84 fails, so the rectangular branch runs.
         if (topTimesFour < rightTimesSeven && dimensionRight * 4 < dimensionTop * 7) {
            // Square symbol
            int min = Math.min(dimensionRight, dimensionTop);
            float bottomDistance = GridDetector.pointDistance(bottomLeft, bottomRight);
            float minDimension = min;
            // Estimates one module length from the bottom side. candidate1 extends the top edge
            // past the top-right corner by that length. candidate2 extends the right edge by a
            // module measured on the left side.
            float correction = bottomDistance / minDimension;
            float topDistance = MathUtils.round(ResultPoint.distance(topLeft, pointA));
            ResultPoint candidate1 = new ResultPoint((topRightX - topLeftX) / topDistance * correction + topRightX, correction * ((topRightY - topLeftY) / topDistance) + topRightY);
            float rightCorrection = MathUtils.round(ResultPoint.distance(bottomLeft, topLeft)) / minDimension;
            float rightDistance = MathUtils.round(ResultPoint.distance(bottomRight, pointA));
            ResultPoint candidate2 = new ResultPoint((topRightX - bottomRightX) / rightDistance * rightCorrection + topRightX, rightCorrection * ((topRightY - bottomRightY) / rightDistance) + topRightY);
            // When both candidates are inside the image, the one whose top and right counts are
            // closer together wins, and a tie keeps candidate1.
            if (dispatcher.isInBounds(candidate1)) {
               if (dispatcher.isInBounds(candidate2)) {
                  PointPair topToFirst = dispatcher.computeTransitions(topLeft, candidate1);
                  PointPair rightToFirst = dispatcher.computeTransitions(bottomRight, candidate1);
                  int firstDifference = Math.abs(topToFirst.count - rightToFirst.count);
                  PointPair topToSecond = dispatcher.computeTransitions(topLeft, candidate2);
                  PointPair rightToSecond = dispatcher.computeTransitions(bottomRight, candidate2);
                  if (firstDifference > Math.abs(topToSecond.count - rightToSecond.count)) {
                     candidate1 = candidate2;
                  }
               }
            } else if (!dispatcher.isInBounds(candidate2)) {
               // With neither candidate inside the image, the uncorrected corner is kept.
               candidate1 = null;
            } else {
               candidate1 = candidate2;
            }

            if (candidate1 != null) {
               pointA = candidate1;
            }

            PointPair correctedTop = dispatcher.computeTransitions(topLeft, pointA);
            PointPair correctedRight = dispatcher.computeTransitions(bottomRight, pointA);
            int max = Math.max(correctedTop.count, correctedRight.count);
            int maxPlusOne = max + 1;
            // The grid side is the larger count made even by adding 1 or 2: a max of 15 gives 16,
            // and a max of 16 gives 18.
            int dimension = (maxPlusOne & 1) == 1 ? max + 2 : maxPlusOne;
            // Corners are passed as top-left, bottom-left, bottom-right, then the corrected
            // top-right, and a square grid is requested.
            grid = GridDetector.sampleGrid(dispatcher.primary, topLeft, bottomLeft, bottomRight, pointA, dimension, dimension);
         } else {
            // Rectangular symbol
            float correction = (float)GridDetector.pointDistance(bottomLeft, bottomRight) / dimensionTop;
            float topDistance = MathUtils.round(ResultPoint.distance(topLeft, pointA));
            ResultPoint candidate1 = new ResultPoint((topRightX - topLeftX) / topDistance * correction + topRightX, correction * ((topRightY - topLeftY) / topDistance) + topRightY);
            float rightCorrection = (float)MathUtils.round(ResultPoint.distance(bottomLeft, topLeft)) / dimensionRight;
            float rightDistance = MathUtils.round(ResultPoint.distance(bottomRight, pointA));
            ResultPoint candidate2 = new ResultPoint((topRightX - bottomRightX) / rightDistance * rightCorrection + topRightX, rightCorrection * ((topRightY - bottomRightY) / rightDistance) + topRightY);
            // Scores each candidate by how far its counts stray from the estimated dimensions, and
            // ties go to candidate1. If neither candidate is inside the image, candidate2 becomes
            // null and pointA is left unchanged.
            if (!dispatcher.isInBounds(candidate1)) {
               if (!dispatcher.isInBounds(candidate2)) {
                  candidate2 = null;
               }
            } else if (dispatcher.isInBounds(candidate2)) {
               int firstTopError = Math.abs(dimensionTop - dispatcher.computeTransitions(topLeft, candidate1).count);
               int firstError = Math.abs(dimensionRight - dispatcher.computeTransitions(bottomRight, candidate1).count) + firstTopError;
               int secondTopError = Math.abs(dimensionTop - dispatcher.computeTransitions(topLeft, candidate2).count);
               if (firstError <= Math.abs(dimensionRight - dispatcher.computeTransitions(bottomRight, candidate2).count) + secondTopError) {
                  candidate2 = candidate1;
               }
            } else {
               candidate2 = candidate1;
            }

            if (candidate2 != null) {
               pointA = candidate2;
            }

            PointPair correctedTop = dispatcher.computeTransitions(topLeft, pointA);
            PointPair correctedRight = dispatcher.computeTransitions(bottomRight, pointA);
            int correctedTopCount = correctedTop.count;
            // Width and height are the corrected counts rounded up to even, with nothing added: 13
            // and 31 give 14 and 32.
            int gridWidth = (correctedTopCount & 1) == 1 ? correctedTopCount + 1 : correctedTopCount;
            int correctedRightCount = correctedRight.count;
            int gridHeight = (correctedRightCount & 1) == 1 ? correctedRightCount + 1 : correctedRightCount;
            grid = GridDetector.sampleGrid(dispatcher.primary, topLeft, bottomLeft, bottomRight, pointA, gridWidth, gridHeight);
         }

         // The reported points follow the sampling order, with the corrected corner last.
         points = new ResultPoint[]{topLeft, bottomLeft, bottomRight, pointA};
         decoded = matrixDecoder.decode(grid);
      }

      Result result = new Result(decoded.getText(), decoded.getRawBytes(), points, BarcodeFormat.DATA_MATRIX);
      java.util.List<byte[]> byteSegments = decoded.getByteSegments();
      // Metadata keys are set only when the decoder produced a value, so callers must treat both
      // keys as optional.
      if (byteSegments != null) {
         result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      String errorCorrectionLevel = decoded.getECLevel();
      if (errorCorrectionLevel != null) {
         result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, errorCorrectionLevel);
      }

      return result;
   }
}
