package vitals;

import app.modules2.ModuleEventListener;

/**
 * La 'vista' se encarga de implementar esta interfaz.
 */
public interface VitalsViewCallback extends ModuleEventListener {

    /**
     * No data is passed with a refresh; the implementer redraws from its own state.
     */
    void refresh();
}
