package holders;

import android.content.Context;

import java.lang.ref.WeakReference;

import app.dialog.ContextHolderBase;
import app.media.feedback.SoundManager;

/**
 * Holds a context weakly together with the object that the service keeps for it: the version
 * preferences, or the sound manager of the alarm channels.
 */
public final class ContextHolder extends ContextHolderBase {
    public final int kind;
    public Object payload;

    public ContextHolder(Context context, int kind) {
        super(new WeakReference<>(context));
        this.kind = kind;
    }

    /**
     * A holder whose payload is a new sound manager for the context.
     */
    public ContextHolder(Context context) {
        this(context, 1);
        this.payload = new SoundManager(context);
    }
}
