/*
 * Builds one shared CallbackDispatcher when the class loads and sets its target to a Moshi
 * instance that has a JsonTypeFactory added; later code reads it through the static field.
 */
package app.net;

import app.collections.JsonTypeFactory;
import app.vitals.row.CallbackDispatcher;

import com.squareup.moshi.Moshi;

public abstract class ClientConfig {
    public static final CallbackDispatcher dispatcher;

    static {
        CallbackDispatcher callbackDispatcher = new CallbackDispatcher(29);
        Moshi.Builder buffer = new Moshi.Builder();
        buffer.add(new JsonTypeFactory(6));
        callbackDispatcher.target = buffer.build();
        dispatcher = callbackDispatcher;
    }
}
