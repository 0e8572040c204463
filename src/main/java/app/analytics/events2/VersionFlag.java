/*
 * Enum with two constants, OLD_FIRMWARE and OLD_VERSION, and no other members.
 */
package app.analytics.events2;

public enum VersionFlag {
    OLD_FIRMWARE,
    OLD_VERSION
}
