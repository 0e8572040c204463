/*
 * Runs a single barcode scan and reports it through a static ScanCallback, choosing by device type
 * between a direct BarcodeScanner call, a hardware-scanner activity and a launcher-based scan.
 * Callers go through scanCode, which stores the callback and, unless the first device check picks
 * the direct scanner, starts this activity by an in-package action carrying the hint message.
 * onCreate then calls startScanner, whose isScannerDevice check is repeated in parseActivityResult
 * so the result is decoded the same way it was requested. After each result the activity finishes,
 * and onDestroy clears the shared callback, so each scanCode call serves one scan.
 */
package com.dorsaza.app.digistatmobile.scanner;

import app.scanner.ScanCallback;
import app.device.DeviceUtils;
import filetype.FileTypeResolver;
import barcode.BarcodeScannerLauncher;
import app.archive.Logger2;
import scanresult.BarcodeScannerResult;
import app.prefs.AppPreferences;
import app.scan.ScanSettingsFactory;
import settings.QuareriaSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralvenex.myco.barcodescanner.BarcodeScanner;
import com.ralvenex.myco.barcodescanner.ScanSettings;
import com.dorsaza.app.digistatmobile.EmptyActivity;
import com.dorsaza.app.digistatmobile.barcode.DGMHWIntentBarcodeActivity;

import java.util.ArrayList;
import java.util.Locale;

public class ScannerSimpleActivity extends EmptyActivity {
    /**
     * Static because the activity is started by intent and cannot be handed the object directly;
     * scanCode sets it and onDestroy clears it.
     */
    public static ScanCallback callback;
    /**
     * Raw list of desired formats, read only by startSystemBarcodeScan; null and empty both mean
     * no format restriction is passed to the launcher.
     */
    public static ArrayList formats;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QuareriaSettings dgmSettings = QuareriaSettings.getInstance(getApplicationContext());
        // setTheme comes before any view is inflated, because a theme only affects views created
        // after it is applied.
        if ( dgmSettings.duhTheme ) {
            setTheme(2132017180);
        }

