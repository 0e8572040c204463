/*
 * Checked exception with the usual no-argument, message and cause constructors.
 */
package app.barcode;

public final class CheckedFailure extends Exception {
   public CheckedFailure() {
   }

   public CheckedFailure(String message) {
      super(message);
   }

   public CheckedFailure(Throwable cause) {
      super(cause);
   }
}
