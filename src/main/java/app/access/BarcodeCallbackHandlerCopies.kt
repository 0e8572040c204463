package app.access

import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.view.View
import android.widget.TimePicker
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.GravityCompat
import app.archive.Logger2
import app.dialog.ConfirmCallback
import app.dialog.ErrorCallback
import app.dialog.ResultCallback
import app.diary.DRDiaryFragment
import app.diary.ui.DiaryNoteFragment
import app.diary.DRNoteEditFragment
import app.diary.DRNoteListFragment
import app.diary.DRNoteViewFragment
import app.listeners.ReleaseListener
import app.online.ui.MicrobiologyFragment
import app.vitals.datasets.PatientListFragment
import app.picture.PictureFragment
import app.sync.ModuleSubscription
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.PhotoViewerFragment
import app.vitals.datasets.BaseDatasetFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.Writer
import com.google.zxing.oned.EAN13Writer
import com.google.zxing.common.BitMatrix
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import app.diary.model2.DRNoteCategory
import com.dorsaza.app.digistatmobile.modules.diary.note.DRNoteSubject
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.UMSError
import java.util.EnumMap
import java.util.Locale

/**
 * ZXing's QR decoder steps (unmasking, codeword reading, block error correction, data parsing) in
 * the form that [BarcodeCallbackHandler] held them; nothing calls them, and ZXing keeps the pieces
 * they need package-private.
 */
