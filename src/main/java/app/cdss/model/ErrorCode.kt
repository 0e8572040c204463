package app.cdss.model

/**
 * Why a rule's configuration fails validation.
 */
enum class ErrorCode {
    UNKNOWN,
    MISSING_TEXT,
    PARMETER_ERROR
}
