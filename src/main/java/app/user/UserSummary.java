/*
 * AlarmNode subclass that carries a single value string, null until assigned.
 */
package app.user;

public final class UserSummary extends app.messaging.AlarmNode {
    public String value;
}
