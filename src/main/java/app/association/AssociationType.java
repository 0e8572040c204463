/*
 * Enumerates the kinds of device and user association events.
 */
package app.association;

/**
 * 
 * Type of association
 *
 */
public enum AssociationType {
     DEVICE_ASSOCIATION,
     DEVICE_DISASSOCIATION,
     DEVICE_DISASSOCIATION_REQ,
     
     USER_ASSOCIATION,

}