        Logger2.debug("ScannerSimpleActivity", "onCreate");
        // Without a callback no scan is started, since there would be nowhere to send the result.
        if ( callback != null) {
            String strMessage;
            try {
                strMessage = getIntent().getStringExtra(".strMessage");
                // A null or empty hint is only logged and the scan still starts; in the launcher
                // path a null hint simply adds no prompt extra.
                if (strMessage == null || strMessage.isEmpty() ) {
                    Logger2.warn("ScannerSimpleActivity", "onCreate: WARN! Invalid hint message!");
                }
                startScanner(strMessage);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onScanCanceled();
            }
        } else {
            Logger2.warn("ScannerSimpleActivity", "onCreate: WARN! Missing callback!");
        }
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        Logger2.verbose("ScannerSimpleActivity", "onDestroy");
        // Clearing here means a result arriving after the activity is gone cannot reach the old
        // caller, and the static field does not keep that caller alive.
        callback = null;
    }


    //
    // PUBLIC METHOD
    //
    static public void scanCode(Context ctx, ScanCallback cb, String strMessage) {
        // The callback is stored before either branch so that both the direct scanner and the
        // started activity report to it.
        Logger2.verbose("ScannerSimpleActivity", "scanCode");
        callback = cb;
        // Devices that match the product check but lack a scanner skip this activity and scan
        // through BarcodeScanner, with settings built from the formats saved in AppPreferences.
        if(DeviceUtils.isSh4ProductDevice() && !DeviceUtils.isScannerDevice(ctx)) {
            ScanSettings settings = ScanSettingsFactory.buildScanSettings(new ScanSettings.Builder(), AppPreferences.getInstance(ctx).getDesiredBarcodeFormatList());
            BarcodeScanner barcodeScanner = new BarcodeScanner(ctx);
            barcodeScanner.scan(settings, new FileTypeResolver(7));
        } else {
            try {
                Logger2.verbose("ScannerSimpleActivity", "startMe: " + ctx.getClass().getSimpleName());
                Intent i = new Intent();
                i.setAction(ctx.getPackageName() + ".ScannerSimpleActivity");
                // NEW_TASK is needed because ctx may be a non-Activity context; setPackage keeps
                // the action from resolving to another app.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setPackage(ctx.getPackageName());
                i.putExtra(".strMessage", strMessage);
                ctx.startActivity(i);
            } catch (Exception e) {
                Logger2.error("ScannerSimpleActivity", "startMe: FATAL ERROR! " + e.getMessage());
                e.printStackTrace();
                callback.onScanCanceled();
            }
        }
    }

    public final void startScanner(String strMessage) {
        Logger2.verbose("ScannerSimpleActivity", "startScanner: isMyco3=" + DeviceUtils.isMyco3Device() +
                ", isZebraTC51="+DeviceUtils.isZebraTc51() + ", isMyco4WithBarcode="+DeviceUtils.hasBarcodeScanner(getApplicationContext()));
        // The same check picks the result format in parseActivityResult, so both places must stay
        // in step.
        if ( DeviceUtils.isScannerDevice(getApplicationContext()) ) {
            // hand-held device
            startHWIBarcodeScan( strMessage );
        } else {
            // mobile device
            startSystemBarcodeScan( strMessage );
        }
    }

    private void startSystemBarcodeScan(String strMessage) {
        BarcodeScannerLauncher bcl = new BarcodeScannerLauncher(this);
        if ( strMessage != null ) {
            bcl.extras.put("PROMPT_MESSAGE", strMessage);
        }
        if ( formats != null && formats.size() > 0) {
            bcl.desiredFormats = formats;
        } else {
            bcl.desiredFormats = null;
        }
        bcl.initiateScan();
    }

    private void startHWIBarcodeScan(String strMessage) {
        Logger2.verbose("DGMHWIntentBarcodeActivity", "startHWIBarcodeScan");

        Bundle params = new Bundle();
        // The hint and a layout id travel together as the single .hwiparams bundle extra.
        params.putString(".hint_message", strMessage);
        params.putInt(".layout_id", 2131493115);

        Intent intent = new Intent();
        intent.setClass(this, DGMHWIntentBarcodeActivity.class);
        intent.putExtra(".hwiparams", params);
        // CLEAR_TOP with SINGLE_TOP reuses an instance of the scan activity already on top instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // 10030 is the request code checked in parseActivityResult; a launch failure is only
            // printed and sends no cancel.
            startActivityForResult(intent, 10030);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.verbose("ScannerSimpleActivity", String.format(Locale.getDefault(), "onActivityResult: requestCode=%d, resultCode=%d, data=%s",
                requestCode, resultCode, data));
        // Parsing runs before finish so the callback is still set; finishing leads to onDestroy,
        // which clears it.
        parseActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        finish();   // close activity ourself do not wait caller close it.
    }

    private void parseActivityResult( int requestCode,
                                      int resultCode, Intent data ) {

        BarcodeScannerResult velraRel;

        if ( DeviceUtils.isScannerDevice(getApplicationContext()) ) {
            // hand-held device
            Logger2.verbose("DGMHWIntentBarcodeActivity", String.format(Locale.getDefault(),"parseActivityResult: requestCode=%d, resultCode=%d, data=%s",
                    requestCode, resultCode, data));
            // A result with another request code triggers no callback at all. Null data is
            // reported as a cancel.
            if ( requestCode == 10030) {
                if ( null != data) {
                    // The scan activity returns the code text and its symbology under these two
                    // extras; a missing code text counts as a cancel.
                    String barcodeData = data.getStringExtra(".hwi_scan_result");
                    String symbology = data.getStringExtra(".hwi_scan_format");

                    if (barcodeData != null) {
                        if (symbology != null) {
                            // Walks the symbology by code point, so surrogate pairs advance by
                            // two; the first non-whitespace code point marks a real format, which
                            // is reported unchanged before the method returns.
                            for (int i = 0, len = symbology.length(), cp; i < len; i += Character.charCount(cp)) {
                                cp = symbology.codePointAt(i);
                                if ( !Character.isWhitespace(cp) ) {
                                    Logger2.verbose("ScannerSimpleActivity", "onActivityResult: Scanned successfully! data=" + barcodeData + " format=" + symbology);
                                    if (callback != null) {
                                        callback.onScanResult(0, barcodeData, symbology);
                                    }
                                    // the caller closes the activity
                                    return;
                                }
                            }
                        }

                        // Reached when the symbology is null, empty or all whitespace: for
                        // example, symbology "  " finds no match in the loop, so the code is
                        // reported with format "".
                        Logger2.verbose("ScannerSimpleActivity", "onActivityResult: Scanned successfully! data=" + barcodeData);
                        if (callback != null) {
                            callback.onScanResult(0, barcodeData, "");
                        }
                    } else {
                        Logger2.verbose("ScannerSimpleActivity", "onActivityResult::onScanCanceled");
                        if (callback != null) {
                            callback.onScanCanceled();
                        }
                    }
                } else {
                    Logger2.verbose("ScannerSimpleActivity", "onActivityResult::onScanCanceled");
                    if (callback != null) {
                        callback.onScanCanceled();
                    }
                }
            }
        } else {
            // mobile device
            velraRel = BarcodeScannerLauncher.parseActivityResult(requestCode,resultCode, data);

            // A null parse result sends neither a result nor a cancel.
            if (velraRel != null) {
                // In this path logTag holds the scanned text and primary the format, cast to
                // String; a null logTag counts as a cancel.
                String barcodeData = velraRel.logTag;

                if (barcodeData == null) {
                    Logger2.verbose("ScannerSimpleActivity", "onActivityResult::onScanCanceled");
                    if (callback != null) {
                        callback.onScanCanceled();
                    }
                } else {
                    Logger2.verbose("ScannerSimpleActivity", "onActivityResult: Scanned successfully! data=" + barcodeData);
                    if (callback != null) {
                        callback.onScanResult(0, barcodeData, (String) velraRel.primary);
                    }
                }
            }
        }
    }
}
