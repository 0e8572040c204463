package detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class CornerDetectorTest {

    @Test
    public void findsTheFourCornersOfABlackSquare() throws Exception {
        BitMatrix image = new BitMatrix(60, 60);
        image.setRegion(20, 20, 20, 20);

        ResultPoint[] corners = new CornerDetector(image).findCorners();

        assertEquals(4, corners.length);
        float[][] expected = {{20, 20}, {20, 39}, {39, 20}, {39, 39}};
        for (float[] corner : expected) {
            boolean found = false;
            for (ResultPoint point : corners) {
                if (Math.abs(point.getX() - corner[0]) <= 2 && Math.abs(point.getY() - corner[1]) <= 2) {
                    found = true;
                }
            }
            assertTrue("corner " + corner[0] + "," + corner[1], found);
        }
    }
}
