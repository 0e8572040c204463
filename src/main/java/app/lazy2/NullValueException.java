/*
 * A NullPointerException subtype with no members, so handlers can catch it apart from other null
 * errors.
 */
package app.lazy2;

public final class NullValueException extends NullPointerException {
}
