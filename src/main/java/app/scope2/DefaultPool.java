/*
 * MotionUtils subclass exposing a shared DEFAULT instance constructed with size 16.
 */
package app.scope2;

import app.motion.MotionUtils;

public final class DefaultPool extends MotionUtils {
  public static final DefaultPool DEFAULT = new DefaultPool(16);

  public DefaultPool(int size) {
    super(size);
  }
}
