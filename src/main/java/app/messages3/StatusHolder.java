/*
 * Empty CommandResponse subclass with no fields or logic of its own.
 */
package app.messages3;

public final class StatusHolder extends xml.CommandResponse {
}
