package core

import decoded.DecodedInformation

/**
 * What one block of a segment decoded, and whether the segment is finished.
 */
class ParseBlockResult(@JvmField val decodedInformation: DecodedInformation?, @JvmField val finished: Boolean, @JvmField val kind: Int)
