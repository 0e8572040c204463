package app.scm;

/**
 * Told when the SCM screen's session has been checked.
 */
public interface ScmCallback {
}
