/*
 * Carries an integer status and a message as public fields.
 */
package com.dorsaza.commonlib.analytics.model;

public class Result {
    public int status;
    public String message;
}
