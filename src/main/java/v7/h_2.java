package v7;

import java.util.List;

/**
 * The member scope of one class over the functions that its subclass computes in h; a is the
 * storage the scope keeps them in and b the class.
 */
public abstract class h_2 {
    public final Object a;
    public final Object b;

    protected h_2(Object storageManager, Object classDescriptor) {
        this.a = storageManager;
        this.b = classDescriptor;
    }

    public abstract List h();
}
