/*
 * Static holder of seven int arrays: two empty ones, set where they are declared, and five filled
 * once in the static block. The class is abstract and has only static members, so it cannot be
 * instantiated directly.
 */
package app.dialog;

public abstract class ResourceStyleables {
    public static final int[] emptyStyleable = new int[0];
    public static final int[] styleableGroupOne;
    public static final int[] styleableGroupTwo;
    public static final int[] styleableGroupThree;
    public static final int[] emptyStyleableTwo = new int[0];
    public static final int[] styleableGroupFour;
    public static final int[] styleableGroupFive;

    static {
        styleableGroupOne = new int[]{16842766, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295};
        styleableGroupTwo = new int[]{16843033, 2130969232, 2130969237, 2130969238, 2130969239, 2130969240, 2130969848};
        styleableGroupThree = new int[]{16842964, 2130968940};
        styleableGroupFour = new int[]{16843037, 2130969764, 2130969765, 2130969766, 2130969767, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 2130969775};
        styleableGroupFive = new int[]{2130968977, 2130969013, 2130969997};
    }
}
