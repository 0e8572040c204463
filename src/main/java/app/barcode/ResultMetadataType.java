/*
 * Keys for extra facts attached to a decode result, such as orientation or error correction level.
 */
package app.barcode;

public enum ResultMetadataType {
   OTHER,
   ORIENTATION,
   BYTE_SEGMENTS,
   ERROR_CORRECTION_LEVEL,
   ISSUE_NUMBER,
   SUGGESTED_PRICE,
   POSSIBLE_COUNTRY,
   UPC_EAN_EXTENSION,
   PDF417_EXTRA_METADATA,
   STRUCTURED_APPEND_SEQUENCE,
   STRUCTURED_APPEND_PARITY;

   private ResultMetadataType() {
   }
}
