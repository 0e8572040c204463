/*
 * Wraps one Kotlin type marker as a ComponentScope; toString prints the simple class name, a colon
 * and the wrapped type.
 */
package metadata;

import app.session.ComponentScope;

import kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker;

public final class AbiStableType implements ComponentScope {
   public final KotlinTypeMarker type;

   public AbiStableType(KotlinTypeMarker publicType, int abiStability) {
      androidx.savedstate.SavedStateHelpers.checkNotNullParameter(abiStability, "abiStability");
      this.type = publicType;
   }

   @Override
   public final String toString() {
      return AbiStableType.class.getSimpleName() + ": " + this.type;
   }
}
