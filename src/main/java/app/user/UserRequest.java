/*
 * Empty CommandResponse subclass; it adds no state or behavior.
 */
package app.user;

public final class UserRequest extends xml.CommandResponse {
}
