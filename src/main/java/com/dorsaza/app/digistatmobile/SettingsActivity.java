/*
 * Shows the settings screen, applying the dark panel theme and the display policy before inflating
 * its layout and filling the fields through the base class. When settings are locked, the SSL
 * checkbox is hidden.
 */
package com.dorsaza.app.digistatmobile;

import app.archive.Logger2;

import android.os.Bundle;
import android.view.View;

import online.soldanex.OnlineDtoMapper;

import settings.QuareriaSettings;

public class SettingsActivity extends SettingsActivityBase
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger2.debug("SettingsActivity", "onCreate");
        if (QuareriaSettings.getInstance(getApplicationContext()).duhTheme)
        {
            setTheme(R.style.QuareriaTheme_Panel_Black);
        }
        OnlineDtoMapper.applyDisplayPolicy(this);
        setContentView(R.layout.activity_settings);

        populateViews();
        // populateViews must run first, because it assigns useSslCheckBox, which is otherwise
        // null.
        if (QuareriaSettings.getInstance(getApplicationContext()).isSettingsLocked())
        {
            if (null != useSslCheckBox)
            {
                useSslCheckBox.setVisibility(View.GONE);
            }
        }
    }
}
