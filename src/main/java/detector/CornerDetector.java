/*
 * Locates the four corners of a dark shape in a BitMatrix, starting from a small square window
 * inside the image. findCorners pushes each side of the window outward until it sits on the first
 * all-white line beyond the black pixels it met. It repeats these passes because a longer side can
 * reach new black pixels. It then casts short diagonal lines inward from each window corner
 * through findBlackPoint. The window fields set by the constructor never change, so each call
 * starts from the same window.
 */
package detector;

import com.google.zxing.common.detector.MathUtils;

import app.barcode.PreallocatedNotFoundFailure;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class CornerDetector {

    public final BitMatrix image;
    /**
     * Window bounds from the constructor, inclusive on every side; findCorners copies them into
     * locals and grows those, so these fields keep the starting window.
     */
    public final int left;
    public final int right;
    public final int top;
    public final int bottom;
    public final int imageWidth;
    public final int imageHeight;


    /**
     * Creates a CornerDetector instance
     *
     * @param image        Bitmap image to be parsed
     * @param windowSize   size of search window
     * @param windowCenterX centerX of search window
     * @param windowCenterY centerY of search window
     * @throws PreallocatedNotFoundFailure if the search window does not fit into the image
     */
    public CornerDetector(BitMatrix image, int windowSize, int windowCenterX, int windowCenterY)
            throws PreallocatedNotFoundFailure {
        this.image = image;
        imageHeight = image.getHeight();
        imageWidth = image.getWidth();

        // Example: windowSize 10 centred at (50, 40) gives half size 5 and left 45, right 55, top
        // 35, bottom 45, an 11-pixel square since both ends count; size 11 also gives half 5.
        int halfsize = windowSize / 2;

        left = windowCenterX - halfsize;
        right = windowCenterX + halfsize;
        top = windowCenterY - halfsize;
        bottom = windowCenterY + halfsize;

        if (top < 0 || left < 0 || bottom >= imageHeight || right >= imageWidth) {
            throw PreallocatedNotFoundFailure.instance;
        }
    }

    /**
     * Creates a CornerDetector instance from a bitmap image
     *
     * @param image Bitmap image to be parsed
     * @throws PreallocatedNotFoundFailure if the search window does not fit into the image
     */
    public CornerDetector(BitMatrix image) throws PreallocatedNotFoundFailure {
        // The default 10-pixel window at the image centre needs width and height of at least 11: a
        // width of 10 gives right = 5 + 5 = 10, which the range check rejects.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * Returns whether any pixel on one line segment is set (black in BitMatrix). xAxis true walks
     * x along row constPos, and false walks y along column constPos. Both ends are inclusive, and
     * it stops at the first hit; start greater than end returns false without reading.
     */
    public final boolean hasBlackRun(int start, int end, int constPos, boolean xAxis) {
        if (xAxis) {
            for (int i = start; i <= end; i++) {
                if (image.get(i, constPos)) {
                    return true; // black run found
                }
            }
        } else {
            for (int i = start; i <= end; i++) {
                if (image.get(constPos, i)) {
                    return true; // black run found
                }
            }
        }

        return false;
    }

    /**
     * Extends search window one pixel at time until it has encompassed the corners
     * never letting the window pass the given image bounds
     *
     * @return new ResultPoint created from corners of encompassing window of black pixels
     * @throws PreallocatedNotFoundFailure if not all corners could be found
     */
    public final ResultPoint[] findCorners() throws PreallocatedNotFoundFailure {
        boolean roundingNecessary = true;
        boolean found = false;
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean next, rightFound = false, bottomFound = false, leftFound = false, topFound = false;

        // Grow the window on each side until a full pass meets no black pixel on its border
        while (roundingNecessary) {

            roundingNecessary = false;
            next = true;

            // Runs while the last column was black or no black has been met yet: white columns are
            // skipped outward until the first hit, then the side stops on the first white column.
            // Example: black in columns 40..60 with right starting at 55 ends at right 61. next is
            // reset each pass, so a column that is still white stops the side at once without
            // growing it.
            while (!(!next && rightFound) && right < imageWidth) {
                next = hasBlackRun(top, bottom, right, false);
                if (next) {
                    right++;
                    rightFound = true;
                    roundingNecessary = true;
                } else if (!rightFound) {
                    right++;
                }
            }

            // Hitting the image edge means no black, or no white column after the black, was
            // found, so the search fails; this also keeps right in range for the later scans.
            if (right >= imageWidth) {
                throw PreallocatedNotFoundFailure.instance;
            }

            next = true;

            while (!(!next && bottomFound) && bottom < imageHeight) {
                next = hasBlackRun(left, right, bottom, true);
                if (next) {
                    bottom++;
                    bottomFound = true;
                    roundingNecessary = true;
                } else if (!bottomFound) {
                    bottom++;
                }
            }

            if (bottom >= imageHeight) {
                throw PreallocatedNotFoundFailure.instance;
            }

            next = true;

            // Left and top mirror right and bottom, moving toward 0 and failing once they pass it.
            while (!(!next && leftFound) && left >= 0) {
                next = hasBlackRun(top, bottom, left, false);
                if (next) {
                    left--;
                    leftFound = true;
                    roundingNecessary = true;
                } else if (!leftFound) {
                    left--;
                }
            }

            if (left < 0) {
                throw PreallocatedNotFoundFailure.instance;
            }

            next = true;

            while (!(!next && topFound) && top >= 0) {
                next = hasBlackRun(left, right, top, true);
                if (next) {
                    top--;
                    topFound = true;
                    roundingNecessary = true;
                } else if (!topFound) {
                    top--;
                }
            }

            if (top < 0) {
                throw PreallocatedNotFoundFailure.instance;
            }

            if (roundingNecessary) {
                found = true;
            }
        }

        if (!found) {
            throw PreallocatedNotFoundFailure.instance;
        }

        // Scan diagonals inward from each window corner until a black pixel is hit
        int diagonalSteps = right - left;

        // diagonalSteps is the window width and caps the step k; at step k a line joins the point
        // k pixels up or down the vertical edge from a corner to the point k pixels along the
        // horizontal edge, sweeping inward one pixel per step.
        ResultPoint p1 = null;

        // p1 starts from the bottom-left corner, p2 top-left, p3 top-right and p4 bottom-right;
        // each loop stops at the first step whose line hits black.
        for (int xSteps = 1; p1 == null && xSteps < diagonalSteps; xSteps++) {
            p1 = findBlackPoint(
                    left, bottom - xSteps,
                    left + xSteps, bottom
            );
        }

        if (p1 == null) {
            throw PreallocatedNotFoundFailure.instance;
        }

        ResultPoint p2 = null;

        for (int xSteps = 1; p2 == null && xSteps < diagonalSteps; xSteps++) {
            p2 = findBlackPoint(
                    left, top + xSteps,
                    left + xSteps, top
            );
        }

        if (p2 == null) {
            throw PreallocatedNotFoundFailure.instance;
        }

        ResultPoint p3 = null;

        for (int xSteps = 1; p3 == null && xSteps < diagonalSteps; xSteps++) {
            p3 = findBlackPoint(
                    right, top + xSteps,
                    right - xSteps, top
            );
        }

        if (p3 == null) {
            throw PreallocatedNotFoundFailure.instance;
        }

        ResultPoint p4 = null;

        for (int xSteps = 1; p4 == null && xSteps < diagonalSteps; xSteps++) {
            p4 = findBlackPoint(
                    right, bottom - xSteps,
                    right - xSteps, bottom
            );
        }

        if (p4 == null) {
            throw PreallocatedNotFoundFailure.instance;
        }

        float p1x = p1.getX();
        float p2x = p2.getX();
        float p3x = p3.getX();
        float p4x = p4.getX();

        float p1y = p1.getY();
        float p2y = p2.getY();
        float p3y = p3.getY();
        float p4y = p4.getY();

        // The result is ordered p2, p1, p3, p4, each moved one pixel in x and y; the direction
        // depends on whether p4 lies left of the image's vertical centre line, e.g. p4x 40 on a
        // 100-wide image takes this branch.
        if (p4x < imageWidth / 2f) {
            return new ResultPoint[]{
                    new ResultPoint(p2x - 1, p2y + 1),
                    new ResultPoint(p1x + 1, p1y + 1),
                    new ResultPoint(p3x - 1, p3y - 1),
                    new ResultPoint(p4x + 1, p4y - 1)
            };
        } else {
            return new ResultPoint[]{
                    new ResultPoint(p2x + 1, p2y + 1),
                    new ResultPoint(p1x + 1, p1y - 1),
                    new ResultPoint(p3x - 1, p3y + 1),
                    new ResultPoint(p4x - 1, p4y - 1)
            };
        }
    }

    public final ResultPoint findBlackPoint(float posX1, float posY1, float posX2, float posY2) {

        float differenceX = posX1 - posX2;
        float differenceY = posY1 - posY2;

        // The step count is the rounded length, so the far end is never sampled. Example: (10, 47)
        // to (13, 50) has length 4.24, so 4 steps of 0.75 visit (10, 47), (11, 48), (12, 49), (12,
        // 49). Equal points give 0 steps; float division does not throw, the loop is skipped and
        // null is returned.
        int iterations = MathUtils.round((float) Math.sqrt(differenceX * differenceX + differenceY * differenceY));

        float stepX = (posX2 - posX1) / iterations;
        float stepY = (posY2 - posY1) / iterations;

        for (int i = 0; i < iterations; i++) {
            int x = MathUtils.round(posX1 + i * stepX);
            int y = MathUtils.round(posY1 + i * stepY);

            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }

        return null;
    }
}
