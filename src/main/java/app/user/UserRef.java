/*
 * Response carrying a single userId string, null until assigned.
 */
package app.user;

public final class UserRef extends xml.CommandResponse {
    public String userId;
}
