/*
 * Checked exception type that adds no state or constructors of its own.
 */
package com.dorsaza.commonlib.exception;

public final class UMSException extends Exception {
}
