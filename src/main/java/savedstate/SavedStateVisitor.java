/*
 * Callback interface receiving entries keyed by FunctionMember, each paired with a Function1
 * provider or a KSerializer; visitMerge takes two keys and a serializer.
 */
package savedstate;

import kotlin.jvm.functions.Function1;
import kotlinx.serialization.KSerializer;

import app.reflect.model.FunctionMember;


public interface SavedStateVisitor {
    void visitValue(FunctionMember path, Function1 provider);

    void visitList(FunctionMember path, Function1 provider);

    void visitObject(FunctionMember path, KSerializer serializer);

    void visitMerge(FunctionMember key, FunctionMember parentKey, KSerializer baseInputs);

    void visitConfig(FunctionMember key, KSerializer config);
}
