/*
 * Plain holder for one stored crash row, filled field by field by CrashDatabase or all at once
 * through the full constructor. toString gives a one-line summary that keeps only the first line
 * of the stack trace and leaves out id and isSync.
 */
package com.dorsaza.commonlib.exception;

public final class ExceptionRecord {

    public String id;
    public String userId;
    public String dataInsert;
    public String stackTrace;
    public String deviceId;
    public String osVersion;
    public String appVersionName;
    public String appVersionCode;
    /**
     * Only the full constructor sets this; records built by getExceptionsToSend keep the default
     * false.
     */
    public boolean isSync;

    public ExceptionRecord() {
    }

    public ExceptionRecord(String id, String userId, String stackTrace, String dataInsert, String deviceId,
            String osVersion, String appVersionName, String appVersionCode, boolean isSync) {
        this.id = id;
        this.userId = userId;
        this.stackTrace = stackTrace;
        this.dataInsert = dataInsert;
        this.deviceId = deviceId;
        this.osVersion = osVersion;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
        this.isSync = isSync;
    }

    /**
     * Splits on any CR or LF and keeps the first piece, e.g. "java.io.IOException: boom\n\tat ..."
     * gives message=java.io.IOException: boom; a null stackTrace gives message=null.
     */
    public final String toString() {

        String[] lines = {};
        if (stackTrace != null) {
            lines = stackTrace.split("[\n\r]");
        }
        String line = null;
        if (lines != null && lines.length > 0) {
            line = lines[0];
        }
        String s = "{data_insert=" + dataInsert +
                ", device_id=" + deviceId +
                ", user_id=" + userId +
                ", os_version=" + osVersion +
                ", app_versionname=" + appVersionName +
                ", app_versioncode=" + appVersionCode +
                ", message=" + line +
                "}";
        return s;
    }
}
