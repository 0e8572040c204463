// Stand-in for androidx.enterprise:enterprise-feedback's KeyedAppState, which Maven Central does not serve.
package androidx.enterprise.feedback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A keyed app state that an app reports to its device management: a key, a severity, and an
 * optional message and data.
 */
public abstract class KeyedAppState {

    public abstract @NonNull String getKey();

    public abstract int getSeverity();

    public abstract @Nullable String getMessage();

    public abstract @Nullable String getData();

    public static @NonNull KeyedAppStateBuilder builder() {
        return new AutoValue_KeyedAppState.Builder();
    }

    /** Builds a KeyedAppState. */
    public abstract static class KeyedAppStateBuilder {

        public abstract @NonNull KeyedAppStateBuilder setKey(@NonNull String key);

        public abstract @NonNull KeyedAppStateBuilder setSeverity(int severity);

        public abstract @NonNull KeyedAppStateBuilder setMessage(@Nullable String message);

        public abstract @NonNull KeyedAppStateBuilder setData(@Nullable String data);

        public abstract @NonNull KeyedAppState autoBuild();

        public @NonNull KeyedAppState build() {
            return autoBuild();
        }
    }
}
