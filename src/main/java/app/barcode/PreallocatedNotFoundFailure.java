/*
 * Holds one shared reader failure with an empty stack trace. Unlike its siblings it has no
 * getInstance.
 */
package app.barcode;

public final class PreallocatedNotFoundFailure extends SilentReaderFailure {
   public static final PreallocatedNotFoundFailure instance = new PreallocatedNotFoundFailure();

   static {
      instance.setStackTrace(SilentReaderFailure.NO_STACK_TRACE);
   }
}
