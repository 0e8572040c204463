package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class ItemCollection extends CommandResponse {
    /**
     * The final list is created eagerly. It can be filled but not replaced.
     */
    public final ArrayList items = new ArrayList();
    /**
     * The datasets of a history reply and their scores, as the server lists them.
     */
    public final ArrayList groups = new ArrayList();
    public final ArrayList pairs = new ArrayList();
}
