/*
 * Orders objects in one of three ways chosen by kind, reading its sort data from the object given
 * at construction. Kind 1 compares beds by their position in a bed-id map, and kind 0 compares
 * devices by number. Any other kind compares with a list of selector functions.
 * Device.getSortedChildren uses kind 0 with the parent device as unused data.
 */
package device;

import app.util3.AppUtils;

import java.util.Comparator;
import java.util.LinkedHashMap;

public final class ListSorter implements Comparator {
    public final int kind;
    public final Cloneable data;
    public ListSorter(Cloneable anyData, int kind) { this.kind = kind; this.data = anyData; }
    /** Compares the two objects for order, depending on the sort kind. */
    @Override public final int compare(Object o1, Object o2) {
        Cloneable any = data;
        // Ninety-nine is the fallback for a device number that does not parse as an integer.
        int nDefault = 99;
        switch (kind) {
            case 1: LinkedHashMap<?, Integer> bedOrder = (LinkedHashMap<?, Integer>) any;
                Bed objBed1 = (Bed) o1; Bed objBed2 = (Bed) o2;
                // A bed whose id is absent from the order map takes Integer.MAX_VALUE, so it sorts
                // after every listed bed.
                Integer nIndex1 = bedOrder.get(objBed1.item.bed.id); nIndex1 = nIndex1==null ? Integer.MAX_VALUE : nIndex1;
                Integer nIndex2 = bedOrder.get(objBed2.item.bed.id); nIndex2 = nIndex2==null ? Integer.MAX_VALUE : nIndex2;
                return nIndex1.compareTo(nIndex2);
            default: kotlin.jvm.functions.Function1[] selectors = (kotlin.jvm.functions.Function1[]) any;
                // Selectors are tried in array order, and the first non-zero comparison decides
                // the result.
                for (kotlin.jvm.functions.Function1 s : selectors) { int sort = AppUtils.compareNullable((Comparable) s.invoke(o1), (Comparable) s.invoke(o2)); if (sort != 0) { return sort; } }
                return 0;
            case 0: Device objDev1 = (Device) o1; Device objDev2 = (Device) o2;
                String number = objDev1.number;
                try { nDefault = Integer.parseInt(number); } catch (Exception ignored) {}
                number = objDev2.number;
                int nDefault2;
                // For numbers "3" and "x" this compares 3 with 99, so "3" sorts first.
                try { nDefault2 = Integer.parseInt(number); } catch (Exception ignored) { nDefault2 = 99; }
                return Integer.compare(nDefault, nDefault2);
        }
    }
}
