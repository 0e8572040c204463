/*
 * MotionUtils subclass built with size 16 that also keeps a final ClassDescriptor, set once in the
 * constructor.
 */
package app.scope2;

import app.motion.MotionUtils;

public final class KeyedElement extends MotionUtils {
  public final app.types.ClassDescriptor element;

  public KeyedElement(app.types.ClassDescriptor element) {
    super(16);
    this.element = element;
  }
}
