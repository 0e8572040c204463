/*
 * Callback interface for class-level items; visitMethod returns a MethodVisitor, which can return
 * ClassVisitors in turn, so the two nest.
 */
package metadata;

import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue;

public interface ClassVisitor {
    void visitValue(Object value);
    void visitSuperclass(ClassLiteralValue superClass);
    MethodVisitor visitMethod(ClassId className);
    void visitField(ClassId className, Name methodP);
    void visitEnd();
}
