/*
 * Holds a section's id, title and three untyped lists; getChildren returns the children list
 * itself, so callers that change it change this section.
 */
package app.model.display;

import java.util.ArrayList;

public final class Section {

    public int sectionId;
    public String title = "";

    public final ArrayList entries = new ArrayList();
    public final ArrayList pending = new ArrayList();
    public final ArrayList children = new ArrayList();

    public final ArrayList getChildren() {
        return children;
    }
}
