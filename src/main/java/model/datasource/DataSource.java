package model.datasource;

/**
 * Enumerates the different data sources.
 */
public enum DataSource {

    /**
     * Declaration order fixes each ordinal, so inserting a constant shifts later ordinals.
     */
    DS_HISTORY_ACCESS,

    DS_EDIT,

    /**
     * Saved from the menu.
     */
    DS_SAVE_FROM_MENU,

    /**
     * Saved from the floating action button.
     */
    DS_SAVE_FROM_FAB,

    /**
     * Saved from the bar.
     */
    DS_SAVE_FROM_BAR,

    /**
     * Editing of the device parameters.
     */
    DS_EDIT_DEVICE_PARAMS
}
