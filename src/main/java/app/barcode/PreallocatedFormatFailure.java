/*
 * Format failure built like its sibling: one static instance with an empty stack trace, a fresh
 * object per getInstance call during test runs, and a constructor that keeps a cause.
 */
package app.barcode;

public final class PreallocatedFormatFailure extends SilentReaderFailure {
   public static final PreallocatedFormatFailure instance = new PreallocatedFormatFailure();

   static {
      instance.setStackTrace(SilentReaderFailure.NO_STACK_TRACE);
   }

   public static PreallocatedFormatFailure getInstance() {
      return in_test_run ? new PreallocatedFormatFailure() : instance;
   }

   public PreallocatedFormatFailure() {
   }

   public PreallocatedFormatFailure(Throwable cause) {
      super(cause);
   }
}
