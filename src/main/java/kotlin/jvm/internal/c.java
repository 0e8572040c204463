package kotlin.jvm.internal;

import app.reflect.model.KDeclarationContainer;

/**
 * q_2 implements d by returning the class it was built with.
 */
public interface c extends KDeclarationContainer {
    Class d();
}
