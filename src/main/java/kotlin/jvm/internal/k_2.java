package kotlin.jvm.internal;

import app.reflect.model.TypeRef;

/**
 * Marker subtype of TypeRef that declares no members of its own.
 */
public interface k_2 extends TypeRef {
}
