package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class ItemCollection extends CommandResponse {
    /**
     * The final list is created eagerly. It can be filled but not replaced.
     */
    public final ArrayList items = new ArrayList();
    public Intervals intervals = new Intervals();
}
