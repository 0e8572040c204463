/*
 * Full-screen activity that captures one identifier from an NFC tag, a hardware barcode scanner or
 * a camera barcode scan and hands it back as an activity result and to a static listener. A caller
 * sets the static barcodeTypes and listeners, then calls startScan, which packs schema, hint,
 * layout and scan type into a ".params" bundle and launches this activity. onCreate reads that
 * bundle, builds the layout and creates an NfcReader or a DgmDispatcher, while onResume and
 * onPause register and unregister NFC foreground dispatch or the barcode receiver. Every result
 * path ends in concludeScan, which sets the result, notifies resultListener and finishes.
 * scanCount, bumped by each startScan, and the per-instance ownScan decide in onDestroy whether
 * the listeners belong to this instance.
 */
package com.dorsaza.app.digistatmobile.modules.identity;

import app.collections.ViewUtils;

import app.cynelio.domain.ClickHandler;

import app.backpress.ActivityBackHandler;
import app.backpress.AndroidCompatHelper;
import app.backpress.GridItemClickListener;

import app.dgm.util.DgmDispatcher;

import app.scan.EventReceiver;
import app.scan.ScanResultListener;

import app.identity.IdScannerClickListener;
import app.identity.BarcodeScannerManager;

import app.error.ErrorInfo;

import identity.CaptureMethod;

import identity.ui.BaseIdentityFragment;

import app.device.DeviceUtils;

import app.archive.Logger2;

import scansource.IdSourceType;

import com.google.zxing.integration.android.IntentIntegrator;

import com.google.zxing.integration.android.IntentResult;

import nfc.NfcReader;

import helpers.ToastUtils;

import settings.QuareriaSettings;

import online.soldanex.OnlineDtoMapper;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;
import java.util.Locale;

