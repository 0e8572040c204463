/*
 * Decodes a bitmap by trying a list of format readers in turn and returning the first result.
 * setHints builds that list from the POSSIBLE_FORMATS and TRY_HARDER hints and stores the hints.
 * decodeInternal then passes those hints to each reader. Both decode overloads call setHints
 * first, so the reader list is rebuilt on every decode call, and the one-argument form clears any
 * earlier hints.
 */
package app.barcode;

import app.scan.datamatrix.DataMatrixDecoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.maxicode.MaxiCodeReader;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class MultiFormatReader implements Reader {
   /**
    * Rebuilt by setHints and null until it first runs.
    */
   public Reader[] readers;
   /**
    * Last hints given to setHints, passed unchanged to every reader.
    */
   public Map<DecodeHintType, ?> hints;

   @Override
   public final Result decode(BinaryBitmap bitmap) throws NotFoundException {
      // Null hints give the default reader list, and the readers receive no hints.
      this.setHints(null);
      return this.decodeInternal(bitmap);
   }

   @Override
   public final Result decode(BinaryBitmap bitmap, Map<DecodeHintType, ?> hints) throws NotFoundException {
      this.setHints(hints);
      return this.decodeInternal(bitmap);
   }

   @Override
   public final void reset() {
      // Before any setHints call there are no readers, so reset does nothing.
      if (this.readers != null) {
         Reader[] readers = this.readers;
         int count = readers.length;

         for(int index = 0; index < count; ++index) {
            Reader reader = readers[index];
            reader.reset();
         }

      }
   }

   /**
    * Reader order decides which format wins when several could match. Only a ReaderException
    * moves on to the next reader; any other exception propagates at once.
    */
   public final Result decodeInternal(BinaryBitmap bitmap) throws NotFoundException {
      // While readers is null no reader is tried, and the not-found instance is thrown.
      if (this.readers != null) {
         Reader[] readers = this.readers;
         int count = readers.length;

         for(int index = 0; index < count; ++index) {
            Reader reader = readers[index];

            try {
               return reader.decode(bitmap, this.hints);
            } catch (ReaderException ignored) {
               continue;
            }
         }
      }

      throw NotFoundException.getNotFoundInstance();
   }

   /**
    * Example: POSSIBLE_FORMATS {QR_CODE, CODE_128} without TRY_HARDER gives [one-D reader, QR
    * reader], and with TRY_HARDER it gives [QR reader, one-D reader]. TRY_HARDER counts whenever
    * its key is present, whatever its value.
    */
   public final void setHints(Map<DecodeHintType, ?> hints) {
      this.hints = hints;
      boolean oneDimensional = false;
      boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
      Collection formats;
      if (hints == null) {
         formats = null;
      } else {
         formats = (Collection)hints.get(DecodeHintType.POSSIBLE_FORMATS);
      }

      ArrayList readers = new ArrayList();
      if (formats != null) {
         // True if any listed format is linear. A single MultiFormatOneDReader then covers all of
         // them.
         oneDimensional = formats.contains(BarcodeFormat.UPC_A) || formats.contains(BarcodeFormat.UPC_E) || formats.contains(BarcodeFormat.EAN_13) || formats.contains(BarcodeFormat.EAN_8) || formats.contains(BarcodeFormat.CODABAR) || formats.contains(BarcodeFormat.CODE_39) || formats.contains(BarcodeFormat.CODE_93) || formats.contains(BarcodeFormat.CODE_128) || formats.contains(BarcodeFormat.ITF) || formats.contains(BarcodeFormat.RSS_14) || formats.contains(BarcodeFormat.RSS_EXPANDED);
         // With TRY_HARDER the 1D reader is tried last
         if (oneDimensional && !tryHarder) {
            readers.add(new MultiFormatOneDReader(hints));
         }

         if (formats.contains(BarcodeFormat.QR_CODE)) {
            readers.add(new QRCodeReader());
         }

         if (formats.contains(BarcodeFormat.DATA_MATRIX)) {
            readers.add(new DataMatrixDecoder());
         }

         if (formats.contains(BarcodeFormat.AZTEC)) {
            readers.add(new AztecReader());
         }

         if (formats.contains(BarcodeFormat.PDF_417)) {
            readers.add(new PDF417Reader());
         }

         if (formats.contains(BarcodeFormat.MAXICODE)) {
            readers.add(new MaxiCodeReader());
         }

         if (oneDimensional && tryHarder) {
            readers.add(new MultiFormatOneDReader(hints));
         }
      }

      // Also reached when formats were listed but none matched the checks above, so the full
      // default list is used.
      if (readers.isEmpty()) {
         if (!tryHarder) {
            readers.add(new MultiFormatOneDReader(hints));
         }

         readers.add(new QRCodeReader());
         readers.add(new DataMatrixDecoder());
         readers.add(new AztecReader());
         readers.add(new PDF417Reader());
         readers.add(new MaxiCodeReader());
         if (tryHarder) {
            readers.add(new MultiFormatOneDReader(hints));
         }
      }

      // The array is replaced as a whole, so readers from an earlier call are dropped, not reset.
      Reader[] readerArray = new Reader[readers.size()];
      readers.toArray(readerArray);
      this.readers = readerArray;
   }
}
