/*
 * A tree node that is also a Map.Entry. Its left, right and parent fields link it into a tree
 * tracked by height. Its next and prev fields thread it into a circular doubly linked list. The
 * no-argument constructor makes a header that links to itself. The other constructor splices a new
 * node between the given prev and next. Equality and hashing follow Map.Entry rules on key and
 * value.
 */
package app.collections;

import java.util.Map;

public final class TreeNode implements Map.Entry {

    public TreeNode left;
    public TreeNode parent;
    public TreeNode prev;
    public TreeNode right;
    public TreeNode next;

    
    public final int hash;

   
    public final Object key;
    public Object     value;
    public int height;

    public TreeNode() {
        key = null;
        // The header gets hash -1 and links to itself, so an empty list is a header whose next and
        // prev are both the header.
        hash = -1;
        prev = this;
        next = this;
    }

    public TreeNode(TreeNode parent, Object key, int hash, TreeNode next, TreeNode prev) {
        this.parent = parent;
        this.key = key;
        this.hash = hash;
        // New nodes start as leaves of height 1.
        height = 1;
        this.next = next;
        this.prev = prev;
        // Splices this node into the list. For example, with an empty list whose header is H,
        // passing H as both next and prev makes H.next and H.prev point to this node.
        prev.next = this;
        next.prev = this;
    }

   
    /**
     * Any Map.Entry with equal key and value is equal to this node, whatever its class, and nulls
     * count as equal.
     */
    public final boolean equals(Object o) {
        if (o instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) o;
            if (key == null ? entry.getKey() == null : key.equals(entry.getKey())) {
                if (value == null ? entry.getValue() == null : value
                        .equals(entry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    
    public final Object getKey() {
        return key;
    }

    
    public final Object getValue() {
        return value;
    }

    
    /**
     * XOR of the key and value hashes, with 0 for a null part, as Map.Entry specifies, so equal
     * entries from other maps hash alike.
     */
    public final int hashCode() {
        int keyHash = key == null ? 0 : key.hashCode();
        int valueHash = 0;

        if (value != null) {
            valueHash = value.hashCode();
        }

        return valueHash ^ keyHash;
    }

    
    public final Object setValue(Object newValue) {
        Object oldValue = value;
        value = newValue;

        return oldValue;
    }

    
    public final String toString() {
        return (new StringBuilder())
        .append(key)
        .append("=").append(value).toString();
    }

}
