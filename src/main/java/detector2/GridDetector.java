package detector2;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;

import app.barcode.PreallocatedNotFoundFailure;
import detector.CornerDetector;

import java.util.Map;

/**
 * Geometry helpers for locating a Data Matrix symbol in a black/white image: the image, its corner
 * detector, colour transitions along a line, and sampling of the module grid.
 */
public final class GridDetector {

    public final BitMatrix primary;
    public final CornerDetector secondary;

    public GridDetector(BitMatrix image) throws NotFoundException {
        this.primary = image;
        try {
            this.secondary = new CornerDetector(image);
        } catch (PreallocatedNotFoundFailure e) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * The four corners of the black region around the image's centre.
     */
    public final ResultPoint[] findCorners() throws NotFoundException {
        try {
            return this.secondary.findCorners();
        } catch (PreallocatedNotFoundFailure e) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Counts the black/white transitions on the line from one point to the other.
     */
    public final PointPair computeTransitions(ResultPoint from, ResultPoint to) {
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int swap = fromX;
            fromX = fromY;
            fromY = swap;
            swap = toX;
            toX = toY;
            toY = swap;
        }
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        int error = -dx / 2;
        int yStep = fromY < toY ? 1 : -1;
        int xStep = fromX < toX ? 1 : -1;
        int transitions = 0;
        boolean inBlack = this.primary.get(steep ? fromY : fromX, steep ? fromX : fromY);
        for (int x = fromX, y = fromY; x != toX; x += xStep) {
            boolean isBlack = this.primary.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                if (y == toY) {
                    break;
                }
                y += yStep;
                error -= dx;
            }
        }
        return new PointPair(from, to, transitions);
    }

    public final boolean isInBounds(ResultPoint point) {
        return point.getX() >= 0 && point.getX() < this.primary.getWidth() && point.getY() > 0 && point.getY() < this.primary.getHeight();
    }

    public static void incrementPointCount(Map<ResultPoint, Integer> counts, ResultPoint point) {
        Integer count = counts.get(point);
        counts.put(point, count == null ? 1 : count + 1);
    }

    public static int pointDistance(ResultPoint a, ResultPoint b) {
        return MathUtils.round(ResultPoint.distance(a, b));
    }

    /**
     * Samples the modules of a symbol whose four corners are given.
     */
    public static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight, int dimensionX, int dimensionY) throws NotFoundException {
        return GridSampler.getInstance().sampleGrid(image, dimensionX, dimensionY,
                0.5f, 0.5f, dimensionX - 0.5f, 0.5f, dimensionX - 0.5f, dimensionY - 0.5f, 0.5f, dimensionY - 0.5f,
                topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(),
                bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY());
    }
}
