package app.callbacks;

import app.motion.MotionUtils;
import com.dorsaza.commonlib.exception.CodedError;
import functions.Function2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Provide callback implementation for receiving binary data;
 */
public final class StreamCallback extends MotionUtils {

    public Function2 handler;
    public final int mode;

    public StreamCallback(int mode) {
        super(18);
        this.mode = mode;
    }

    @Override
    public final void loadFromStream(InputStream responseStream, CodedError error) {
        // Hands the stream over as it is. The handler must be set first, or this throws a
        // NullPointerException before the stream is touched.
        this.handler.invoke(responseStream, error);
    }

    /**
     * Told the downloaded body as bytes; hands it on as a stream.
     */
    @Override
    public final void deliver(Object result, CodedError error) {
        this.loadFromStream(result == null ? null : new ByteArrayInputStream((byte[]) result), error);
    }
}
