package license;

/**
 * The licence level that the server granted this device; 0 until the server has sent one.
 */
public final class LicenseConfig {
    public static int level = 0;

    private LicenseConfig() {
    }
}
