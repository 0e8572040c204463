package crash;

/**
 * The context a crash report is taken in.
 */
public final class CrashContext {
}
