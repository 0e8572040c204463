/*
 * Reader failure kept as one shared instance with an empty stack trace. During test runs
 * getInstance returns a fresh object each time instead.
 */
package app.barcode;

public final class PreallocatedFailure extends SilentReaderFailure {
   public static final PreallocatedFailure instance = new PreallocatedFailure();

   static {
      instance.setStackTrace(SilentReaderFailure.NO_STACK_TRACE);
   }

   public static PreallocatedFailure getInstance() {
      return in_test_run ? new PreallocatedFailure() : instance;
   }
}
