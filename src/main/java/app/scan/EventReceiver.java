/*
 * Handles several unrelated broadcasts in one receiver, and mode decides both the branch and how
 * target is cast. Mode 0 reads a barcode scan from the intent extras and hands it to the
 * ScanResultListener held in a DgmDispatcher. Mode 1 finishes an IDScannerActivity on a
 * finish_activity action, and mode 2 reapplies app restrictions. Any other mode turns a
 * battery-changed broadcast into an on-battery flag that is posted to the main thread. Mode and
 * target are fixed at construction, so each mode must be paired with a matching target type or the
 * cast throws ClassCastException.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import app.archive.Logger2;
import app.device.DeviceUtils;
import app.dgm.util.DgmDispatcher;
import app.restrictions.AppRestrictionsHandler;
import app.tasks.ReceiverTask;

import com.google.zxing.client.android.InactivityTimer;
import com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class EventReceiver extends BroadcastReceiver {
    public final int mode;
    public final Object target;

    public EventReceiver(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object target = this.target;
        switch (mode) {
            case 0: {
                Logger2.verbose("a", String.format("onReceive: intent=%s", intent));
                String scanStr = "";
                String scanCode = "";
                if (intent != null) {
                    // The extras are tried in order and only the first one present is used: a
                    // plain scanstring wins, then a serialized scandata list, then the DataWedge
                    // string on a Zebra TC51.
                    if (intent.hasExtra("scanstring")) {
                        scanStr = intent.getStringExtra("scanstring");
                    } else if (intent.hasExtra("scandata")) {
                        try {
                            // scandata must be an ArrayList whose first element is a byte array,
                            // which is decoded as UTF-8. A missing or empty list, or a wrong
                            // element type, throws. The scan then falls back to the empty string,
                            // so nothing is dispatched.
                            ArrayList list = (ArrayList) intent.getSerializableExtra("scandata");
                            byte[] data = (byte[]) list.get(0);
                            scanStr = new String(data, StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            Logger2.warn("a", e.getMessage());
                            scanStr = "";
                        }
                    } else if (DeviceUtils.isZebraTc51()) {
                        // This extra can be absent and give null, and the null check before
                        // dispatch drops it.
                        scanStr = intent.getStringExtra("com.symbol.datawedge.data_string");
                    }
                    if (intent.hasExtra("scanformatname")) {
                        scanCode = intent.getStringExtra("scanformatname");
                        if (scanCode != null) {
                            // Removes every occurrence of the prefix, so LABEL-TYPE-QRCODE becomes
                            // QRCODE. The hyphens in the pattern are literal characters in the
                            // regex.
                            scanCode = scanCode.replaceAll("LABEL-TYPE-", "");
                        }
                    }
                }
                // Dispatch
                DgmDispatcher disp = (DgmDispatcher) target;
                ScanResultListener listener = (ScanResultListener) disp.first;
                if (listener != null && scanStr != null && !scanStr.isEmpty()) {
                    boolean hasFormat = false;
                    if (scanCode != null) {
                        // Steps by code point, so a surrogate pair counts as one unit. A format
                        // counts only if it has some non-whitespace character, so "  " is treated
                        // as no format.
                        for (int i = 0; i < scanCode.length(); ) {
                            int cp = scanCode.codePointAt(i);
                            if (!Character.isWhitespace(cp)) {
                                hasFormat = true;
                                break;
                            }
                            i += Character.charCount(cp);
                        }
                    }
                    if (hasFormat) {
                        ((ScanResultListener) disp.first).onScanResultWithFormat(scanStr, scanCode);
                    } else {
                        ((ScanResultListener) disp.first).onScanResult(scanStr);
                    }
                }
                break;
            }
            case 1: {
                String action = intent.getAction();
                if (action != null && action.equals("finish_activity")) {
                    ((IDScannerActivity) target).finish();
                }
                break;
            }
            case 2: {
                AppRestrictionsHandler arh = (AppRestrictionsHandler) target;
                arh.applyRestrictions(arh.restrictionsManager.getApplicationRestrictions(), true);
                break;
            }
            default: {
                // EXTRA_PLUGGED is 0 on battery and a positive plug-source value while charging. A
                // missing extra defaults to -1, which also counts as on battery.
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    boolean isOnBattery = plugged <= 0;
                    Handler h = new Handler(Looper.getMainLooper());
                    // The result is handed to the main thread, where the timer runs, rather than
                    // handled inside onReceive.
                    h.post(new ReceiverTask(this, isOnBattery, 1));
                }
                break;
            }
        }
    }
}
