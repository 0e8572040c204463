/*
 * A Kotlin reflection Visibility singleton named "protected_static". It displays as protected with
 * a marker comment, and normalize returns the plain Protected visibility.
 */
package modifiers;

import kotlin.reflect.jvm.internal.impl.descriptors.Visibilities;
import kotlin.reflect.jvm.internal.impl.descriptors.Visibility;

public final class ProtectedStatic extends Visibility {
   public static final ProtectedStatic PROTECTED_STATIC = new ProtectedStatic("protected_static", true);

   public ProtectedStatic(String name, boolean flag) {
      super(name, flag);
   }

   @Override
   public final String getInternalDisplayName() {
      return "protected/*protected static*/";
   }

   @Override
   public final Visibility normalize() {
      return Visibilities.Protected.INSTANCE;
   }
}
