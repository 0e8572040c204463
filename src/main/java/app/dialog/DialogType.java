/*
 * Keys for DialogManager's active map; each value allows at most one open dialog.
 */
package app.dialog;

public enum DialogType {
    GENERIC,
    OK_ONLY,
    YES_NO,
    GENERAL_SPINNER,
    DISCONNECTION_INFO,
    DISCONNECTION_INFO_WITH_RETRY
}
