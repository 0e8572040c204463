/*
 * Holds one fixed level number for an event style.
 */
package device;

public final class EventStyle { public final int level; public EventStyle(int level) { this.level = level; } }
