/*
 * Registers an update test module with status 1 and an empty label. Later, loadStrings replaces
 * the label and identifier with localized resource strings once a Context is available. Until
 * then, the hard-coded identifier stays.
 */
package com.dorsaza.app.digistatmobile.modules.fake.update;

import android.content.Context;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.module.DGMFakeModule;

public class FakeUpdateModule extends DGMFakeModule
{
    public FakeUpdateModule ()
    {
        this.title = "FAKEUPDATE";
        this.identifier = "Quareria Mobile";
        this.iconPath = "Fakeupdate/icon.png";
        this.description = "Fakeupdate/icon2.png";
        this.version = "Fakeupdate/icon3.png";
        this.setStatus (1);
        setLabel("");
    }

    /**
     * Needs a Context to read the localized tab label and app name; the app name becomes the
     * identifier and the first argument of the version format string.
     */
    public final void loadStrings (Context context)
    {
        setLabel(context.getString (R.string.text_tab_update));

        this.identifier = context.getString (R.string.title_app_name);
        String.format (context.getString (R.string.info_app_name_version),
                this.identifier, "11.1.0.0");
    }
}
