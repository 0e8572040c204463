package savedstate;

import androidx.savedstate.serialization.SavedStateConfig_androidKt;

import kotlinx.serialization.KSerializer;

import java.util.List;

public final class SavedStateArgumentDecoder extends ArgumentDecoder {

    public final KSerializer source;

    public SavedStateArgumentDecoder(KSerializer source) {
        this.source = source;
    }

    @Override
    public final KSerializer decode(List node) {
        // The conversion result is cast, so anything that is not a KSerializer throws
        // ClassCastException.
        return (KSerializer) SavedStateConfig_androidKt.a(node);
    }
}
