package model;

/**
 * Base of the plain value holders that carry parsed data between the modules.
 */
public abstract class ModelBase {
}
