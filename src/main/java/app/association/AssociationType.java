package app.association;

/**
 * The identity events that analytics counts: a device or user associated with a patient, a
 * device disassociated, and a disassociation asked for.
 */
public enum AssociationType {
    DEVICE_ASSOCIATION,
    DEVICE_DISASSOCIATION,
    DEVICE_DISASSOCIATION_REQ,
    USER_ASSOCIATION
}
