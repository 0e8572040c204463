/*
 * Walks a NodeTree by following next links from header.next until it comes back to header, the
 * sentinel of the tree's circular node list. The iterator records modCount when it is created and
 * again after each of its own removals. Any other change to the tree makes nextNode throw
 * ConcurrentModificationException. Kind 1 yields keys; every other kind yields the nodes
 * themselves as Map.Entry objects.
 */
package app.collections;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class TreeIterator implements Iterator {

    public final int kind;
    public TreeNode lastReturned;
    public TreeNode next;
    public int expectedModCount;
    public final NodeTree tree;

    public TreeIterator(NodeTree tree, int kind) {
        this.kind = kind;
        this.tree = tree;
        next = this.tree.header.next;
        lastReturned = null;
        expectedModCount = this.tree.modCount;
        return;
    }

    public final Object nextValue() {
        return nextNode();
    }

    /**
     * The end check comes first, so at the end NoSuchElementException is thrown even if the tree
     * was also modified.
     */
    public final TreeNode nextNode() {
        TreeNode treenode = next;
        if (treenode == tree.header) {
            throw new NoSuchElementException();
        }
        if (tree.modCount != expectedModCount) {
            throw new ConcurrentModificationException();
        }
        // The cursor moves past this node before it is returned, so removing it later leaves next
        // valid.
        next = treenode.next;
        lastReturned = treenode;
        return treenode;
    }

    public final boolean hasNext() {
        return next != tree.header;
    }

    public Object next() {
        switch(kind)
        {
	        case 1:
	            return nextNode().key;
	
	        default:
	            return nextValue();
        }
    }

    /**
     * Refreshing expectedModCount lets iteration continue after this removal, and clearing
     * lastReturned makes a second remove without a next call throw IllegalStateException.
     */
    public final void remove() {
        TreeNode treenode = lastReturned;
        if (treenode == null) {
            throw new IllegalStateException();
        } else {
            tree.removeNode(treenode, true);
            lastReturned = null;
            expectedModCount = tree.modCount;
            return;
        }
    }

   
}
