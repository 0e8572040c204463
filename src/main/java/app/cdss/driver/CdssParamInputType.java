package app.cdss.driver;

/**
 * How the value of a device parameter is typed in.
 */
public enum CdssParamInputType {
    STRING,
    INT,
    REAL
}
