/*
 * An alternate login screen on activity_loginalt that, unlike LoginActivity, never switches theme.
 * It applies ToastUtils window styling instead and hides the system UI when DeviceUtils.isSh1
 * returns true. setupBar from LoginActivityBase then builds the bar, and on VANILLA_ICE_CREAM and
 * newer the error panel, if present, gets an insets listener created with 4.
 */
package com.dorsaza.app.digistatmobile;

import app.backpress.GridItemClickListener;

import app.device.DeviceUtils;

import app.archive.Logger2;

import app.util.ToastUtils;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;

public class LoginActivityAlt extends LoginActivityBase {
    public static final  int STATE_NONE  = 0;



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.debug("LoginActivityAlt","onCreate");

        boolean isSh1 = DeviceUtils.isSh1();
        ToastUtils.applyWindowStyle(this);
        if (isSh1)
            ToastUtils.hideSystemUi(this);

        setContentView(R.layout.activity_loginalt);

        setupBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && Build.VERSION_CODES.CUR_DEVELOPMENT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View view = findViewById(R.id.errorPanel);
            if(view != null)
                ViewCompat.setOnApplyWindowInsetsListener(view, new GridItemClickListener(4));
        }




    }



}
