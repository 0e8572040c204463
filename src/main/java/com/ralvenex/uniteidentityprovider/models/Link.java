package com.ralvenex.uniteidentityprovider.models;

import java.io.Serializable;

/**
 * Model that represents a link shared with an alert: its text and its address.
 */
public class Link implements Serializable {

    private String text;

    private String url;

    public Link(String text, String url) {
        this.text = text;
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
