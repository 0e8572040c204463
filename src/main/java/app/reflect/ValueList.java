package app.reflect;

import descriptor.ArgumentList;

/**
 * Abstract, and declares nothing beyond ArgumentList; subclasses provide all behavior.
 */
public abstract class ValueList implements ArgumentList {}
