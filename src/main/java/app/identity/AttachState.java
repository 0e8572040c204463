/*
 * Tracks which device flow the identity screen is running: none, attaching or detaching.
 */
package app.identity;

public enum AttachState {

    NONE,
    ATTACHING,
    DETACHING;


    AttachState() {
    }

}
