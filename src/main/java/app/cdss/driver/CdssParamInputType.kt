package app.cdss.driver

/**
 * How the value of a device parameter is typed in.
 */
enum class CdssParamInputType {
    STRING,
    INT,
    REAL
}
