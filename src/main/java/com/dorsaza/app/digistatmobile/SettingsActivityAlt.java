/*
 * Shows an alternate settings layout: it applies a window style, hides the system UI on Sh1
 * devices, then inflates the layout and fills the shared fields.
 */
package com.dorsaza.app.digistatmobile;

import app.archive.Logger2;
import app.device.DeviceUtils;
import app.util.ToastUtils;

import android.os.Bundle;

public class SettingsActivityAlt extends SettingsActivityBase
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger2.debug("SettingsActivityAlt", "onCreate");
        boolean isSh1 = DeviceUtils.isSh1();
        ToastUtils.applyWindowStyle(this);
        if (isSh1)
        {
            ToastUtils.hideSystemUi(this);
        }

        // The layout must be set before populateViews, which looks up views by id.
        setContentView(R.layout.activity_settings_alt1);

        populateViews();
    }
}
