package shared;

/** The app-wide shared helper instance kept by ConstantsHolder. */
public final class SharedHelper {
}
