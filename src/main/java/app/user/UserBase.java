/*
 * Empty AlarmNode subclass; everything it does is inherited.
 */
package app.user;

public final class UserBase extends app.messaging.AlarmNode {}
