/*
 * Base for reader failures that skip stack trace capture, because fillInStackTrace returns null
 * instead of recording frames.
 */
package app.barcode;

public abstract class SilentReaderFailure extends Exception {
   // Set when running under the Surefire test runner
   public static final boolean in_test_run = System.getProperty("surefire.test.class.path") != null;
   /**
    * Shared empty trace that the preallocated subclasses install on their static instances.
    */
   public static final StackTraceElement[] NO_STACK_TRACE = new StackTraceElement[0];

   @Override
   public final synchronized Throwable fillInStackTrace() {
      return null;
   }

   public SilentReaderFailure() {
   }

   public SilentReaderFailure(Throwable cause) {
      super(cause);
   }
}
