package savedstate;

import androidx.savedstate.serialization.SavedStateConfig_androidKt;

import app.state.SavedStateNode;

import java.util.List;

public final class SavedStateArgumentDecoder extends ArgumentDecoder {

    public final androidx.navigation.internal.c source;

    public SavedStateArgumentDecoder(androidx.navigation.internal.c source) {
        this.source = source;
    }

    @Override
    public final SavedStateNode decode(List node) {
        // The conversion result is cast, so anything that is not a SavedStateNode throws
        // ClassCastException.
        return (SavedStateNode) SavedStateConfig_androidKt.a(node);
    }
}
