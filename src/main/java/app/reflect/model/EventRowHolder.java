package app.reflect.model;

import kotlin.reflect.KClassifier;

/**
 * Adds no members to KClassifier and serves only as a distinct type.
 */
public interface EventRowHolder extends KClassifier { }
