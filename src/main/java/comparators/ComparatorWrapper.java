package comparators;

import device.Device;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders devices by the position of their device type in the format string; types that it does
 * not name come last.
 */
public final class ComparatorWrapper implements Comparator<Device> {
    public HashMap<String, Integer> indexMap = new HashMap<>();

    @Override
    public final int compare(Device first, Device second) {
        return Integer.compare(indexOf(first), indexOf(second));
    }

    private int indexOf(Device device) {
        return getPosition(device.category);
    }

    /** The key's position, or Integer.MAX_VALUE when the map lacks it. */
    public final int getPosition(String key) {
        Integer index = this.indexMap.get(key);
        return index == null ? Integer.MAX_VALUE : index;
    }
}