class BarcodeCallbackHandlerCopies {
    /**
     * Unmasks the symbol, reads its codewords, corrects errors block by block and parses the data segments.
     */
    fun decodeMatrix(
        parser: b4.b_2,
        hints: EnumMap<*, *>?
    ): e0.d_2 {
        val version = parser.i()
        val ecLevel = parser.f().a
        val formatInfo = parser.f()
        val readVersion = parser.i()

        val dataMask = l.e.c(8)[formatInfo.b.toInt()]
        val bitMatrix = parser.b as BitMatrix
        val dimension = bitMatrix.g
        for (y in 0 until dimension) {
            for (x in 0 until dimension) {
                if (y0.b_2.a(dataMask, y, x)) {
                    bitMatrix.a(x, y)
                }
            }
        }

        // Mark the function patterns so that only data modules are read
        val dimensionOffset = readVersion.a * 4
        // With readVersion.a = 1, dimensionOffset is 4, the grid is 21 wide and farCorner is 13.
        val functionDimension = dimensionOffset + 17
        val functionPattern = BitMatrix(functionDimension, functionDimension)
        functionPattern.g(0, 0, 9, 9)
        val farCorner = dimensionOffset + 9
        functionPattern.g(farCorner, 0, 8, 9)
        functionPattern.g(0, farCorner, 9, 8)
        val alignmentCenters = readVersion.b
        val centerCount = alignmentCenters.size
        // Every pair of alignment centres gets a 5-wide square starting two modules before the
        // centre, except three corner pairs: first row with first or last column, and last row
        // with first column.
        for (rowIndex in 0 until centerCount) {
            val top = alignmentCenters[rowIndex] - 2
            for (columnIndex in 0 until centerCount) {
                if ((rowIndex != 0 || columnIndex != 0 && columnIndex != centerCount - 1) &&
                    (rowIndex != centerCount - 1 || columnIndex != 0)
                ) {
                    functionPattern.g(alignmentCenters[columnIndex] - 2, top, 5, 5)
                }
            }
        }
        // These strips start at 9 and run dimensionOffset modules, ending exactly where farCorner
        // begins.
        functionPattern.g(6, 9, 1, dimensionOffset)
        functionPattern.g(9, 6, dimensionOffset, 1)
        // The two extra reserved blocks beside the far corner regions exist only when
        // readVersion.a is above 6.
        if (readVersion.a > 6) {
            val versionInfoOffset = dimensionOffset + 6
            functionPattern.g(versionInfoOffset, 0, 3, 6)
            functionPattern.g(0, versionInfoOffset, 6, 3)
        }

        // Read the codewords in column pairs, alternating upwards and downwards
        val totalCodewords = readVersion.d
        val codewords = ByteArray(totalCodewords)
        val lastIndex = dimension - 1
        var codewordsRead = 0
        var bitsRead = 0
        var currentByte = 0
        var readingUp = true
        var column = lastIndex
        // Columns are read in pairs from the right edge. For a 21-wide grid that is 20, 18, … 8,
        // then 5, 3, 1, so the last pair is columns 1 and 0.
        while (column > 0) {
            // Column 6 is skipped entirely so the pairs to its left stay aligned; its modules are
            // never read as data.
            if (column == 6) {
                column--
            }
            for (count in 0 until dimension) {
                val row = if (readingUp) lastIndex - count else count
                for (offset in 0 until 2) {
                    val x = column - offset
                    if (!functionPattern.b(x, row)) {
                        bitsRead++
                        currentByte = currentByte shl 1
                        if (bitMatrix.b(x, row)) {
                            currentByte = currentByte or 1
                        }
                        // Eight unreserved modules make one codeword; bits left over after the
                        // last full byte are dropped.
                        if (bitsRead == 8) {
                            codewords[codewordsRead] = currentByte.toByte()
                            codewordsRead++
                            bitsRead = 0
                            currentByte = 0
                        }
                    }
                }
            }
            readingUp = !readingUp
            column -= 2
        }
        // The read must yield exactly readVersion.d codewords, and that must equal version.d; a
        // short read throws X.d_2.a().
        if (codewordsRead != totalCodewords) {
            throw X.d_2.a()
        }
        if (totalCodewords != version.d) {
            throw IllegalArgumentException()
        }

        // Split the interleaved codewords into their blocks
        val ecBlocks = version.c[l.e.b(ecLevel)]
        val blockArray = ecBlocks.b as Array<V4.c>
        var totalBlocks = 0
        for (block in blockArray) {
            totalBlocks += block.b
        }
        val dataBlocks = arrayOfNulls<i0.a_2>(totalBlocks)
        val ecCodewords = ecBlocks.a
        var blockCount = 0
        for (block in blockArray) {
            for (i in 0 until block.b) {
                val dataCodewords = block.c
                dataBlocks[blockCount] = i0.a_2(dataCodewords, ByteArray(ecCodewords + dataCodewords))
                blockCount++
            }
        }
        // Block sizes differ by at most one codeword and shorter blocks come first, so scanning
        // back to the last block sized like block 0 finds where longer ones start. E.g. sizes 26,
        // 26, 27, 27 give 2; if all are equal the result is totalBlocks, meaning no longer blocks.
        val shorterBlocksTotalCodewords = dataBlocks[0]!!.a.size
        var longerBlocksStartAt = totalBlocks - 1
        while (longerBlocksStartAt >= 0 &&
            dataBlocks[longerBlocksStartAt]!!.a.size != shorterBlocksTotalCodewords
        ) {
            longerBlocksStartAt--
        }
        longerBlocksStartAt++
        val shorterBlocksDataCodewords = shorterBlocksTotalCodewords - ecCodewords
        var codewordsOffset = 0
        // Codewords are interleaved round-robin: codeword i of every block, then codeword i+1 of
        // every block.
        for (i in 0 until shorterBlocksDataCodewords) {
            for (j in 0 until blockCount) {
                dataBlocks[j]!!.a[i] = codewords[codewordsOffset]
                codewordsOffset++
            }
        }
        // Each longer block's one extra data codeword follows only after every block's shared data
        // positions are filled.
        for (j in longerBlocksStartAt until blockCount) {
            dataBlocks[j]!!.a[shorterBlocksDataCodewords] = codewords[codewordsOffset]
            codewordsOffset++
        }
        // This runs ecCodewords times, for the error-correction codewords; a longer block stores
        // each one a position later because its extra data codeword sits in between.
        val longestBlockSize = dataBlocks[0]!!.a.size
        for (i in shorterBlocksDataCodewords until longestBlockSize) {
            for (j in 0 until blockCount) {
                val index = if (j < longerBlocksStartAt) i else i + 1
                dataBlocks[j]!!.a[index] = codewords[codewordsOffset]
                codewordsOffset++
            }
        }

        // Error-correct each block and collect its data codewords
        var totalBytes = 0
        for (i in 0 until totalBlocks) {
            totalBytes += dataBlocks[i]!!.b
        }
        val resultBytes = ByteArray(totalBytes)
        var resultOffset = 0
        for (i in 0 until totalBlocks) {
            val dataBlock = dataBlocks[i]!!
            val codewordBytes = dataBlock.a
            val dataCodewords = dataBlock.b
            val numCodewords = codewordBytes.size
            val codewordInts = IntArray(numCodewords)
            for (k in 0 until numCodewords) {
                // Masking with 0xff turns the signed byte into 0–255, e.g. byte -1 becomes 255.
                codewordInts[k] = codewordBytes[k].toInt() and 0xff
            }
            // target must be a B5.i_2 here, which the one-argument constructor creates for kind
            // 17; its g0.c failure is rethrown as X.a_2 so decodeWithRetry can tell it from format
            // failures.
            try {
                (target as B5.i_2).w(codewordBytes.size - dataCodewords, codewordInts)
            } catch (e: g0.c) {
                throw X.a_2.a()
            }
            // Only the data codewords are copied back and collected; the corrected
            // error-correction codewords are not used further.
            for (k in 0 until dataCodewords) {
                codewordBytes[k] = codewordInts[k].toByte()
            }
            for (k in 0 until dataCodewords) {
                resultBytes[resultOffset] = codewordBytes[k]
                resultOffset++
            }
        }

        // Parse the data segments until the terminator
        val bits = e0.b_2(resultBytes)
        val text = StringBuilder(50)
        val byteSegments = ArrayList<ByteArray>(1)
        var characterSetEci: e0.c? = null
        var symbolSequence = -1
        var parityData = -1
        var fnc1InEffect = false
        try {
            while (true) {
                // With fewer than 4 bits left no mode indicator fits, so the data ends as if a
                // terminator had been read.
                val mode = if (bits.a() < 4) {
                    y0.d_2.TERMINATOR
                } else {
                    // Indicators 6, 10, 11, 12, 14 and 15 throw IllegalArgumentException, which
                    // the outer catch turns into X.d_2.a().
                    when (bits.b(4)) {
                        0 -> y0.d_2.TERMINATOR
                        1 -> y0.d_2.NUMERIC
                        2 -> y0.d_2.ALPHANUMERIC
                        3 -> y0.d_2.STRUCTURED_APPEND
                        4 -> y0.d_2.BYTE
                        5 -> y0.d_2.FNC1_FIRST_POSITION
                        7 -> y0.d_2.ECI
                        8 -> y0.d_2.KANJI
                        9 -> y0.d_2.FNC1_SECOND_POSITION
                        13 -> y0.d_2.HANZI
                        else -> throw IllegalArgumentException()
                    }
                }
                if (mode != y0.d_2.TERMINATOR) {
                    if (mode == y0.d_2.FNC1_FIRST_POSITION || mode == y0.d_2.FNC1_SECOND_POSITION) {
                        // Once set, the FNC1 flag stays on and is passed to every later
                        // alphanumeric segment.
                        fnc1InEffect = true
                    } else if (mode == y0.d_2.STRUCTURED_APPEND) {
                        // Structured append carries a sequence byte and a parity byte; both stay
                        // -1 when the symbol has none.
                        if (bits.a() < 16) {
                            throw X.d_2.a()
                        }
                        symbolSequence = bits.b(8)
                        parityData = bits.b(8)
                    } else if (mode == y0.d_2.ECI) {
                        val firstByte = bits.b(8)
                        // The ECI value takes 1, 2 or 3 bytes, marked by leading bits 0, 10 or 110
                        // of the first byte; e.g. 0x81 then 0x23 gives (1 shl 8) or 0x23 = 291.
                        val eciValue = if ((firstByte and 0x80) == 0) {
                            firstByte and 0x7f
                        } else if ((firstByte and 0xc0) == 128) {
                            ((firstByte and 0x3f) shl 8) or bits.b(8)
                        } else {
                            if ((firstByte and 0xe0) != 192) {
                                throw X.d_2.a()
                            }
                            ((firstByte and 0x1f) shl 16) or bits.b(16)
                        }
                        // Only values 0 to 899 are looked up in e0.c.h; an out-of-range or unknown
                        // value is a format failure.
                        if (eciValue < 0 || eciValue >= 900) {
                            throw X.d_2.a()
                        }
                        characterSetEci = e0.c.h[eciValue] as e0.c?
                        if (characterSetEci == null) {
                            throw X.d_2.a()
                        }
                    } else if (mode == y0.d_2.HANZI) {
                        val subset = bits.b(4)
                        // The count is read for every subset, but only subset 1 is decoded.
                        val count = bits.b(mode.a(version))
                        if (subset == 1) {
                            y0.a_2.c(bits, text, count)
                        }
                    } else {
                        val count = bits.b(mode.a(version))
                        if (mode == y0.d_2.NUMERIC) {
                            y0.a_2.e(bits, text, count)
                        } else if (mode == y0.d_2.ALPHANUMERIC) {
                            y0.a_2.a(bits, text, count, fnc1InEffect)
                        } else if (mode == y0.d_2.BYTE) {
                            y0.a_2.b(bits, text, count, characterSetEci, byteSegments, hints)
                        } else {
                            if (mode != y0.d_2.KANJI) {
                                throw X.d_2.a()
                            }
                            y0.a_2.d(bits, text, count)
                        }
                    }
                }
                if (mode == y0.d_2.TERMINATOR) {
                    break
                }
            }
        } catch (e: IllegalArgumentException) {
            throw X.d_2.a()
        }

        val resultText = text.toString()
        // An empty list of byte segments is reported as null.
        val segments = if (byteSegments.isEmpty()) null else byteSegments
        // Any ecLevel outside 1–4 throws NullPointerException instead of producing a name.
        val ecLevelName = when (ecLevel) {
            1 -> "L"
            2 -> "M"
            3 -> "Q"
            4 -> "H"
            else -> throw NullPointerException()
        }
        return e0.d_2(resultBytes, resultText, segments, ecLevelName, symbolSequence, parityData)
    }

