package com.ralvenex.uniteidentityprovider;

/**
 * A generated class to access the fields of data binding variables.
 */
public class BR {
    /**
     * The data binding variable ID for all variables.
     */
    public static final int _all = 0;
}
