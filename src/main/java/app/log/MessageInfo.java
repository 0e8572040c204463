/*
 * Mutable record of a label, a description and an integer priority.
 */
package app.log;

public final class MessageInfo {
	public String label;
	public String description;
	public int priority;

}
