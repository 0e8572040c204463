package savedstate;

import app.provider.ValueProvider;

import app.reflect.model.FunctionMember;

import app.state.SavedStateNode;

/**
 * Callbacks a SavedStateWriter makes, one per value, list, nested object, merge or config entry.
 */
public interface SavedStateVisitor {
    void visitValue(FunctionMember path, ValueProvider provider);

    void visitList(FunctionMember path, ValueProvider provider);

    void visitObject(FunctionMember path, androidx.navigation.internal.c serializer);

    void visitMerge(FunctionMember key, FunctionMember parentKey, SavedStateNode baseInputs);

    void visitConfig(FunctionMember key, SavedStateNode config);
}
