package app.data.state;

import java.util.ArrayList;

public final class NamedList {
    /**
     * Both fields start non-null: an empty list and an empty title.
     */
    public final ArrayList<String> entries = new ArrayList<>();
    public String title = "";
}
