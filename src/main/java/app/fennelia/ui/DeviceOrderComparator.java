package app.fennelia.ui;

import device.Device;

import java.util.Comparator;

/**
 * Orders devices by their type's position in bedOrigId, then by name. Every sortMode gives this
 * same order. owner.activity and its scmModule must be non-null while sorting.
 */
public final class DeviceOrderComparator implements Comparator {

    /**
     * Owner of the comparator
     */
    public final DeviceListFragment owner;

    public final int sortMode;
    public DeviceOrderComparator(DeviceListFragment owner, int sortMode) {
        this.sortMode = sortMode;
        this.owner = owner;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        Device lhs = (Device) o1;
        Device rhs = (Device) o2;
        int compared;
        switch (sortMode) {
            case 0:
                compared = Integer.compare(owner.activity.scmModule.bedOrigId.getPosition(lhs.category), owner.activity.scmModule.bedOrigId.getPosition(rhs.category));
                if (compared == 0)
                    compared = lhs.name.compareTo(rhs.name);
                return compared;
            default:
                compared = Integer.compare(owner.activity.scmModule.bedOrigId.getPosition(lhs.category), owner.activity.scmModule.bedOrigId.getPosition(rhs.category));
                if (compared == 0)
                    compared = lhs.name.compareTo(rhs.name);
                return compared;
        }

    }
}
