/*
 * A login screen that picks the full-screen theme when duhTheme is set, applies OnlineDtoMapper's
 * display policy and inflates activity_login. setupBar from LoginActivityBase then builds the bar,
 * and on VANILLA_ICE_CREAM and newer an insets listener is attached to the error panel when the
 * layout has one.
 */
package com.dorsaza.app.digistatmobile;

import app.archive.Logger2;

import app.backpress.GridItemClickListener;

import online.soldanex.OnlineDtoMapper;

import settings.QuareriaSettings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;

public class LoginActivity extends LoginActivityBase {
    public static final  int STATE_NONE  = 0;



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Logger2.debug("LoginActivity","onCreate");

        // The theme is set before setContentView so that the inflated layout uses it.
        if(QuareriaSettings.getInstance(getApplicationContext()).duhTheme)
            setTheme(R.style.FullScreen_NoOverlay);

        OnlineDtoMapper.applyDisplayPolicy(this);


        setContentView(R.layout.activity_login);

        setupBar();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && Build.VERSION_CODES.CUR_DEVELOPMENT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View view = findViewById(R.id.errorPanel);
            if(view != null)
                ViewCompat.setOnApplyWindowInsetsListener(view, new GridItemClickListener(3));
        }




    }




}
