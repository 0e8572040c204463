/*
 * Pairs a DataModule with a ModuleBase. CommandDispatcher looks routes up by destination and hands
 * messages only to the ModuleBase held in info.
 */
package app.dispatch2;

import app.modules2.ModuleBase;
import app.modules2.DataModule;

public final class CommandRoute {
    public final DataModule receiver;
    public final ModuleBase info;

    public CommandRoute(DataModule moduleBase2, ModuleBase moduleBase) {
        this.receiver = moduleBase2;
        this.info = moduleBase;
    }
}
