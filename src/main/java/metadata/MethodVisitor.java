/*
 * Callback interface for method-level items; visitInvoke returns another MethodVisitor and
 * visitNested a ClassVisitor, so visitors of both kinds can nest into each other.
 */
package metadata;

import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue;

public interface MethodVisitor {
    MethodVisitor visitInvoke(ClassId owner, Name name);
    void visitCall(Name name, ClassId type, Name desc);
    void visitConstant(Name name, Object value);
    ClassVisitor visitNested(Name name);
    void visitParameter(Name name, ClassLiteralValue type);
    void visitEnd();
}
