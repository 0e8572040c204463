/*
 * Immutable list link holding a value and the next node; both fields are final, so a chain grows
 * only at its head.
 */
package app.data;

import app.types.AbstractType;

public final class ChainNode {
    public final AbstractType value;
    public final ChainNode next;

    public ChainNode(AbstractType abstractType, ChainNode chainNode) {
        this.value = abstractType;
        this.next = chainNode;
    }
}
