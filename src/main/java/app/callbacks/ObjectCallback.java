/*
 * Forwards each object result and its CodedError, unchanged, to the Function2 held in handler; the
 * Class given to the constructor goes only to the superclass.
 */
package app.callbacks;

import app.dialog.ContextHolderBase;
import com.dorsaza.commonlib.exception.CodedError;
import functions.Function2;

/**
 * Invoke event callbacks for incoming objects.
 */
public final class ObjectCallback extends ContextHolderBase {

    public Function2 handler;
    public final int mode;

    public ObjectCallback(Class type, int mode) {
        super(type);
        this.mode = mode;
    }

    @Override
    public final void onResult(Object data, CodedError error) {
        // Throws NullPointerException if handler is still unset.
        this.handler.invoke(data, error);
    }
}
