/*
 * Routes a parsed message to the receiver registered for its destination in the receivers map. It
 * records a COMMAND analytics event tagged with the destination and name, then returns whatever
 * the receiver returns. A missing route, or a route whose info is null, logs a warning and returns
 * false. When variant is 1, toString reads the same map differently, as Integer parameter IDs
 * mapped to ParameterResult values. The constructor leaves receivers null, so it must be assigned
 * before either method runs.
 */
package app.dispatch2;

import com.dorsaza.commonlib.analytics.model.Event;

import xml.ParsedMessage;

import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.model.parameter.ParameterResult;
import app.tracking.EventType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class CommandDispatcher {
    public final int variant;
    public HashMap receivers;

    public CommandDispatcher(int i) {
        this.variant = i;
    }

    public boolean dispatchCommand(ParsedMessage parsedMessage) {
        CommandReceiver commandReceiver;
        // The destination string is the map key. Of the route's two fields, only info, the
        // ModuleBase, is given the message; its DataModule is not used here.
        CommandRoute commandRoute = (CommandRoute) this.receivers.get(parsedMessage.destination);
        if (commandRoute == null) {
            commandReceiver = null;
        } else {
            commandReceiver = commandRoute.info;
        }
        if (commandReceiver == null) {
            Logger2.warn("b", "dispatchCommand: receiver not found for destination '" + parsedMessage.destination + "'");
            return false;
        }
        // The event is recorded only once a receiver exists, so unroutable messages leave no
        // COMMAND event. It is recorded before receive runs, so it appears even when the receiver
        // returns false.
        EventRecorder.recordEvent(new Event<>(EventType.COMMAND).addTag("TARGET", parsedMessage.destination).addTag("NAME", parsedMessage.name));
        return commandReceiver.receive(parsedMessage);
    }

    @Override
    public String toString() {
        // Any variant other than 1 falls back to Object's toString.
        switch (this.variant) {
            case 1:
                String str = "";
                // Entries come in HashMap iteration order, not insertion order. Each one appends
                // "[paramID: N, result=R] " with a trailing space. Keys must be Integer and values
                // ParameterResult, or the casts throw ClassCastException.
                for (Map.Entry entry : (Set<Map.Entry>) this.receivers.entrySet()) {
                    Integer num = (Integer) entry.getKey();
                    int intValue = num.intValue();
                    ParameterResult parameterResult = (ParameterResult) entry.getValue();
                    StringBuilder builder = new StringBuilder(str);
                    builder.append(String.format("[paramID: %d, result=%s] ", Integer.valueOf(intValue), parameterResult));
                    str = builder.toString();
                }
                return androidx.savedstate.SavedStateHelpers.concatFour("b", " {", str, "}");
            default:
                return super.toString();
        }
    }
}
