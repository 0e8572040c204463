package modifiers;

import access.Modifier2;
import access.Modifiers;

public final class ProtectedStatic extends Modifier2 {
   /**
    * Shared single instance; its label and access level are fixed by the overrides below.
    */
   public static final ProtectedStatic PROTECTED_STATIC = new ProtectedStatic("protected_static", true);

   public ProtectedStatic(String name, boolean flag) {
      super(name, flag);
   }

   @Override
   public final String label() {
      return "protected/*protected static*/";
   }

   @Override
   public final Modifier2 getAccess() {
      return Modifiers.ACCESS;
   }
}
