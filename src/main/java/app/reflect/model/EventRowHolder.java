package app.reflect.model;

/**
 * Adds no members to IdHostView and serves only as a distinct type.
 */
public interface EventRowHolder extends IdHostView { }
