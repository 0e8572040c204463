package httpcore

/**
 * The call whose response body a source reads.
 */
typealias AppContext = okhttp3.Call
