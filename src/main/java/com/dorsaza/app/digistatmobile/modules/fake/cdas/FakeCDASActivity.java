/*
 * Test screen that sets up the shared status bar and, once the service is bound, shows whether the
 * module registered as "SMARTCENTRALMOBILE" has its DIS label enabled. onCreate builds the bar
 * view and fits it to a display cutout when the notch helper reports a configuration. It then sets
 * container visibility from the theme setting and fills in user, mode and operator. Last, it wires
 * the log toggle and the leave button and looks up labelView. onServiceBound writes to labelView,
 * so it relies on onCreate having run first.
 */
package com.dorsaza.app.digistatmobile.modules.fake.cdas;

import app.error.ErrorInfo;

import app.motion.MotionUtils;

import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import evvetia.EvveTia;

import dalrenex.NotchHelper;

import app.clicks.ClickDispatcher;

import app.device.DeviceUtils;

import app.util3.AppUtils;

import logging.LogToggleListener;

import settings.QuareriaSettings;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.commonlib.ui.UIUtils;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;

import utils.FileTypeResolver;

public class FakeCDASActivity extends BaseActivity
{
	public final static int defaultValue2 = 0;

	/**
	 * Null until the end of onCreate; onServiceBound writes the DIS label state into it.
	 */
	public TextView labelView;

	
    @Override
    public final void onServiceBound(final ErrorInfo errorInfo)
    {
    	super.onServiceBound(null);

        // Get an instance of the SMC module to get the DIS label state.
        //
    	SCMModule module = null;

    	// Without a bound service there is no registry to ask, so module stays null and the label
    	// keeps whatever text it already has.
    	if(serviceHelper.serviceBound)
    		module = (SCMModule) serviceHelper.service.moduleRegistry.getModule("SMARTCENTRALMOBILE");

        if(module != null)
        {
        	// Get the DIS label state.
        	//
        	this.labelView.setText("Current label state "+ (module.showDISLabelEnabled() ? "true" : "false"));
        }
    }
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fake_cdas);

		// Initialize bar view and set state.
		//
		this.barView = new UMSBarView(findViewById(android.R.id.content), defaultValue2, new FileTypeResolver(17));

		this.barView.applyMargin(MotionUtils.isWideScreen(this));

		// Adjust to display notch if necessary.
		//
		NotchHelper notchHelper = this.deviceNotchHelper;

		if(notchHelper != null && notchHelper.isConfigurationAvailable())
		{
			// The notch helper's holder is cast to EvveTia, and its cutout rectangle and delegate
			// list are passed to adaptToNotch.
			EvveTia evveTia = (EvveTia) this.deviceNotchHelper.holder;

			this.barView.adaptToNotch((Rect) evveTia.cutOutRect, (ArrayList) evveTia.delegate);
		}

		// Material theme.
		//
		if(QuareriaSettings.getInstance(this.getApplicationContext()).duhTheme)
			this.barView.hideContainerView();
		else
			this.barView.showContainerView();

		this.barView.resetAlarms();
		this.barView.setUser(getString(R.string.TEXT_AUTOMATIC_LOGIN_OPERATOR));
		this.barView.setMode(UIUtils.getUMSBarViewMode(FakeCDASActivity.this));
		this.barView.setOperator(DeviceUtils.getCarrierName(this));

		// Enable/disable logger.
		//
		ToggleButton toggleClear = (ToggleButton) findViewById(R.id.toggleOnOFF);
		// The toggle starts from the global AppUtils.logEnabled flag, and LogToggleListener
		// handles later changes.
		toggleClear.setChecked(AppUtils.logEnabled);
		toggleClear.setOnCheckedChangeListener(new LogToggleListener());

		// Button leave.
		//
		Button button = (Button) findViewById(R.id.bttLeave);
		button.setOnClickListener(new ClickDispatcher(10, this));

		this.labelView = (TextView) findViewById(R.id.label);
	}



}
