package app.reflect;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaArrayAnnotationArgument;

/**
 * Abstract, and declares nothing beyond JavaArrayAnnotationArgument; subclasses provide all behavior.
 */
public abstract class ValueList implements JavaArrayAnnotationArgument {}
