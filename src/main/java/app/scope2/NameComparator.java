package app.scope2;

import app.descriptors.ClassDescriptor;
import app.reflect.functions.DescriptorUtils;
import app.util3.AppUtils;
import java.util.Comparator;

/**
 * Orders class descriptors by their unwrapped name strings. Any argument that is not a
 * ClassDescriptor throws ClassCastException.
 */
public final class NameComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return AppUtils.compareNullable(DescriptorUtils.unwrap((ClassDescriptor) first).asString(),
                DescriptorUtils.unwrap((ClassDescriptor) second).asString());
    }
}
