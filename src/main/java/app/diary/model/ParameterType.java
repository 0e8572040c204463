package app.diary.model;

/**
 * Where a widget parameter's values come from.
 */
public enum ParameterType {
    UNKNOWN,
    VALIDATED
}
