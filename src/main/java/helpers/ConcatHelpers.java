package helpers;

import com.dorsaza.app.digistatmobile.service.DGMService;

import app.archive.Logger2;

/**
 * Joins message parts: a log line with a flag, and a server message sent through the service.
 */
public final class ConcatHelpers {
    private ConcatHelpers() {
    }

    /**
     * Logs the prefix followed by the flag under tag.
     */
    public static void logFlag(String prefix, String tag, boolean flag) {
        Logger2.verbose(tag, prefix + flag);
    }

    /**
     * Sends the three parts, joined, to the server.
     */
    public static boolean sendJoined(String head, String body, String tail, DGMService service) {
        return service.sendMessageAsync(head + body + tail);
    }
}
