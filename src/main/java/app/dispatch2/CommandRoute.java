package app.dispatch2;

import app.modules2.ModuleBase;
import app.modules2.ModuleBase2;

/**
 * Dispatch uses info as the command receiver; receiver is only stored.
 */
public final class CommandRoute {
    public final ModuleBase2 receiver;
    public final ModuleBase info;

    public CommandRoute(ModuleBase2 moduleBase2, ModuleBase moduleBase) {
        this.receiver = moduleBase2;
        this.info = moduleBase;
    }
}
