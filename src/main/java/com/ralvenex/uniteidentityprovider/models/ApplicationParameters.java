package com.ralvenex.uniteidentityprovider.models;

/**
 * Model that represents one custom parameter of the application.
 */
public class ApplicationParameters {

    private String key;

    private String value;

    public ApplicationParameters(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
