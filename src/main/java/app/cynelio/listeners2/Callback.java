/*
 * Module event listener that can also be asked to refresh.
 */
package app.cynelio.listeners2;

import app.modules2.ModuleEventListener;

public interface Callback extends ModuleEventListener {
    public abstract void refresh ();
}
