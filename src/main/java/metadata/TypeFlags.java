/*
 * Immutable set of type flags with three links to other TypeFlags. The constructor's mask forces
 * chosen arguments to fixed values. DEFAULT is a preset instance chained to a second preset.
 */
package metadata;

public final class TypeFlags {

   public final boolean nullable;
   public final boolean definitelyNotNull;
   public final boolean markedDynamic;
   public final boolean flexible;
   public final boolean raw;
   public final TypeFlags outerType;
   public final boolean isMarkedNullable;
   public final TypeFlags lowerBound;
   public final TypeFlags upperBound;
   public final boolean requiresInline;

   public static final TypeFlags DEFAULT;

   static {
      // Mask 1023 sets all ten bits: nullable, definitelyNotNull and isMarkedNullable become true,
      // every link null, requiresInline false.
      TypeFlags base = new TypeFlags(false, false, false, false, false, null, false, null, null, 1023);
      // 988 sets bits 4, 8, 16, 64, 128, 256 and 512: outerType stays base, both bounds copy base,
      // isMarkedNullable is true and requiresInline false.
      DEFAULT = new TypeFlags(false, false, false, false, false, base, false, null, null, 988);
   }

   // Each set bit in mask replaces the matching argument with its default value.
   public TypeFlags(boolean nullable, boolean definitelyNotNull, boolean markedDynamic, boolean flexible, boolean raw,
                    TypeFlags outerType, boolean isMarkedNullable, TypeFlags lowerBound, TypeFlags upperBound, int mask) {
      if ((mask & 1) != 0) {
         nullable = true;
      }
      if ((mask & 2) != 0) {
         definitelyNotNull = true;
      }
      if ((mask & 4) != 0) {
         markedDynamic = false;
      }
      if ((mask & 8) != 0) {
         flexible = false;
      }
      if ((mask & 16) != 0) {
         raw = false;
      }
      if ((mask & 32) != 0) {
         outerType = null;
      }
      boolean markedNullable = (mask & 64) != 0 ? true : isMarkedNullable;
      // The bounds copy outerType after bit 32 may have nulled it; requiresInline takes no
      // argument and is true only when bit 512 is clear.
      TypeFlags lower = (mask & 128) != 0 ? outerType : lowerBound;
      TypeFlags upper = (mask & 256) != 0 ? outerType : upperBound;
      boolean inline = (mask & 512) == 0;
      this.nullable = nullable;
      this.definitelyNotNull = definitelyNotNull;
      this.markedDynamic = markedDynamic;
      this.flexible = flexible;
      this.raw = raw;
      this.outerType = outerType;
      this.isMarkedNullable = markedNullable;
      this.lowerBound = lower;
      this.upperBound = upper;
      this.requiresInline = inline;
   }

}