public class IDScannerActivity extends BaseActivity implements ScanResultListener
{
    /**
     * Static fields shared with the caller. onCreate overwrites barcodeTypes from the intent.
     * onDestroy clears both listeners unless a later startScan has set them again, so the caller
     * must set them again before each startScan.
     */
    public static ArrayList barcodeTypes = null;
    /**
     * Receives onScanResult or onScanCanceled from concludeScan; when it is non-null, startScan
     * launches with startActivity instead of startActivityForResult.
     */
    public static BarcodeScannerManager resultListener = null;
    public static BaseIdentityFragment extraActionListener = null;
    /**
     * Shared across instances and incremented by every startScan call, including calls whose
     * launch then fails.
     */
    private static int scanCount = 0;
    /**
     * Snapshot of scanCount taken in onCreate and refreshed in onNewIntent; equality with
     * scanCount in onDestroy means no newer startScan has happened since this instance took its
     * request.
     */
    private int ownScan = 0;
    /**
     * Created in onCreate for NFC scans, or on demand in onResume, and used by the 10010 branch of
     * onActivityResult to read the tag.
     */
    public NfcReader nfcReader = null;
    /**
     * Created only for BARCODE scans on SH4 or scanner devices; onResume and onPause use it under
     * that same condition.
     */
    public DgmDispatcher cameraScanner = null;
    public CaptureMethod scanType = null;
    public String nfcSchema = null, hintMessage = null;
    /**
     * Registered for the "finish_activity" broadcast at the end of onCreate and unregistered in
     * onDestroy.
     */
    public final EventReceiver finishReceiver = new EventReceiver (1, this);
    /**
     * Returns true once the launch call returns without throwing; any exception is printed and
     * yields false. scanType must be non-null because its code is read into the bundle.
     */
    public static boolean startScan (
            final Activity activity, final CaptureMethod scanType,
            final String schema, final int layoutId, final String message)
    {
        // Incremented before launching, so an older instance still being destroyed sees a
        // different count and leaves the listeners the caller just set.
        IDScannerActivity.scanCount++;
        boolean isMyco3 = DeviceUtils.isMyco3Device ();
        boolean isZebra = DeviceUtils.isZebraTc51 ();
        boolean isMyco4withBarcode = DeviceUtils.hasBarcodeScanner (activity);

        Logger2.verbose ("IDScannerActivity", "startScan: scanType=" + scanType + ", isMyco3=" + isMyco3 + ", isZebra=" + isZebra
                + ", isMyco4withBarcode=" + isMyco4withBarcode + ", schema=" + schema);

        final Bundle bundle = new Bundle ();

        bundle.putString (".nfc_schema", schema);
        bundle.putString (".hint_message", message);
        bundle.putInt (".layout_id", layoutId);
        bundle.putInt (".scan_type", scanType.code);

        // A null or empty list is left out of the bundle, and onCreate then resets barcodeTypes to
        // null.
        if (IDScannerActivity.barcodeTypes != null && IDScannerActivity.barcodeTypes.size () > 0)
            bundle.putStringArrayList (".barcode_types", IDScannerActivity.barcodeTypes);

        final Intent intent = new Intent ();

        intent.setClass (activity, IDScannerActivity.class);
        intent.putExtra (".params", bundle);
        // With CLEAR_TOP and SINGLE_TOP, an existing instance in the task is reused and gets the
        // intent in onNewIntent instead of a second instance being created.
        intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // NFC request code unless a hardware barcode scanner handles the scan.
        //
        int requestCode = 10010;

        // Example: a BARCODE scan on a scanner device uses 10030; an NFC scan with NFC enabled
        // keeps 10010; an NFC scan with NFC off on a scanner device falls back to 10030; on a
        // non-scanner device the code stays 10010 for any type.
        if ((scanType != CaptureMethod.NFC || !DeviceUtils.isNfcEnabled (activity))
                && DeviceUtils.isScannerDevice (activity))
            requestCode = 10030;

        Logger2.verbose ("IDScannerActivity", String.format (
                "startScan: requestCode=%d, listener=%s",
                        requestCode, IDScannerActivity.resultListener));
        try
        {
            // With a listener set, the outcome is delivered through it, so no activity result is
            // requested.
            if (IDScannerActivity.resultListener == null)
                activity.startActivityForResult (intent, requestCode);
            else
                activity.startActivity (intent);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Starts the IntentIntegrator camera scan from this activity; its result comes back through
     * onActivityResult, where parseActivityResult recognizes it. The static barcodeTypes limits
     * formats, and a null or empty list sets no restriction.
     */
    public final void startBarcodeScannerViaCamera (final String strMessage)
    {
        final ArrayList barcodeTypes = IDScannerActivity.barcodeTypes;

        Logger2.verbose ("IDScannerActivity", "startBarcodeScannerViaCamera: strMessage=" + strMessage + ", activity=" + getClass ().getSimpleName ());

        final IntentIntegrator launcher = new IntentIntegrator (this);

        if (strMessage != null)
            launcher.addExtra ("PROMPT_MESSAGE", strMessage);
        // The cast on null picks the Collection overload of setDesiredBarcodeFormats.
        if (barcodeTypes != null && barcodeTypes.size () > 0)
            launcher.setDesiredBarcodeFormats (barcodeTypes);
        else
            launcher.setDesiredBarcodeFormats ((java.util.Collection<String>) null);
        launcher.initiateScan ();
    }

    @Override
    public final void onServiceBound (final ErrorInfo errorInfo)
    {
        super.onServiceBound (null);
        Logger2.verbose ("IDScannerActivity", "onServiceBound");
    }

    /**
     * Dispatcher callback without a format; a null or empty scan is reported as a failure with an
     * empty value.
     */
    @Override
    public final void onScanResult (final String strScan)
    {
        ViewUtils.logJoined ("onBarcodeResult: result=", strScan, "", "IDScannerActivity");
        if (strScan != null && !strScan.isEmpty ())
            this.concludeScan (IdSourceType.Barcode, true, strScan, "");
        else
            this.concludeScan (IdSourceType.Barcode, false, "", "");
    }

    /**
     * Like onScanResult but passes the format name on success; a failed scan drops the format.
     */
    @Override
    public final void onScanResultWithFormat (String strScan, String strFormatedName)
    {
        Logger2.verbose ("IDScannerActivity", "onBarcodeResult: result=" + strScan + " format=" + strFormatedName);
        if (strScan != null && !strScan.isEmpty ())
            this.concludeScan (IdSourceType.Barcode, true, strScan, strFormatedName);
        else
            this.concludeScan (IdSourceType.Barcode, false, "", "");
    }


    /**
     * Results are checked in order: a parcel from IntentIntegrator first, then NFC (10010),
     * then the hardware scanner (10030). Any other request code leaves the activity open without
     * concluding.
     */
    @Override
    public final void onActivityResult (final int requestCode, final int resultCode, final Intent resultIntent)
    {
        int BARCODE_SCANNER_REQUEST_CODE = 10030;

        Logger2.verbose ("IDScannerActivity", String.format (
                Locale.getDefault (),
                "onActivityResult: requestCode=%d, resultCode=%d, data=%s",
                requestCode, resultCode, resultIntent));

        Logger2.debug ("IDScannerActivity", String.format (
                Locale.getDefault (),
                "parseActivityResult: requestCode=%d, resultCode=%d, listener=%s, data=%s",
                requestCode, resultCode,
                IDScannerActivity.resultListener != null ? BarcodeScannerManager.class.getSimpleName () : null,
                resultIntent));

        // Returns null for results that did not come from an IntentIntegrator scan, which lets the
        // request-code checks below handle them.
        final IntentResult parcel = IntentIntegrator.parseActivityResult (requestCode, resultCode, resultIntent);

        if (parcel != null)
        {
            final String barcodeValue = parcel.getContents ();
            final String formatName = parcel.getFormatName ();

            // A null content means the camera scan was cancelled; the format name is still passed
            // on.
            if (barcodeValue == null)
            {
                Logger2.verbose ("IDScannerActivity", "onActivityResult::onScanCanceled");
                this.concludeScan (IdSourceType.Barcode, false, "", formatName);
            }
            else
            {
                Logger2.verbose ("IDScannerActivity", "onActivityResult: Scanned successfully! data=" + barcodeValue);
                this.concludeScan (IdSourceType.Barcode, true, barcodeValue, formatName);
            }

            return;
        }
        else if (requestCode == 10010)
        {
            // A null intent for 10010 falls out of the method without concluding, so the activity
            // stays open.
            if (resultIntent != null)
            {
                String strScan = this.nfcReader.readTagData (resultIntent);
                String strResult = null;
                final boolean isSuccess;

                Logger2.debug ("IDScannerActivity", "parseNFCResult: result=" + strScan);
                // readTagData must return a non-null string here, since isEmpty is called on it
                // directly.
                if (!strScan.isEmpty ())
                {
                    final String[] items = strScan.split ("://");

                    if (items.length >= 2)
                    {
                        if (items[0].equalsIgnoreCase (this.nfcSchema))
                            strResult = strScan.substring (items[0].length () + 3);
                    }
                    else
                        Logger2.warn ("IDScannerActivity", "parseNFCResult: WARN: invalid or empty data");
                }
                // A schema mismatch, a missing separator or empty tag data all leave strResult
                // null, which concludes as a failure with a null value.
                isSuccess = strResult != null;
                if (isSuccess)
                    ViewUtils.logJoined ("onActivityResult: Scanned successfully! data=", strResult, "", "IDScannerActivity");
                else
                    Logger2.verbose ("IDScannerActivity", "onActivityResult: Scanned canceled");
                this.concludeScan (IdSourceType.NFC, isSuccess, strResult, "");
                return;
            }
        }

        else if (requestCode == BARCODE_SCANNER_REQUEST_CODE)
        {
            // Reads the same ".scan_result" extra key that concludeScan writes; a null intent
            // returns without concluding.
            if (resultIntent != null)
            {
                String strScan = resultIntent.getStringExtra (".scan_result");
                final boolean isSuccess;

                isSuccess = strScan != null;
                this.concludeScan (IdSourceType.Barcode, isSuccess, strScan, "");
            }
            return;
        }
    }

    @Override
    public final void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // Claims the current scan count as this instance's own.
        this.ownScan = IDScannerActivity.scanCount;
        Logger2.debug ("IDScannerActivity", String.format (
                "onCreate: is finishing=%s, mstrResult=%s, intent=%s",
                        this.isFinishing (), null, this.getIntent ()));

        final ActivityBackHandler backCallBack = new ActivityBackHandler (this, 6);

        this.getOnBackPressedDispatcher ().addCallback (backCallBack);

        final Bundle arguments = this.getIntent ().getBundleExtra (".params");

        // An intent not built by startScan lacks the bundle and is reported as a failed UNKNOWN
        // scan.
        if (arguments == null)
        {
            Logger2.warn ("IDScannerActivity", "onCreate: WARN: missing bundle params!");
            this.concludeScan (IdSourceType.UNKNOWN, false, "", "");
            return;
        }
        this.nfcSchema = arguments.getString (".nfc_schema");
        this.hintMessage = arguments.getString (".hint_message");
        // Overwrites the static list with the one carried in the intent, or clears it when none or
        // an empty one was sent.
        if (arguments.getStringArrayList (".barcode_types") != null && arguments.getStringArrayList (".barcode_types").size () > 0)
            IDScannerActivity.barcodeTypes = arguments.getStringArrayList (".barcode_types");
        else
            IDScannerActivity.barcodeTypes = null;

        final int layoutId = arguments.getInt (".layout_id", 0);

        // 0 is the default when the key is absent, so it is treated as a missing layout.
        if (layoutId == 0)
        {
            Logger2.warn ("IDScannerActivity", "onCreate: WARN: missing layout id!");
            this.concludeScan (IdSourceType.UNKNOWN, false, "", "");
            return;
        }

        // Apply app theme.
        //
        QuareriaSettings settings = QuareriaSettings.getInstance (this.getApplicationContext ());

        // The theme is set before setContentView so that the inflated layout picks it up.
        if(settings.duhTheme)
            this.setTheme(R.style.QuareriaAppTheme);

        OnlineDtoMapper.applyDisplayPolicy(this);

        this.setContentView (layoutId);

        // Android 15 only.
        //
        if (Build.VERSION.SDK_INT >= 35)
        {
            
            final View rootView = findViewById (R.id.id_root_view);
            
            if (rootView != null)
				ViewCompat.setOnApplyWindowInsetsListener (rootView, new GridItemClickListener(10));
            
            // Light bar appearance gives dark icons on the navigation and status bars.
            WindowCompat.getInsetsController (getWindow (), getWindow ().getDecorView ()).setAppearanceLightNavigationBars (true);
            WindowCompat.getInsetsController (getWindow (), getWindow ().getDecorView ()).setAppearanceLightStatusBars (true);
        }

        // Cancel button.
        //
        View cancelButton = ToastUtils.findViewByKey (this, ".img_cancel_button");

        // Cancel button and label are found by key string, so a layout without them only logs a
        // warning and keeps working.
        if (cancelButton != null)
            cancelButton.setOnClickListener (new IdScannerClickListener (this, 0));
        else
            Logger2.warn ("IDScannerActivity", "onCreate: WARN: objCancelButtonView not found!");

        // Label.
        //
        TextView viewLabel = (TextView) ToastUtils.findViewByKey (this, ".info_label_text");

        if (viewLabel != null)
            viewLabel.setText (this.hintMessage);
        else
            Logger2.warn ("IDScannerActivity", "onCreate: WARN: viewLabel not found!");

        this.scanType = CaptureMethod.fromCode (arguments.getInt (".scan_type", 0));

        // Both artwork views must exist in every layout passed as layoutId, because their lookups
        // are used without null checks.
        if (this.scanType == CaptureMethod.NFC)
        {
            this.findViewById (R.id.img_barcode).setVisibility (View.GONE);
            this.findViewById (R.id.img_background_nfc).setVisibility (View.VISIBLE);
        }
        else
        {
            this.findViewById (R.id.img_barcode).setVisibility (View.VISIBLE);
            this.findViewById (R.id.img_background_nfc).setVisibility (View.GONE);
        }
        Logger2.debug ("IDScannerActivity", String.format (
                "onCreate: isMyco4WithBarCode=%s, isMyco3=%s, isZebra=%s, hasNFC=%s, scanType=%s, schema=%s, barcodeFormats=%s, mstrResult=%s",
                        DeviceUtils.hasBarcodeScanner (this.getApplicationContext ()),
						DeviceUtils.isMyco3Device (),
                        DeviceUtils.isZebraTc51 (),
                        DeviceUtils.isNfcEnabled (this),
                        this.scanType, this.nfcSchema, IDScannerActivity.barcodeTypes, null));
        // NFC scans get an NfcReader now, BARCODE scans get the dispatcher only on SH4 or scanner
        // devices, and other cases get neither.
        if (this.scanType == CaptureMethod.NFC)
        {
            this.nfcReader = new NfcReader (this);
        }
        else if (
                this.scanType == CaptureMethod.BARCODE
				&& (DeviceUtils.isSh4ProductDevice ()
					|| DeviceUtils.isScannerDevice (this.getApplicationContext ())))
            this.cameraScanner = new DgmDispatcher ((ScanResultListener) this);

		Logger2.verbose ("IDScannerActivity", "onPostCreate");

        Logger2.debug ("IDScannerActivity", "show_manual_camera_scan_button");

        View manualScanButton = findViewById (R.id.btn_manually_start_scan);

        if (manualScanButton != null)
            manualScanButton.setOnClickListener (new ClickHandler (8, this));
        // The manual scan button is made visible only for barcode scans on devices without a
        // hardware scanner; otherwise its visibility stays as the layout sets it.
        if (this.scanType == CaptureMethod.BARCODE
                && !DeviceUtils.isScannerDevice (this.getApplicationContext ())
                && manualScanButton != null)
        {
            manualScanButton.setVisibility (View.VISIBLE);
        }

        // Force H2\H501 scan.
        //
        View forceH2ScanButton = findViewById (R.id.id_force_h2_scan);

        if (forceH2ScanButton != null)
            forceH2ScanButton.setOnClickListener (new IdScannerClickListener (this, 1));

        // Enable/disable send log button.
        //
        View enableDisableSendLogButton = findViewById (R.id.id_send_log_click_area);

        if (enableDisableSendLogButton != null)
            enableDisableSendLogButton.setOnClickListener (new IdScannerClickListener (this, 2));

		// Finish receiver.
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			AndroidCompatHelper.registerReceiverNotExported (
					this, this.finishReceiver, new IntentFilter ("finish_activity"));
		else
			this.registerReceiver (this.finishReceiver, new IntentFilter ("finish_activity"));
    }

    @Override
    public final void onDestroy ()
    {
        super.onDestroy ();
        Logger2.verbose ("IDScannerActivity", "onDestroy");
        this.nfcSchema = null;
        this.nfcReader = null;
        this.cameraScanner = null;
        Logger2.verbose ("IDScannerActivity", "setListener: null");
        // Example: scans 1 and 2 started back to back give instances owning counts 1 and 2; when
        // the first is destroyed, 1 differs from 2, so the listeners set for scan 2 survive.
        if (this.ownScan == IDScannerActivity.scanCount)
            IDScannerActivity.resultListener = null;
        Logger2.verbose ("IDScannerActivity", "setExtraActionListener: null");
        if (this.ownScan == IDScannerActivity.scanCount)
            extraActionListener = null;
        // The receiver is not registered when onCreate ended early.
        //
        try
        {
            this.unregisterReceiver (finishReceiver);
        }
        catch (IllegalArgumentException e)
        {
            Logger2.warn ("IDScannerActivity", "onDestroy: WARN: finish receiver not registered");
        }
    }

    @Override
    public final void onNewIntent (final Intent newIntent)
    {

        Logger2.verbose ("IDScannerActivity", String.format ("onNewIntent: %s", newIntent));
        // A startScan that reused this instance makes its listeners this instance's own again.
        this.ownScan = IDScannerActivity.scanCount;

        // Only an intent carrying an NFC tag counts as a scan, and it is routed through the 10010
        // branch of onActivityResult as a returned result; any other new intent just logs.
        if (newIntent.getParcelableExtra (NfcAdapter.EXTRA_TAG) != null)
            this.onActivityResult (10010, Activity.RESULT_OK, newIntent);
        else
            Logger2.warn ("IDScannerActivity", "onNewIntent: no nfc tag found");
    }

    @Override
    public final void onPause ()
    {
        super.onPause ();
        Logger2.verbose ("IDScannerActivity", "onPause: is finishing=" + this.isFinishing () + ", scanType=" + this.scanType + ", schema=" + this.nfcSchema);
        // Matches the condition under which onCreate created cameraScanner and onResume registered
        // its receiver.
        if (this.scanType == CaptureMethod.BARCODE
				&& (DeviceUtils.isSh4ProductDevice ()
					|| DeviceUtils.isScannerDevice (this.getApplicationContext ())))
            this.cameraScanner.unregisterBarcodeReceiver (this.getApplicationContext ());
        else if (this.scanType == CaptureMethod.NFC && DeviceUtils.isNfcEnabled (this))
        {
            Logger2.verbose ("IDScannerActivity", "unregisterForegroundDispatch");
            // The reader may be null if onDestroy or a failed setup left it unset, so dispatch is
            // disabled only when both reader and adapter exist.
            if (this.nfcReader != null)
            {
                final NfcAdapter nfcAdapter = this.nfcReader.nfcAdapter;

                if (nfcAdapter != null)
                    nfcAdapter.disableForegroundDispatch (this);
            }
        }
    }

    @Override
    public final void onResume ()
    {
        super.onResume ();
        Logger2.verbose ("IDScannerActivity", "onResume: is finishing=" + this.isFinishing () + ", scanType=" + this.scanType + ", schema=" + this.nfcSchema);
        if (this.scanType == CaptureMethod.BARCODE
				&& (DeviceUtils.isSh4ProductDevice ()
					|| DeviceUtils.isScannerDevice (this.getApplicationContext ())))
            this.cameraScanner.registerBarcodeReceiver (this.getApplicationContext ());
        else if (this.scanType == CaptureMethod.NFC && DeviceUtils.isNfcEnabled (this))
        {
            boolean isSuccess = false;

            ViewUtils.logJoined ("registerNFCForegroundDispatch: schema=", this.nfcSchema, "", "IDScannerActivity");
            if (this.nfcSchema != null && !this.nfcSchema.isEmpty ())
            {
                if (this.scanType != CaptureMethod.NFC)
                {
                    Logger2.warn ("IDScannerActivity", "registerNFCForegroundDispatch: WARN: invalid scanType!");
                    isSuccess = false;
                }
                else
                {
                    // The reader is created on demand, so registration works even if onCreate did
                    // not create one.
                    if (null == this.nfcReader)
                        this.nfcReader = new NfcReader (this);
                    // The boolean only decides whether a warning is logged; a failed registration
                    // does not conclude the scan.
                    isSuccess = this.nfcReader.registerForegroundDispatch (this, this.nfcSchema);
                }
            }
            else
            {
                Logger2.warn ("IDScannerActivity", "registerNFCForegroundDispatch: WARN: missing or invalid schema!");
                isSuccess = false;
            }
            if (!isSuccess)
                Logger2.warn ("IDScannerActivity", "onResume: WARN: registerNFCForegroundDispatch failed");
        }
    }

    @Override
    public final void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        // On every focus gain, SH-1 devices without the duhTheme setting get the nav keys
        // workaround, and other devices on API 30 or later have the navigation bar shown again.
        if (hasFocus)
        {
            // Apply nav keys workaround (SH-1 only).
            //
            if (!QuareriaSettings.getInstance (this.getApplicationContext ()).duhTheme && DeviceUtils.isSh1 ())
            {
                ToastUtils.applyNavKeysWorkaround (this);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                final WindowInsetsController insetsController = this.getWindow ().getInsetsController ();

                if (insetsController != null)
                    insetsController.show (WindowInsets.Type.navigationBars ());
            }
        }
    }

    /**
     * Sets the scan value as the ".scan_result" extra with RESULT_OK or RESULT_CANCELED, then
     * calls the static listener, if set, with the source type code or a cancel, then finishes.
     * scanValue may be null on the NFC and hardware-scanner failure paths and is stored as given.
     */
    public final void concludeScan (final IdSourceType type, final boolean isSuccess, final String scanValue, final String formatName)
    {
        Logger2.info ("IDScannerActivity", String.format (
                "concludeScan: scanSource=%s, isSuccess=%s, listener=%s",
						type, isSuccess,
						IDScannerActivity.resultListener != null ? BarcodeScannerManager.class.getSimpleName () : null));

        final Intent result = new Intent ();

        result.putExtra (".scan_result", scanValue);
        this.setResult (isSuccess ? RESULT_OK : RESULT_CANCELED, result);
        if (isSuccess)
        {
            if (IDScannerActivity.resultListener != null)
                IDScannerActivity.resultListener.onScanResult (type.code, scanValue, formatName);
        }
        else
        {
            if (IDScannerActivity.resultListener != null)
                IDScannerActivity.resultListener.onScanCanceled ();
        }
        this.finish ();
    }

}
