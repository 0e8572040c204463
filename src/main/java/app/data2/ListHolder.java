package app.data2;

import java.util.ArrayList;

/**
 * All fields are public, mutable and start as null. The lists are raw ArrayLists.
 */
public final class ListHolder {
    /** Name of the list */
    public String name;

    /** an optional description field */
    public String description;

    /** the list items */
    public ArrayList items;

    /** the list values */
    public ArrayList values;

}
