package metadata;

import app.names.ClassId;
import app.names.Name;
import app.types.Type;

/**
 * Receives one class's elements; visitMethod returns the visitor for that method's contents.
 */
public interface ClassVisitor {
    void visitValue(Object value);
    void visitSuperclass(Type superClass);
    MethodVisitor visitMethod(ClassId className);
    void visitField(ClassId className, Name methodP);
    void visitEnd();
}
