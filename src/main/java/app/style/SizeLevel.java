/*
 * Three shared levels, 3, 8 and 16; since equals is not overridden, a new SizeLevel(8) is neither
 * == nor equal to MEDIUM.
 */
package app.style;

public final class SizeLevel {
    public static final SizeLevel SMALL = new SizeLevel(3);
    public static final SizeLevel MEDIUM = new SizeLevel(8);
    public static final SizeLevel LARGE = new SizeLevel(16);

    public final int level;

    public SizeLevel(int level) {
        this.level = level;
    }
}