    /**
     * Decodes the matrix; if that fails, retries once with the matrix mirrored along its diagonal.
     */
    fun decodeWithRetry(
        inImage: BitMatrix,
        hints: EnumMap<*, *>?
    ): e0.d_2 {
        val parser = b4.b_2()
        val dimension = inImage.g
        // Accepted sizes are 21, 25, 29 and so on: at least 21 and one more than a multiple of 4.
        if (dimension < 21 || (dimension and 3) != 1) {
            throw X.d_2.a()
        }
        parser.b = inImage
        // Errors from the first pass are kept so a failed retry reports them, format errors ahead
        // of checksum errors.
        var formatError: X.d_2? = null
        var checksumError: X.a_2? = null
        try {
            return decodeMatrix(parser, hints)
        } catch (e: X.d_2) {
            formatError = e
        } catch (e: X.a_2) {
            checksumError = e
        }
        try {
            parser.j()
            parser.c_2 = null
            parser.d = null
            parser.a = true
            parser.i()
            parser.f()
            var x = 0
            while (true) {
                val matrix = parser.b as BitMatrix
                if (x >= matrix.f) {
                    break
                }
                val next = x + 1
                // Only pairs with y above x are visited and only differing pairs are touched, so
                // each pair is handled once and the diagonal stays as it is.
                for (y in next until matrix.g) {
                    if (matrix.b(x, y) != matrix.b(y, x)) {
                        matrix.a(y, x)
                        matrix.a(x, y)
                    }
                }
                x = next
            }
            val result = decodeMatrix(parser, hints)
            result.e = y0.e()
            return result
        } catch (e: X.d_2) {
            // A retry failure is replaced by the first pass's error whenever there was one.
            throw formatError ?: checksumError ?: e
        } catch (e: X.a_2) {
            throw formatError ?: checksumError ?: e
        }
    }
}
