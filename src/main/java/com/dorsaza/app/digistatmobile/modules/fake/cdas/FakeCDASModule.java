/*
 * Registers a test module entry with fixed title, identifier, asset paths and label, status 0, and
 * FakeCDASActivity named by its full class name in className.
 */
package com.dorsaza.app.digistatmobile.modules.fake.cdas;

import com.dorsaza.app.digistatmobile.module.DGMFakeModule;

public class FakeCDASModule extends DGMFakeModule
{
    public FakeCDASModule ()
    {
        this.title = "FAKECDAS";
        this.identifier = "CDAS Test";
        this.iconPath = "Fakecdas/icon.png";
        this.description = "Fakecdas/icon2.png";
        this.version = "Fakecdas/icon3.png";
        this.setStatus (0);
        setLabel("CDAS Tester");
        this.className = "com.dorsaza.app.digistatmobile.modules.fake.cdas.FakeCDASActivity";
    }
}
