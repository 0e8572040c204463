package app.cdss.items

/**
 * The thresholds of a range parameter that break the non-decreasing order.
 */
class ItemFlags(
        val lowHighError: Boolean,
        val lowMediumError: Boolean,
        val lowLowError: Boolean,
        val highLowError: Boolean,
        val highMediumError: Boolean,
        val highHighError: Boolean)
