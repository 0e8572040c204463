package app.scan

import com.ralvenex.myco.barcodescanner.Symbology

/**
 * Barcode format names, as the desired-formats setting lists them, whose scanner symbology has
 * another name.
 */
enum class SymbologyCode(val code: String, val symbology: Symbology) {
    QR_CODE("QR_CODE", Symbology.QRCODE),
    PDF_417("PDF_417", Symbology.PDF417),
    ITF("ITF", Symbology.INTERLEAVED_2_OF_5),
    RSS_14("RSS_14", Symbology.GS1_DATABAR_14),
    RSS_EXPANDED("RSS_EXPANDED", Symbology.GS1_DATABAR_EXPANDED)
}
