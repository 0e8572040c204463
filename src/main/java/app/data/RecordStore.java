/*
 * Declares, without implementation, the queries and updates a store offers over elements, item
 * keys and typed collections. These cover yes/no checks, counts, indexed access, lookups that
 * return descriptors or captured types, and a few mutators. It keeps no state of its own; every
 * answer and any ordering rule come from the implementing class. Most methods take a single
 * Element, ItemKey, TypedCollection or TypedCollectionBase, so an implementation is asked about
 * one item at a time.
 */
package app.data;

import app.collections2.Element;
import app.collections2.ItemKey;
import app.collections2.ListMarker;
import app.collections2.TypedCollection;
import app.collections2.TypedCollectionBase;
import app.contract.DataSource;

import kotlin.reflect.jvm.internal.impl.resolve.calls.inference.CapturedType;
import app.types.ClassDescriptor;
import app.types.StarProjection;
import app.types.TypeArgument;
import app.types.TypeCheckItem;
import app.types.TypeNode;
import app.types.TypeValue;

import app.descriptors.TypeParameterDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public interface RecordStore {
    boolean canEdit(Element element);

    ClassDescriptor getPatient(ItemKey itemKey);

    /**
     * One of four void methods, with assignOwner, refresh and invalidateCache; every other method
     * returns a value.
     */
    void removeItem(TypedCollectionBase typedCollectionBase);

    StarProjection getSchedule(ItemKey itemKey);

    AudioItemView getRenderer(TypedCollection typedCollection);

    boolean canDelete(Element element);

    ItemKey resolveParent(ItemKey itemKey);

    boolean isLocked(Element element);

    boolean isVisible(TypedCollectionBase typedCollectionBase);

    int countItems(TypeParameterDescriptor typeParameterDescriptor);

    /**
     * Takes a collection and an int index; range checks and out-of-range behaviour are left to the
     * implementation, as in getChildAt and getEntryAt.
     */
    TypeArgument getItemAt(TypedCollectionBase typedCollectionBase, int i);

    boolean isExpanded(TypedCollectionBase typedCollectionBase);

    boolean isSelected(TypedCollectionBase typedCollectionBase);

    int indexOfEntry(ListMarker listMarker);

    ClassDescriptor loadDetails(TypedCollectionBase typedCollectionBase, boolean z);

    TypeArgument getChildAt(ItemKey itemKey, int i);

    TypeNode getTypeNode(ItemKey itemKey);

    TypedCollection getParentRef(TypedCollectionBase typedCollectionBase);

    void assignOwner(TypedCollectionBase typedCollectionBase, Element element);

    TypeCheckItem getMetadata(TypedCollectionBase typedCollectionBase);

    TypeArgument convertToItem(DataSource dataSource);

    Collection getChildren(Element element);

    ClassDescriptor getDetails(TypeNode typeNode);

    ListMarker getEntryFor(TypedCollectionBase typedCollectionBase);

    boolean isReadOnly(TypedCollectionBase typedCollectionBase);

    RecordHolder getHolder(TypedCollectionBase typedCollectionBase);

    boolean isActive(Element element);

    Set getTags(TypedCollectionBase typedCollectionBase);

    boolean matches(TypeParameterDescriptor typeParameterDescriptor, Element element);

    /**
     * CapturedType here is the Kotlin reflection class imported above; wrap, merge, copyOf and
     * wrapList return it too.
     */
    CapturedType getBinding(ItemKey itemKey);

    void refresh(TypedCollectionBase typedCollectionBase);

    ClassDescriptor loadRecord(ItemKey itemKey);

    CapturedType wrap(TypeArgument typeArgument);

    TypeCheckItem getOwnerInfo(ItemKey itemKey);

    ClassDescriptor fetchRecord(ItemKey itemKey);

    boolean isCompatible(CapturedType capturedType);

    boolean isHidden(Element element);

    TypeValue getAttributes(TypedCollectionBase typedCollectionBase);

    ClassDescriptor getDisplayName(TypedCollectionBase typedCollectionBase);

    boolean isRequired(TypedCollection typedCollection);

    void invalidateCache(ItemKey itemKey);

    boolean isOptional(TypedCollection typedCollection);

    CapturedType merge(TypedCollectionBase typedCollectionBase, TypedCollectionBase typedCollectionBase2);

    int countSlots(TypedCollection typedCollection);

    boolean isPending(Element element);

    boolean isAvailable(TypeArgument typeArgument);

    int getPriority(Element element);

    /**
     * isSameAs, isEquivalent and merge are the methods that take two arguments of the same type;
     * implementations decide whether order matters.
     */
    boolean isSameAs(TypedCollectionBase typedCollectionBase, TypedCollectionBase typedCollectionBase2);

    TypedCollectionBase getRoot(TypedCollectionBase typedCollectionBase);

    boolean isDirty(TypedCollectionBase typedCollectionBase);

    boolean isLinked(TypedCollectionBase typedCollectionBase);

    TypeParameterDescriptor getSlot(Element element, int i);

    CapturedType copyOf(TypedCollection typedCollection);

    int getCount(ItemKey itemKey);

    boolean isSealed(Element element);

    /**
     * Accepts a raw ArrayList, so the element type is not checked at compile time.
     */
    CapturedType wrapList(ArrayList arrayList);

    ClassDescriptor toRecord(TypeValue typeValue);

    boolean isEmpty2(ItemKey itemKey);

    ClassDescriptor toDetails(TypeNode typeNode);

    boolean isEquivalent(Element element, Element element2);

    TypeArgument getEntryAt(ListMarker listMarker, int i);

    int sizeOf(TypeArgument typeArgument);

    boolean isSupported(ItemKey itemKey);
}
