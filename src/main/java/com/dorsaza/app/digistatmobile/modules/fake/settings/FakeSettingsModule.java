/*
 * Registers a settings test module with fixed title, identifier, icon paths and label, and status
 * 0; unlike its sibling modules it sets no version or className.
 */
package com.dorsaza.app.digistatmobile.modules.fake.settings;

import com.dorsaza.app.digistatmobile.module.DGMFakeModule;

public class FakeSettingsModule extends DGMFakeModule
{
    public FakeSettingsModule ()
    {
        this.title = "FAKESETTINGS";
        this.identifier = "Settings";
        this.iconPath = "Fakesettings/icon.png";
        this.description = "Fakesettings/icon2.png";
        this.setStatus (0);
        setLabel("Quareria Mobile Settings");
    }
}
