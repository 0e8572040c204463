package mapping;

import chart2.ArrayUtils;

/**
 * The branch of the single dataset form's row switch for an item's type. The branches follow the
 * type less one, as the paged form's do, but for pictures (7) and recordings (8), whose rows stand at
 * branches 10 and 11, and the types 11 and 12, whose rows stand at 6 and 7.
 */
public final class TypeMapper {

    private TypeMapper() {
    }

    public static int toIndex(int type) {
        switch (type) {
            case 7: return 10;
            case 8: return 11;
            case 11: return 6;
            case 12: return 7;
            default: return ArrayUtils.decrementChecked(type);
        }
    }
}
