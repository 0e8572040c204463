package httpcore

/**
 * How a response body ended: read to its end, or closed before that.
 */
enum class BodyEnd {
    COMPLETE,
    TRUNCATED
}
