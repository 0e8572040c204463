package app.mypatients

/** Where the text of a patient search came from. */
enum class InputSource {
    Barcode
}
