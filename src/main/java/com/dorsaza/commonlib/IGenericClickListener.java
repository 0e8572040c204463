package com.dorsaza.commonlib;

/**
 * Generic interface to notify user interaction on components
 */
public interface IGenericClickListener {
    /**
     * The payload type is decided by whichever component fires the click.
     */
    void onClick(Object data);
}
