/*
 * Adds barcode symbologies to a scanner settings builder from a list of names, then builds the
 * settings. Each name is looked up first through SymbologyCode's code strings and then as a
 * Symbology constant name. A null or empty list, or one where no name resolves, enables every
 * symbology except UNKNOWN.
 */
package app.scan

import com.ralvenex.myco.barcodescanner.ScanSettings
import com.ralvenex.myco.barcodescanner.Symbology

object ScanSettingsFactory {
    @JvmStatic
    fun buildScanSettings(builder: ScanSettings.Builder, symbologies: ArrayList<String>?): ScanSettings {
        var hasSymbology = false
        if (symbologies != null && !symbologies.isEmpty()) {
            var hasSymbology2 = false
            for (symbology in symbologies) {
                // A linear search for a SymbologyCode whose code equals the name; a miss, or an
                // entry mapped to UNKNOWN, falls through to the constant-name lookup.
                val code = SymbologyCode.values().firstOrNull { item -> item.code == symbology }
                val resolved = code?.symbology ?: Symbology.UNKNOWN
                if (resolved != Symbology.UNKNOWN) {
                    builder.addSymbology(resolved)
                } else {
                    try {
                        builder.addSymbology(Symbology.valueOf(symbology))
                    } catch (ignored: IllegalArgumentException) {
                        // unknown symbology name
                        continue
                    }
                }
                // This is reached only after an add, so a list holding a single unresolvable name
                // leaves the flag false and triggers the fallback below.
                hasSymbology2 = true
            }
            hasSymbology = hasSymbology2
        } else {
            for (symbol in Symbology.values()) {
                if (symbol != Symbology.UNKNOWN) {
                    builder.addSymbology(symbol)
                    hasSymbology = true
                }
            }
        }

        if (!hasSymbology) {
            for (symbol in Symbology.values()) {
                if (symbol != Symbology.UNKNOWN) {
                    builder.addSymbology(symbol)
                }
            }
        }

        return builder.build()
    }
}
