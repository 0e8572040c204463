/*
 * One shared HashMap, created empty with capacity 0; it is mutable, so anything put into it is
 * seen by every user.
 */
package app.backpress;

import java.util.HashMap;

public abstract class EmptyCacheHolder {
    public static final HashMap emptyMap = new HashMap(0);
}
