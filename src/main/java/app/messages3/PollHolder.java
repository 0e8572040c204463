/*
 * Empty CommandResponse subclass; all its state and behavior are inherited.
 */
package app.messages3;

public final class PollHolder extends xml.CommandResponse {
}
