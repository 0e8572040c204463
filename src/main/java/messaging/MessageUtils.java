package messaging;

import com.dorsaza.app.digistatmobile.service.DGMService;

import logging.LogHelper;

/**
 * Sends a message to the server whose text is made of a head, a value and a tail.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    /** Sends head, value and tail, in this order, as one message through the service. */
    public static boolean send(String head, String value, String tail, DGMService service) {
        return service.sendMessageAsync(head + value + tail);
    }

    /** Logs text followed by value at debug level under tag. */
    public static void log(String text, String value, String tag) {
        LogHelper.log(text, value, tag);
    }
}
