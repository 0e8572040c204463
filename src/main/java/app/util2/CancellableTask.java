/*
 * Context holder with an active flag that release clears before delegating to the superclass.
 */
package app.util2;

import app.dialog.ContextHolderBase;

public final class CancellableTask extends ContextHolderBase {
    public boolean active;

    @Override
    public void release() {
        this.active = false;
        super.release();
    }

    public CancellableTask(Object owner) {
        super(owner);
    }

}
