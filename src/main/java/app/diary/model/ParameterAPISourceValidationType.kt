package app.diary.model

/** Which values of a parameter the server's API returns. */
enum class ParameterAPISourceValidationType {
    UNKNOWN, RAW, VALIDATED, QUERY
}
