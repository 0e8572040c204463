/*
 * Wraps a SimpleDomainItem as a DomainItemContainer by storing it in the inherited item field.
 */
package app.model3;

import core.DomainItemContainer;
import core.SimpleDomainItem;

final public class EntryWrapper extends DomainItemContainer {
    public EntryWrapper(SimpleDomainItem properties) {
        item = properties;
    }

    public EntryWrapper() {}
}
