/*
 * Holds a count, a limit and a label, which starts empty; hasCount is true only for a positive
 * count, so zero or negative reads as none.
 */
package app.model6;

import core.BaseDomainItem;
import core.SimpleDomainItem;

public final class StateModel extends BaseDomainItem {
    public int count;
    public int limit;
    public String label = "";

    public StateModel() {}

    public final boolean hasCount() {
        return count > 0;
    }

    public StateModel(SimpleDomainItem item) {
        super(item);
    }
}
