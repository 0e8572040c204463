/*
 * A String ArrayList that adds no behavior, used as a distinct named type.
 */
package fake.cycle;

import java.util.ArrayList;

public final class CodeList extends ArrayList<String> {
    public CodeList() {
        super();
    }
}
