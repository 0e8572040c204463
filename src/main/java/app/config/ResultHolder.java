/*
 * Container holding a single DomainItem, set through the constructor into the inherited item
 * field.
 */
package app.config;

import core.DomainItem;
import core.DomainItemContainer;

public final class ResultHolder extends DomainItemContainer {

    public ResultHolder() {
    }

    public ResultHolder(DomainItem item) {
        this.item = item;
    }
}
