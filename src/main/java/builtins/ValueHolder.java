package builtins;

import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor;

/**
 * Holds one DeclarationDescriptor, which can never be reassigned.
 */
public final class ValueHolder {
    public final DeclarationDescriptor value;

    public ValueHolder(DeclarationDescriptor value) {
        this.value = value;
    }
}
