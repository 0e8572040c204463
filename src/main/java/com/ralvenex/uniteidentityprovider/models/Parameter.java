package com.ralvenex.uniteidentityprovider.models;

/**
 * Model that represents one Axess parameter: key, value and type.
 */
public class Parameter {

    private String key;

    private String value;

    private String type;

    public Parameter(String key, String value, String type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
