// Stand-in for androidx.enterprise:enterprise-feedback's ReceivedKeyedAppState, which Maven Central does not serve.
package androidx.enterprise.feedback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A keyed app state as received from an app: the state with the app's package name and the time
 * it arrived.
 */
public abstract class ReceivedKeyedAppState {

    public abstract @NonNull String getPackageName();

    public abstract long getTimestamp();

    public abstract @NonNull String getKey();

    public abstract int getSeverity();

    public abstract @Nullable String getMessage();

    public abstract @Nullable String getData();

    /** Builds a ReceivedKeyedAppState. */
    public abstract static class ReceivedKeyedAppStateBuilder {

        public abstract @NonNull ReceivedKeyedAppStateBuilder setPackageName(@NonNull String packageName);

        public abstract @NonNull ReceivedKeyedAppStateBuilder setTimestamp(long timestamp);

        public abstract @NonNull ReceivedKeyedAppStateBuilder setKey(@NonNull String key);

        public abstract @NonNull ReceivedKeyedAppStateBuilder setSeverity(int severity);

        public abstract @NonNull ReceivedKeyedAppStateBuilder setMessage(@Nullable String message);

        public abstract @NonNull ReceivedKeyedAppStateBuilder setData(@Nullable String data);

        public abstract @NonNull ReceivedKeyedAppState build();
    }
}
