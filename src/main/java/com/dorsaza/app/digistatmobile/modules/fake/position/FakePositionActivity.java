/*
 * Test screen for entering a position that sets up the shared status bar in onCreate, much like
 * the CDAS tester. Unlike the CDAS tester, it applies the theme-based container visibility before
 * the notch adjustment. It then keeps public references to the position text field and the action
 * button. The leave button goes to a ClickDispatcher, and the action button goes to a
 * CycleClickListener built with this activity. onServiceBound only calls the base class.
 */
package com.dorsaza.app.digistatmobile.modules.fake.position;

import app.error.ErrorInfo;

import app.motion.MotionUtils;

import android.graphics.Rect;
import android.os.Bundle;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import evvetia.EvveTia;

import dalrenex.NotchHelper;

import app.clicks.ClickDispatcher;

import app.device.DeviceUtils;

import fake.cycle.CycleClickListener;

import settings.QuareriaSettings;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.commonlib.ui.UIUtils;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;

import utils.FileTypeResolver;

public class FakePositionActivity extends BaseActivity
{
	public final static int defaultValue3 = 0;

	/**
	 * Null until onCreate assigns it; the CycleClickListener is attached to this button.
	 */
	public AppCompatButton actionButton = null;

	/**
	 * Null until onCreate finds it under R.id.et_position.
	 */
	public AppCompatEditText positionInput = null;


	@Override
	public final void onServiceBound(final ErrorInfo errorInfo)
	{
		super.onServiceBound(null);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fake_position);

		// Initialize bar view and set state.
		//
		this.barView = new UMSBarView(findViewById(android.R.id.content), defaultValue3, new FileTypeResolver(17));

		this.barView.applyMargin(MotionUtils.isWideScreen(this));

		// Material theme.
		//
		if(QuareriaSettings.getInstance(this.getApplicationContext()).duhTheme)
			this.barView.hideContainerView();
		else
			this.barView.showContainerView();

		// Adjust to display notch if necessary.
		//
		NotchHelper notchHelper = this.deviceNotchHelper;

		// The cutout is adapted only when a notch helper exists and reports an available
		// configuration.
		if(notchHelper != null && notchHelper.isConfigurationAvailable())
		{
			EvveTia evveTia = (EvveTia) this.deviceNotchHelper.holder;

			// The notch helper's holder is cast to EvveTia, whose cutout rectangle and delegate
			// list are handed to adaptToNotch.
			this.barView.adaptToNotch((Rect) evveTia.cutOutRect, (ArrayList) evveTia.delegate);
		}

		this.barView.resetAlarms();
		this.barView.setUser(getString(R.string.TEXT_AUTOMATIC_LOGIN_OPERATOR));
		this.barView.setMode(UIUtils.getUMSBarViewMode(FakePositionActivity.this));
		this.barView.setOperator(DeviceUtils.getCarrierName(this));

		// Position input.
		//
		this.positionInput = (AppCompatEditText) findViewById(R.id.et_position);

		// Button leave.
		//
		AppCompatButton button = (AppCompatButton) findViewById(R.id.bt_leave);
		button.setOnClickListener(new ClickDispatcher(11, this));

		// Button action.
		//
		this.actionButton = (AppCompatButton) findViewById(R.id.bt_action);
		this.actionButton.setOnClickListener(new CycleClickListener(this));
	}
}
