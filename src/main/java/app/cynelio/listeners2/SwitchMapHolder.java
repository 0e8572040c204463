/*
 * Empty abstract class with no members, usable only as a supertype.
 */
package app.cynelio.listeners2;

public abstract class SwitchMapHolder {}
