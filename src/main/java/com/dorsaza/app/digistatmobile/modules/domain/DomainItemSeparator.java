package com.dorsaza.app.digistatmobile.modules.domain;

import core.DomainItem;

/**
 * A heading row among the domain's beds and patients: it holds no bed or patient, only the key
 * that its section is titled by.
 */
public final class DomainItemSeparator extends DomainItem {
    public String key;

    public DomainItemSeparator(String key) {
        super();
        this.key = key;
    }
}
