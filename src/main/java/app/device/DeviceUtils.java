/*
 * Identifies the handset by testing the Build manufacturer, model, product and device strings
 * against the fixed code tables, then answers feature questions from those checks, alongside
 * carrier, NFC and screen queries. The checks build on one another: isSh1, isSh2 and isSh4 match
 * maker and model, and isSh1Family, isMyco3Device and isSh4ProductDevice then look up a device or
 * product code. The Myco3 and SH4 product checks also require API level 26 or higher.
 */
package app.device;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public abstract class DeviceUtils {
    public static final String[] MYCO2_DEVICES = {"ABBA", "ACBA", "ABBB", "ACBB", "ABBAB", "ACBAB"};
    public static final String[] MYCO3_DEVICES = {"ABAAB", "ACAAB", "ACAA", "ACBA", "ABAA", "ABBA", "ADAA", "ADBA"};
    public static final String[] SH1_DEVICES = {"ABAA", "ACAA"};
    public static final String[] SH4_PRODUCTS = {"SH4-AACC", "SH4-AABC", "SH4-ABBC", "SH4-AABB", "SH4-AACB", "SH4-ABBB", "SH4-ABCE", "SH4-ABCB", "SH4-AADE", "SH4-AADB", "SH4-AACD"};

    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves every other
     * character unchanged, so "SH1" stays "SH1". A non-letter does not clear the pending flag, so
     * "3rd gen" becomes "3Rd Gen". Null or empty input gives "".
     */
    public static String capitalizeWords(String str) {
        String valueOf;
        if (str != null && !TextUtils.isEmpty(str)) {
            char[] charArray = str.toCharArray();
            StringBuilder sb = new StringBuilder();
            boolean capitalizeNext = true;
            for (char ch : charArray) {
                if (capitalizeNext && Character.isLetter(ch)) {
                    valueOf = String.valueOf(Character.toUpperCase(ch));
                    capitalizeNext = false;
                } else {
                    if (Character.isWhitespace(ch)) {
                        capitalizeNext = true;
                    }
                    valueOf = String.valueOf(ch);
                }
                sb.append(valueOf);
            }
            String string = sb.toString();
            return string;
        }
        return "";
    }

    public static String getCarrierName(Context context) {
        // Returns "" when there is no telephony service; otherwise returns the operator name as
        // reported.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        if (telephonyManager == null) {
            return "";
        }
        return telephonyManager.getNetworkOperatorName();
    }

    public static String getDeviceName() {
        String str = Build.MANUFACTURER;
        if (str == null) {
            str = "";
        }
        String str2 = Build.MODEL;
        String str3 = str2 != null ? str2 : "";
        // When the model already starts with the maker (case-sensitive), only the model is shown:
        // maker "ascom" with model "ascom SH2" gives "Ascom SH2", and with model "SH2" gives
        // "Ascom SH2". An empty maker always takes this branch.
        if (str3.startsWith(str)) {
            return capitalizeWords(str3);
        }
        return capitalizeWords(str) + " " + str3;
    }

    public static String getDeviceType() {
        // Order matters: the SH1 codes are tested before the Myco2 codes, and a device matching
        // neither still falls through to the Myco3 and Myco4 checks before "Generic".
        if (isSh1Family()) {
            return "Myco";
        }
        if (isSh1()) {
            String device = Build.DEVICE;
            for (String candidate : MYCO2_DEVICES) {
                if (candidate.equalsIgnoreCase(device)) {
                    return "Myco2";
                }
            }
        }
        if (isMyco3Device()) {
            return "Myco3";
        }
        if (isSh4ProductDevice()) {
            return "Myco4";
        }
        return "Generic";
    }

    public static boolean hasBarcodeScanner(Context context) {
        // Needs an SH4 handset, API 26 or higher, and the declared barcode-scanner system feature,
        // all three together.
        return isSh4() && Build.VERSION.SDK_INT >= 26 && context.getPackageManager().hasSystemFeature("com.ralvenex.hardware.BARCODE_SCANNER");
    }

    public static boolean isMyco3Device() {
        if (!isSh2() || Build.VERSION.SDK_INT < 26) {
            return false;
        }
        String device = Build.DEVICE;
        // Build.DEVICE is compared as is, ignoring case; a null device never matches.
        for (String candidate : MYCO3_DEVICES) {
            if (candidate.equalsIgnoreCase(device)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMycoFamily() {
        // Covers Myco3 and SH4 product devices only; the SH1-based Myco and Myco2 handsets return
        // false here.
        return isMyco3Device() || isSh4ProductDevice();
    }

    public static boolean isNfcEnabled(Context context) {
        NfcManager nfcManager = (NfcManager) context.getSystemService("nfc");
        NfcAdapter defaultAdapter = nfcManager != null ? nfcManager.getDefaultAdapter() : null;
        // False when the NFC service or its default adapter is missing, or when the adapter is
        // switched off.
        return defaultAdapter != null && defaultAdapter.isEnabled();
    }

    public static boolean isScannerDevice(Context context) {
        return isMyco3Device() || isZebraTc51() || hasBarcodeScanner(context);
    }

    public static boolean isSh1() {
        getDeviceName();
        String capitalizeWords = capitalizeWords(Build.MODEL);
        // capitalizeWords does not affect a case-insensitive comparison here, but it maps a null
        // Build field to "", so the comparison cannot throw.
        return capitalizeWords(Build.MANUFACTURER).equalsIgnoreCase("Ascom") && capitalizeWords.equalsIgnoreCase("SH1");
    }

    public static boolean isSh1Family() {
        if (!isSh1()) {
            return false;
        }
        String device = Build.DEVICE;
        for (String candidate : SH1_DEVICES) {
            if (candidate.equalsIgnoreCase(device)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSh2() {
        getDeviceName();
        String capitalizeWords = capitalizeWords(Build.MODEL);
        String capitalizeWords2 = capitalizeWords(Build.PRODUCT);
        // contains is case-sensitive, so the capitalizing matters: model "ascom myco 3" becomes
        // "Ascom Myco 3" and matches, while "ASCOM MYCO 3" stays as is and does not.
        return capitalizeWords(Build.MANUFACTURER).equalsIgnoreCase("Ascom") && (capitalizeWords.equalsIgnoreCase("SH2") || capitalizeWords.contains("Ascom Myco 3") || capitalizeWords2.contains("SH2"));
    }

    public static boolean isSh4() {
        getDeviceName();
        String capitalizeWords = capitalizeWords(Build.MODEL);
        String capitalizeWords2 = capitalizeWords(Build.PRODUCT);
        // Same test shape as isSh2 with SH4 codes; "myco 4" passes after capitalizing, but "MYCO
        // 4" does not.
        return capitalizeWords(Build.MANUFACTURER).equalsIgnoreCase("Ascom") && (capitalizeWords.equalsIgnoreCase("SH4") || capitalizeWords.contains("Myco 4") || capitalizeWords2.contains("SH4"));
    }

    public static boolean isSh4ProductDevice() {
        if (!isSh4() || Build.VERSION.SDK_INT < 26) {
            return false;
        }
        String product = capitalizeWords(Build.PRODUCT);
        for (String candidate : SH4_PRODUCTS) {
            if (candidate.equalsIgnoreCase(product)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZebraTc51() {
        // Brand and model are upper-cased before comparing, so any casing of "Zebra" and any model
        // containing "tc51" match.
        return capitalizeWords(Build.BRAND).toUpperCase().equals("ZEBRA") && capitalizeWords(Build.MODEL).toUpperCase().contains("TC51");
    }

    /** The dedicated clinical handsets and known scanner models, without asking the system. */
    public static boolean isKnownScannerModel() {
        // Unlike isScannerDevice, this needs no Context because it skips the SH4 system-feature
        // check.
        return isMyco3Device() || isZebraTc51();
    }

    /** The dedicated handsets run full screen, with the system bars hidden. */
    public static boolean isImmersiveDevice() {
        return isMycoFamily();
    }

    /** The dedicated handsets are locked to the app, so their navigation bar stays hidden. */
    public static boolean isKioskMode() {
        return isMycoFamily();
    }

    /** The dedicated handsets take the swipe actions of their notifications. */
    public static boolean supportsSwipeNotifications() {
        return isMycoFamily();
    }

    public static boolean isTablet() {
        // Reads the system resources rather than an app context; a smallest width of 600dp or more
        // counts as a tablet, so a 360dp phone returns false.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLowResolution() {
        // DENSITY_HIGH is 240 dpi, so mdpi (160) and hdpi screens count as low resolution and
        // xhdpi (320) does not.
        return Resources.getSystem().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH;
    }
}
