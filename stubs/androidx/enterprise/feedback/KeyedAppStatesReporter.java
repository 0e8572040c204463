// Stand-in for androidx.enterprise:enterprise-feedback's KeyedAppStatesReporter, which Maven Central does not serve.
package androidx.enterprise.feedback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sends the app's keyed states to the device management app. No device management app runs here,
 * so the reporter keeps the states last sent.
 */
public class KeyedAppStatesReporter {

    public final ArrayList<KeyedAppState> states = new ArrayList<>();

    public static @NonNull KeyedAppStatesReporter create(@NonNull Context context) {
        return new KeyedAppStatesReporter();
    }

    public void setStatesImmediate(@NonNull Collection<KeyedAppState> states, @Nullable Object callback) {
        this.states.clear();
        this.states.addAll(states);
    }
}
