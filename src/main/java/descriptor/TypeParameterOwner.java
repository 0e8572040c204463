package descriptor;

import descriptor.c;

import java.util.ArrayList;

/**
 * A descriptor that declares type parameters, returned as a raw ArrayList.
 */
public interface TypeParameterOwner extends c {

    ArrayList getTypeParameters();
}
