/*
 * CommandResponse subclass that declares nothing beyond its base class.
 */
package app.messages3;

public final class SyncHolder extends xml.CommandResponse {
}
