/*
 * Callbacks for module loading: one call per loaded BedInfo, one on completion, and one with an
 * error message.
 */
package app.modules2;

import core.BedInfo;

public interface ModuleEventListener {
    void onComplete();

    void onError(String str);

    void onModuleLoaded(BedInfo bedInfo);
}
