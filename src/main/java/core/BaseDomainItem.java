/*
 * Abstract container base whose constructors only pass an optional domain item up.
 */
package core;

public abstract class BaseDomainItem extends DomainItemContainer {

    public BaseDomainItem() {
    }

    public BaseDomainItem(final DomainItem item) {
        super(item);
    }
}
