package app.cdss;

import app.modules2.ModuleEventListener;

/**
 * Module event listener that also exposes a refresh hook.
 */
public interface ActionCallback extends ModuleEventListener {
    void refresh();
}
