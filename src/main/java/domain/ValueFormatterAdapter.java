/*
 * DomainItemContainer subclass whose constructors either set the inherited item to the given
 * SimpleDomainItem or leave it untouched.
 */
package domain;

import core.DomainItemContainer;
import core.SimpleDomainItem;

public final class ValueFormatterAdapter extends DomainItemContainer {
    public ValueFormatterAdapter(SimpleDomainItem simpleDomainItem) {
        item = simpleDomainItem;
    }

    public ValueFormatterAdapter() {
    }
}
