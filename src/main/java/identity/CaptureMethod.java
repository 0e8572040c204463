/*
 * Two capture methods with integer codes; fromCode maps 0 and 1 back and returns null for any
 * other code.
 */
package identity;

public enum CaptureMethod {
   BARCODE(0),
   NFC(1);

   public final int code;

   private CaptureMethod(int code) {
      this.code = code;
   }

   public static CaptureMethod fromCode(int i) {
      if (i != 0) {
         return i != 1 ? null : NFC;
      } else {
         return BARCODE;
      }
   }
}
