/*
 * Activity that shows a hardware-scanner prompt and returns a scan result to its caller. onCreate
 * reads a layout id and hint text from the ".hwiparams" bundle extra, inflates that layout, wires
 * a cancel button and a label found by name, and creates a DgmDispatcher that reports through
 * resultListener. The barcode receiver is registered in onResume and unregistered in onPause, and
 * onDestroy detaches the dispatcher. finishWithResult packs scanResult and scanFormat into the
 * result intent and finishes, with RESULT_OK only when its flag is true.
 */
package com.dorsaza.app.digistatmobile.barcode;

import app.clicks.ClickDispatcher;

import app.backpress.ActivityBackHandler;

import app.fennelia.ui.CallbackDispatcher;

import app.dgm.util.DgmDispatcher;

import app.archive.Logger2;

import helpers.ConcatHelpers;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.device.DeviceUtils;

import app.util.ToastUtils;

import settings.QuareriaSettings;

public class DGMHWIntentBarcodeActivity extends AppCompatActivity {

	public ActivityBackHandler backCallback;

	public DGMHWIntentBarcodeActivity() {
	}

	/**
	 * Both extras are always added, even when cancelling, so a caller can receive null values
	 * alongside RESULT_CANCELED.
	 */
	public void finishWithResult(boolean isOk) {
		Logger2.info("DGMHWIntentBarcodeActivity","concludeScan: isSuccess=" + isOk);
		int status = RESULT_CANCELED;
		Intent resultIntent = new Intent();
		resultIntent.putExtra(".hwi_scan_result", scanResult);
		resultIntent.putExtra(".hwi_scan_format", scanFormat);

		if ( isOk ) {
			status = RESULT_OK;
		}

		setResult(status, resultIntent);
		finish();
	}

	public static final int ZERO = 0;
	/**
	 * Built along with the activity and handed to the dispatcher in onCreate, which delivers scan
	 * outcomes through it.
	 */
	public final CallbackDispatcher resultListener = new CallbackDispatcher(11, this);

	public String scanResult = null;
	public String scanFormat = null;

	public DgmDispatcher scanner = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.debug("DGMHWIntentBarcodeActivity",
				String.format("onCreate: is finishing=%s, mstrResult=%s, intent=%s", isFinishing(), scanResult, getIntent()));


		Bundle params = getIntent().getBundleExtra(".hwiparams");
		// Without the bundle the activity ends at once with RESULT_CANCELED, before any layout is
		// set.
		if ( params == null ) {
			Logger2.warn("DGMHWIntentBarcodeActivity", "onCreate: WARN: missing bundle params!");
			finishWithResult( false );
			return;
		}

		String message = params.getString(".hint_message");
		// If the key is absent, the layout id falls back to ZERO.
		int customLayout = params.getInt(".layout_id", ZERO);

		boolean isSh1 = DeviceUtils.isSh1();
		ToastUtils.applyWindowStyle(this);
		if ( isSh1 )
			ToastUtils.hideSystemUi(this);

		setContentView(customLayout);

		backCallback = new ActivityBackHandler(this, 3);
		getOnBackPressedDispatcher().addCallback(this, backCallback);

		
		// Views are looked up by name, so any layout passed in can serve. A missing view is only
		// logged.
		final View objCancelButtonView = ToastUtils.findViewByName(this, ".img_cancel_button");

		if (objCancelButtonView != null) {
			objCancelButtonView.setOnClickListener(new ClickDispatcher(6, this));
		} else
			Logger2.warn("DGMHWIntentBarcodeActivity", "onCreate: WARN: objCancelButtonView not found!");

		TextView viewLabel = (TextView) ToastUtils.findViewByName(this, ".info_label_text");
		if (viewLabel != null)
			viewLabel.setText(message);
		else
			Logger2.warn("DGMHWIntentBarcodeActivity", "onCreate: WARN: viewLabel not found!");

		// scanResult is null on a new instance, so the dispatcher is created; if a result is
		// already held, the activity finishes instead.
		if ( scanResult == null ) {
			scanner = new DgmDispatcher(resultListener);
		}
		else
			finish();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger2.verbose("DGMHWIntentBarcodeActivity", "onDestroy");

		if ( scanner != null ) {
			// The dispatcher's first field is cleared before the dispatcher itself is dropped.
			scanner.first = null;
			scanner = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ConcatHelpers.logFlag("onPause: is finishing=", "DGMHWIntentBarcodeActivity", isFinishing());
		// Pairs with the registration in onResume, so the receiver is active only while the
		// activity is resumed.
		scanner.unregisterBarcodeReceiver(getApplicationContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		scanner.registerBarcodeReceiver(getApplicationContext());

		Logger2.verbose("DGMHWIntentBarcodeActivity",
				String.format("onResume: is finishing=%s, focus=%s", isFinishing(), getCurrentFocus()));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ConcatHelpers.logFlag("onWindowFocusChanged: hasFocus=", "DGMHWIntentBarcodeActivity", hasFocus);

		// Focus loss needs no handling; only regaining focus reapplies the window style.
		if ( ! hasFocus )
			return;

		// On Sh1 devices without duhTheme, the system UI is hidden again each time focus returns.
		// Otherwise, on API 30 and up, the navigation bar is shown through the insets controller.
		if ( ! QuareriaSettings.getInstance(getApplicationContext()).duhTheme && DeviceUtils.isSh1() ) {
			ToastUtils.hideSystemUi(this);
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if ( controller != null)
				controller.show(WindowInsets.Type.navigationBars());
		}
	}

}
