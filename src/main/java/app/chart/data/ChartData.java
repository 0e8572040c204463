/*
 * Domain item container that may wrap one DomainItem, given at construction.
 */
package app.chart.data;

import core.DomainItem;
import core.DomainItemContainer;

public final class ChartData  extends DomainItemContainer {



    public ChartData(DomainItem item3){
        this.item = item3;
    }

    public ChartData() {}


}
