/*
 * A Java element that exposes its type parameters as a raw list.
 */
package descriptor;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaElement;

import java.util.ArrayList;

public interface TypeParameterOwner extends JavaElement {

    ArrayList getTypeParameters();
}
