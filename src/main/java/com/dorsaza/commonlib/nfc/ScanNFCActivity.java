package com.dorsaza.commonlib.nfc;

import app.collections.ViewUtils;

import app.clicks.ClickDispatcher;

import app.backpress.ActivityBackHandler;

import app.archive.Logger2;

import nfcutil.NfcHelper;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import display.WindowUtility;

public class ScanNFCActivity extends AppCompatActivity {
	/**
	 * Equals Activity.RESULT_CANCELED (0), so by result code alone a failed scan looks the same as
	 * a cancel.
	 */
	public static final int RESULT_FAILURE = 0;
	private static final String TAG = "ScanNFCActivity";

	public ActivityBackHandler backPressCallback;
	public NfcHelper nfcHelper = null;
	/**
	 * mnfcSchema is the expected prefix before "://" and is cleared by concludeScan; scanResult
	 * holds the text after that prefix, or null until a tag matches.
	 */
	public String mnfcSchema = null, scanResult = null;

	public final void concludeScan(final boolean isSuccess) {
		Logger2.info(TAG, "concludeScan: isSuccess=" + isSuccess);

		final Intent intent = new Intent();

		intent.putExtra(".scan_result", scanResult);

		// The extra is attached even on failure, when it carries null.
		setResult(isSuccess ? RESULT_OK : RESULT_FAILURE, intent);
		mnfcSchema = null;
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger2.debug(TAG, String.format("onCreate: is finishing=%s, mstrResult=%s, intent=%s",
				isFinishing(), scanResult, getIntent()));

		final Bundle params = getIntent().getBundleExtra(".params");

		// Without the bundle there is no schema to match, so the activity fails at once, before
		// any layout is set.
		if (params == null) {
			Logger2.warn(TAG, "onCreate: WARN: missing bundle params!");
			concludeScan(false /* isSuccess */);
			return;
		}

		mnfcSchema = params.getString(".nfc_schema");

		final String strHintMessage = params.getString(".hint_message");
		final int intLayoutID = params.getInt(".layout_id", 0);

		WindowUtility.setupWindow(this);

		setContentView(intLayoutID);

		backPressCallback = new ActivityBackHandler(this, 10);

		// Passing this activity as lifecycle owner lets the dispatcher remove the callback when
		// the activity is destroyed.
		getOnBackPressedDispatcher().addCallback(this, backPressCallback);

		final View objCancelButtonView = WindowUtility.findViewByName(this, ".img_cancel_button");

		if (objCancelButtonView != null) {
			objCancelButtonView.setOnClickListener(new ClickDispatcher(18, this));
		} else {
			Logger2.warn(TAG, "onCreate: WARN: objCancelButtonView not found!");
		}

		final TextView objInfoLabelTextView = (TextView) WindowUtility.findViewByName(this, ".info_label_text");

		if (objInfoLabelTextView != null) {
			objInfoLabelTextView.setText(strHintMessage);
		} else {
			Logger2.warn(TAG, "onCreate: WARN: viewLabel not found!");
		}

		ViewUtils.logValue("onCreate: schema=", mnfcSchema, TAG);

		// onResume and onPause skip foreground dispatch while the helper is null.
		if (scanResult == null) {
			nfcHelper = new NfcHelper(this);
		} else {
			finish();
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		ViewUtils.traceValue("onDestroy: schema=", mnfcSchema, TAG);

		nfcHelper = null;
	}

	@Override
	public final void onNewIntent(Intent intent) {
		Logger2.verbose(TAG, "onNewIntent");

		final Tag objNfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		if (objNfcTag != null) {
			final String strNFCResult = NfcHelper.readTagData(intent);
			ViewUtils.logValue("parseNFCResult: DEBUG: result=", strNFCResult, TAG);
			boolean isSuccess = false;
			scanResult = null;
			if (!strNFCResult.isEmpty()) {
				final String[] items = strNFCResult.split("://");

				if (items.length >= 2) {
					if (items[0].equalsIgnoreCase(mnfcSchema)) {
						scanResult = strNFCResult.substring(items[0].length() + "://".length());
						isSuccess = true; // matches the expected schema name
					}
				} else {
					Logger2.warn(TAG, "parseNFCResult: WARN: invalid or empty data");
				}
			}

			// Any tag ends the activity; a mismatched schema or empty data reports failure.
			concludeScan(isSuccess);
		} else {
			Logger2.warn(TAG, "onNewIntent: no nfc tag found");
		}
	}

	@Override
	public final void onPause() {
		super.onPause();

		Logger2.verbose(TAG, "onPause: is finishing=" + isFinishing() + ", schema=" + mnfcSchema);
		Logger2.verbose(TAG, "unregisterForegroundDispatch");

		// Foreground dispatch may only be enabled while the activity is resumed, so it is turned
		// off here to mirror onResume.
		if (nfcHelper != null) {
			final NfcAdapter adapter = nfcHelper.adapter;

			if (adapter != null) {
				// Disable foreground dispatch mode
				adapter.disableForegroundDispatch(this);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		Logger2.verbose(TAG, "onResume: is finishing=" + isFinishing());
		Logger2.verbose(TAG, "registerNFCForegroundDispatch");

		boolean forgroundAccepted = false;

		if (mnfcSchema != null) {
			if (nfcHelper != null) {
				forgroundAccepted = nfcHelper.registerForeground(this, mnfcSchema);
			}
		} else {
			Logger2.warn(TAG, "registerNFCForegroundDispatch: WARN: missing schema!");
		}

		if (!forgroundAccepted) {
			Logger2.warn(TAG, "onResume: WARN: registerNFCForegroundDispatch failed");
		}

		Logger2.verbose(TAG, String.format("onResume: focus=%s", getCurrentFocus()));
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		ViewUtils.logFlag("onWindowFocusChanged: hasFocus=", TAG, hasFocus);

		if (hasFocus) {
			// Re-apply the window setup every time focus returns to the activity
			WindowUtility.refreshWindow(this);
		}
	}
}
