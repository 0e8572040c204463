/*
 * Single-method predicate that accepts or rejects a class descriptor, given an Annotated original
 * descriptor alongside it.
 */
package app.scope;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotated;

public interface MemberFilter {
    boolean accept(ClassDescriptor member, Annotated originalDescriptor);
}
