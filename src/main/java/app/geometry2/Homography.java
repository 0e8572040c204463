/*
 * Holds a 3x3 projective transform and builds it from four corner points. fromPointPairs gives the
 * mapping that sends the unit-square corners (0,0), (1,0), (1,1), (0,1) to the given points in
 * that order. multiply builds one such mapping for the source quad and one for the destination
 * quad, then chains the adjugate of the first with the second so that source corner i lands on
 * destination corner i.
 */
package app.geometry2;

/**
 * For input (u, v), output x = m00*u + m10*v + m20, y = m01*u + m11*v + m21 and w = m02*u + m12*v
 * + m22; the first digit selects the input term and the second selects the output row.
 */
public final class Homography {
  public final float m00;
  public final float m10;
  public final float m20;
  
  public final float m01;
  public final float m11;
  public final float m21;
  
  public final float m02;
  public final float m12;
  public final float m22;
  
  /**
   * Arguments are grouped by output row (the x coefficients, then y, then w), which differs from
   * the order in which the fields are assigned below.
   */
  public Homography(float m00, float m10, float m20, float m01, float m11, float m21, float m02, float m12, float m22) {
    this.m00 = m00;
    this.m01 = m01;
    this.m02 = m02;
    
    this.m10 = m10;
    this.m11 = m11;
    this.m12 = m12;
    
    this.m20 = m20;
    this.m21 = m21;
    this.m22 = m22;
  }
  
  public static Homography fromPointPairs(float x1, float y1, float x2, float y2,
                                          float x3, float y3, float x4, float y4) {
    float x1x2 = x1 - x2;
    float dx56 = x1x2 + x3 - x4;

    float y1y2 = y1 - y2;
    float dy56 = y1y2 + y3 - y4;

    // Both sums are zero when corner 1 minus corner 2 equals corner 4 minus corner 3, meaning the
    // corners form a parallelogram. For example, the unit square gives dx56 = 0 - 1 + 1 - 0 = 0
    // and dy56 = 0, and the result is the identity matrix.
    if (dx56 == 0 && dy56 == 0) {
      // Parallelogram: the mapping is affine
      return new Homography(
          x2 - x1, x3 - x2, x1,
          y2 - y1, y3 - y2, y1,
          0, 0, 1
      );
    } else {
      float x2x3 = x2 - x3;
      float x4x3 = x4 - x3;

      float y2y3 = y2 - y3;
      float y4y3 = y4 - y3;

      // Cross product of corner 2 minus corner 3 with corner 4 minus corner 3; it is zero when
      // corners 2, 3 and 4 are collinear, and float division then gives infinite or NaN values for
      // g and h instead of throwing.
      float denominator = (x2x3 * y4y3 - x4x3 * y2y3);

      // g and h are the perspective terms in the w row, solved by Cramer's rule from x2x3*g +
      // x4x3*h = dx56 and y2y3*g + y4y3*h = dy56.
      float g = (dx56 * y4y3 - x4x3 * dy56) / denominator;
      float h = (x2x3 * dy56 - dx56 * y2y3) / denominator;

      return new Homography(
          x2 - x1 + g * x2, x4 - x1 + h * x4, x1,
          y2 - y1 + g * y2, y4 - y1 + h * y4, y1,
          g, h, 1
      );
    }
  }

  public static Homography multiply(float srcX1, float srcY1, float srcX2, float srcY2,
                                          float srcX3, float srcY3, float srcX4, float srcY4,
                                          float dstX1, float dstY1, float dstX2, float dstY2,
                                          float dstX3, float dstY3, float dstX4, float dstY4
  ) {
    // Both a and b start from the unit square, so inverting a first carries the source quad back
    // onto the square before b carries it out to the destination.
    Homography a = fromPointPairs(srcX1, srcY1, srcX2, srcY2, srcX3, srcY3, srcX4, srcY4);
    Homography b = fromPointPairs(dstX1, dstY1, dstX2, dstY2, dstX3, dstY3, dstX4, dstY4);

    // Adjugate of a (its inverse up to scale)
    float n00 = a.m11 * a.m22 - a.m12 * a.m21;
    float n01 = a.m12 * a.m20 - a.m10 * a.m22;
    float n02 = a.m10 * a.m21 - a.m11 * a.m20;
    float n10 = a.m02 * a.m21 - a.m01 * a.m22;
    float n11 = a.m00 * a.m22 - a.m02 * a.m20;
    float n12 = a.m20 * a.m01 - a.m00 * a.m21;
    float n20 = a.m01 * a.m12 - a.m02 * a.m11;
    float n21 = a.m02 * a.m10 - a.m00 * a.m12;
    float n22 = a.m00 * a.m11 - a.m01 * a.m10;
    
    // Each entry combines a row of b with a column of the adjugate, so b is applied after the
    // inverse of a; the adjugate equals the inverse times the determinant, and that shared factor
    // cancels when points are projected.
    return new Homography(
        b.m00 * n00 + b.m10 * n10 + b.m20 * n20,
        b.m00 * n01 + b.m10 * n11 + b.m20 * n21,
        b.m00 * n02 + b.m10 * n12 + b.m20 * n22,
        b.m01 * n00 + b.m11 * n10 + b.m21 * n20,
        b.m01 * n01 + b.m11 * n11 + b.m21 * n21,
        b.m01 * n02 + b.m11 * n12 + b.m21 * n22,
        b.m02 * n00 + b.m12 * n10 + b.m22 * n20,
        b.m02 * n01 + b.m12 * n11 + b.m22 * n21,
        b.m02 * n02 + b.m12 * n12 + b.m22 * n22
    );
  }

}
