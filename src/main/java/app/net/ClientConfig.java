package app.net;

import app.collections.ChainHandler;
import app.collections.ConfigBuffer;
import app.collections.JsonTypeFactory;
import app.vitals.row.CallbackDispatcher;

public abstract class ClientConfig {
    public static final CallbackDispatcher dispatcher;

    static {
        // Built once at class load; the field is assigned only after the handler chain is
        // attached.
        CallbackDispatcher callbackDispatcher = new CallbackDispatcher(29);
        ConfigBuffer buffer = new ConfigBuffer();
        buffer.add(new JsonTypeFactory(6));
        callbackDispatcher.target = new ChainHandler(buffer);
        dispatcher = callbackDispatcher;
    }
}
