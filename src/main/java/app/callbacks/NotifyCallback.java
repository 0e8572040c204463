/*
 * Forwards each string result and its CodedError, unchanged, to the Function2 held in handler.
 */
package app.callbacks;

import app.ui.util2.FileUtils;
import com.dorsaza.commonlib.exception.CodedError;
import functions.Function2;

/**
 * Invoke observer callbacks
 */
public final class NotifyCallback extends FileUtils {

    public Function2 handler;
    public final int mode;

    public NotifyCallback(int mode) {
        super(18);
        this.mode = mode;
    }

    @Override
    public final void onResult(String data, CodedError error) {
        // handler must be assigned before the first result arrives, or this throws
        // NullPointerException.
        this.handler.invoke(data, error);
    }
}
