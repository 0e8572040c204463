/*
 * Guards ArrayList's equality-based queries. contains, indexOf, lastIndexOf and remove(Object)
 * check the argument's type first, so a null or non-TypeArgument argument gives false or -1 at
 * once and never reaches the inherited search.
 */
package app.collections2;

import app.types.TypeArgument;

import java.util.ArrayList;

/**
 * ArrayList whose lookups and removals only match TypeArgument elements.
 */
public final class ResultList extends ArrayList implements ListMarker {

    public ResultList(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public final boolean contains(Object element) {
        // instanceof is false for null, so contains(null) is false even if a null element was
        // added to the list.
        if (!(element instanceof TypeArgument)) return false;
        return super.contains((TypeArgument) element);
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof TypeArgument)) return -1;
        return super.indexOf((TypeArgument) element);
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof TypeArgument)) return -1;
        return super.lastIndexOf((TypeArgument) element);
    }

    @Override
    public final boolean remove(Object element) {
        if (!(element instanceof TypeArgument)) return false;
        return super.remove((TypeArgument) element);
    }
}
