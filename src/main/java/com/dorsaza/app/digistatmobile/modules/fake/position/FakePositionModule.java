/*
 * Registers the position simulator as a test module with fixed title, identifier, asset paths and
 * label, status 0, and FakePositionActivity named by its full class name.
 */
package com.dorsaza.app.digistatmobile.modules.fake.position;

import com.dorsaza.app.digistatmobile.module.DGMFakeModule;

public class FakePositionModule extends DGMFakeModule
{
    public FakePositionModule ()
    {
        this.title = "FAKEPOSITION";
        this.identifier = "PositionSIM";
        this.iconPath = "Fakeposition/icon.png";
        this.description = "Fakeposition/icon2.png";
        this.version = "Fakeposition/icon3.png";
        this.setStatus (0);
        setLabel("Quareria Mobile Position SIM");
        this.className = "com.dorsaza.app.digistatmobile.modules.fake.position.FakePositionActivity";
    }
}
