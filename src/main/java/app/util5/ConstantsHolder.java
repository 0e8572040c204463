/*
 * Holds one SharedHelper instance, created when the class is initialized and shared by all users.
 */
package app.util5;

import shared.SharedHelper;

public abstract class ConstantsHolder {

    public static final SharedHelper helper = new SharedHelper();
}
