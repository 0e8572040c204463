/*
 * Names the encoding and decoding options as enum constants with no data or behavior.
 */
package app.barcode;

public enum DecodeHint {
   ERROR_CORRECTION,
   CHARACTER_SET,
   DATA_MATRIX_SHAPE,
   MIN_SIZE,
   MAX_SIZE,
   MARGIN,
   PDF417_COMPACT,
   PDF417_COMPACTION,
   PDF417_DIMENSIONS,
   AZTEC_LAYERS,
   QR_VERSION;

   private DecodeHint() {
   }
}
