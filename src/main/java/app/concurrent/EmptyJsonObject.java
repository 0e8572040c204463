/*
 * Shared singleton whose string form is the empty JSON object text {}.
 */
package app.concurrent;

public final class EmptyJsonObject {
   public static final EmptyJsonObject INSTANCE;

   static {
      INSTANCE = new EmptyJsonObject();
   }

   @Override
   public final String toString() {
      return "{}";
   }
}
