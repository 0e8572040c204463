package resource;

/**
 * Marks the login screen that shows the logo and images the resource module downloads for it.
 */
public interface LoginScreenHolder {
}
