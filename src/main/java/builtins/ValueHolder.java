package builtins;

import descriptors.Declaration;

/**
 * Holds one Declaration, which can never be reassigned.
 */
public final class ValueHolder {
    public final Declaration value;

    public ValueHolder(Declaration value) {
        this.value = value;
    }
}
