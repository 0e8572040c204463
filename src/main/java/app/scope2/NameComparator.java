/*
 * Orders ClassDescriptors by their fully qualified names as strings; any argument that is not a
 * ClassDescriptor throws ClassCastException.
 */
package app.scope2;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.resolve.DescriptorUtils;
import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

public final class NameComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Both names are turned into strings before comparing, so the order is the lexicographic
        // order of those qualified-name strings.
        return ComparisonsKt.compareValues(DescriptorUtils.getFqName((ClassDescriptor) first).asString(),
                DescriptorUtils.getFqName((ClassDescriptor) second).asString());
    }
}
