package kotlin.jvm.internal;

import app.reflect.model.PropertyMember;

/**
 * Base class for property references.
 */
public abstract class p_2 extends u_2 implements PropertyMember {
    /**
     * @param receiver  Receiver
     * @param owner     Property owner
     * @param name      Property name
     * @param signature JVM Class signature
     * @param flags     Flags
     */
    public p_2(Object receiver, Class owner, String name, String signature, int flags) {
        // Adds only the PropertyMember type over u_2; all five arguments pass straight through.
        super(receiver, owner, name, signature, flags);
    }

}
