/*
 * Exposes a single-element int array as a shared static constant.
 */
package app.backpress;

public abstract class AttrIdsHolder {
    public static final int[] attrIds = {2130969585};
}
