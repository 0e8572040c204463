/*
 * A ModuleBase stub that always reports itself disabled while claiming to have a pending, running
 * and present command; every answer is a constant.
 */
package com.dorsaza.app.digistatmobile.module;

import app.modules2.ModuleBase;

public class DGMFakeModule extends ModuleBase {

    // --- METHODS (OVERRIDEN ModuleBase) ------------------------------------------------------------------------------------------------------------------------

    @Override
    public final boolean isEnabled() { return false; }

    @Override
    public final boolean isCommandPending() { return true; }

    @Override
    public final boolean isCommandRunning() { return true; }

    @Override
    public final boolean hasCommand() { return true; }
}
