/*
 * MotionUtils subclass with one shared DEFAULT instance built with size 16.
 */
package app.scope2;

import app.motion.MotionUtils;

public final class DefaultCache extends MotionUtils {
  public static final DefaultCache DEFAULT = new DefaultCache(16);

  public DefaultCache(int size) {
    super(size);
  }
}
