/*
 * A Set view over one of two map types, with its behaviour chosen by kind. Kind 0 exposes a
 * NodeTree's entries and matches them by key and value. Kind 1 exposes the same tree's keys. Any
 * other kind exposes a SortedEntryMap's entries. Each method switches on kind and casts backing to
 * the matching type, delegating lookups to findNode, removals to removeNode, and iteration to
 * TreeIterator or MapEntryIterator. Changes made through the set go straight to the backing map.
 */
package app.collections;

import app.store.MapEntryIterator;
import app.store.SortedEntryMap;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

public final class TreeEntrySet extends AbstractSet
{
    /**
     * Selects the view: 0 is a NodeTree entry set, 1 is a NodeTree key set, and any other value is
     * a SortedEntryMap entry set.
     */
    public final int kind;
    /**
     * Cast per kind on every call, so pairing a kind with the other map type fails with
     * ClassCastException at first use.
     */
    public final AbstractMap backing;

    public TreeEntrySet(AbstractMap backingMap, int kind)
    {
        super();
        this.kind = kind;

        backing=backingMap;
        return;
    }

    public boolean add(Object o)
    {
        // Only kind 2 accepts additions; every other kind, including 0 and 1, falls to
        // AbstractSet.add, which throws UnsupportedOperationException.
        switch(kind)
        {

        default:
            return super.add(o);


	        case 2:
	            Map.Entry entry = (Map.Entry)o;
	            boolean added = false;
	            // The argument must be a Map.Entry with a Comparable key. An entry already present
	            // with an equal value returns false. A key present with a different value fails
	            // contains, so putEntry is called and true is returned.
	            if (!contains(entry))
	            {
	            	((SortedEntryMap)backing).putEntry((Comparable)entry.getKey(), entry.getValue());
	                added = true;
	            }
	            return added;
        }
    }

    
    public final void clear()
    {
        // Kinds 0 and 1 both clear the whole tree, so clearing the key view also drops every
        // value.
        switch(kind)
        {

        default:
            ((SortedEntryMap)backing).clear();
            return;

        
            case 0: 
                ((NodeTree)backing).clear();
            	return;
            	
            case 1: 
            	((NodeTree)backing).clear();
            	return;
            	
        
        }
    }

   
    public final boolean contains(Object o)
    {
        switch(kind)
        {

	        // The argument must be a Map.Entry. The value the map holds for its key is compared
	        // with the entry's value, and two nulls count as equal.
	        default:
	            Map.Entry otherEntry = (Map.Entry)o;
	            Object current = ((SortedEntryMap)backing).get(otherEntry.getKey());
	            Object expected = otherEntry.getValue();
	            return current == expected || current != null && current.equals(expected);
	
	        case 1:
	            // The key view tests the object as a key.
	            return ((NodeTree)backing).containsKey(o);
	
	        case 0:
	            NodeTree tree = ((NodeTree)backing);
	            TreeNode match = null;

	            // Objects that are not Map.Entry are never contained in the entry view.
	            if (o instanceof Map.Entry)
	            {
	                Map.Entry entry = (Map.Entry)o;
	                Object key = entry.getKey();
	                TreeNode found = null;
	                // A null key skips the lookup, and a key the tree cannot compare throws
	                // ClassCastException, which is caught; both report not found.
	                if (key != null)
	                    try
	                    {
	                        TreeNode node = tree.findNode(key, false);
	                        found = node;
	                    }
	                    catch (ClassCastException e)
	                    {
	                    	found = null;
	                    }
	                if (found != null)
	                {
	                    Object value = found.value;
	                    Object otherValue = entry.getValue();
	                    // Both the key and the value must match; for example, a tree holding a=1
	                    // contains the entry a=1 but not a=2.
	                    if (value == otherValue || value != null && value.equals(otherValue))
	                        match = found;
	                }
	                if (match == null)
	                    return false;
	                else
	                    return true;
	            } else
	            {
	                return false;
	            }

        }
    }

    
    /**
     * Kinds 0 and 1 share TreeIterator, whose kind decides whether it returns nodes or keys.
     */
    public final Iterator iterator()
    {
        switch(kind)
        {

	        default:
	            return new MapEntryIterator((SortedEntryMap)backing);
	
	        case 0:
	            return new TreeIterator((NodeTree)backing, 0);
	
	        case 1:
	            return new TreeIterator((NodeTree)backing, 1);
	
	    }
    }

    
    public final boolean remove(Object o)
    {
        switch(kind)
        {

	        // An entry whose value differs from the mapped value leaves the map unchanged and
	        // returns false.
	        default:
	            Map.Entry otherEntry = (Map.Entry)o;
	            if (contains(otherEntry))
	            {
	            	((SortedEntryMap)backing).remove(otherEntry.getKey());
	                return true;
	            }
	            return false;
	
	        case 1:
	            NodeTree keyTree = (NodeTree)backing;
	            TreeNode keyNode = null;
	            // Null keys and keys the tree cannot compare are treated as absent, so remove
	            // returns false.
	            if (o != null)
	                try
	                {
	                    keyNode = keyTree.findNode(o, false);
	                }
	                catch (ClassCastException e) { }
	            if (keyNode != null)
	                keyTree.removeNode(keyNode, true);
	            return keyNode != null;
	
	        case 0:
	            if (!(o instanceof Map.Entry))
	                return false;
	            Map.Entry entry = (Map.Entry)o;
	            NodeTree tree = ((NodeTree)backing);
	            Object key = entry.getKey();
	            TreeNode node = null;
	            if (key != null)
	                try
	                {
	                    TreeNode found = tree.findNode(key, false);
	                    node = found;
	                }
	                catch (ClassCastException e) { }
	            if (node == null)
	                return false;
	            Object value = node.value;
	            Object otherValue = entry.getValue();
	            // A value mismatch leaves the tree unchanged; for example, removing a=2 from a
	            // tree holding a=1 returns false.
	            if (value != otherValue && (value == null || !value.equals(otherValue)))
	                return false;
	            tree.removeNode(node, true);
	            return true;
	
        }
    }

   
    /**
     * Kinds 0 and 1 both report the tree's node count, so the key and entry views of one tree
     * always have equal size.
     */
    public final int size()
    {
        switch(kind)
        {

	        default:
	            return ((SortedEntryMap)backing).size();
	
	        case 0:
	            return ((NodeTree)backing).nodeCount;
	
	        case 1:
	            return ((NodeTree)backing).nodeCount;
	    }
    }
}
