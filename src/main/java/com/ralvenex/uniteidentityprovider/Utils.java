package com.ralvenex.uniteidentityprovider;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorsaza.app.digistatmobile.R;

import java.util.List;

/**
 * Class that hold some generic utility methods.
 */
public class Utils {
    /**
     * Log tag for every message this class writes through android.util.Log.
     */
    private static final String TAG = "Utils";

    /**
     * Method for making the request to the Unite Common services application.
     * The data is handed over to the Unite Common services application by a broadcast.
     *
     * @param context
     *          The context
     * @param jsonData
     *          The data to be send.
     */
    public static void dataSendServiceRequest(
            Context context, String jsonData) {
        // The whole JSON payload goes to the debug log, so anything placed in jsonData shows up in
        // logcat.
        Log.d(TAG,"dataSendServiceRequest: " + jsonData);
        Intent i = new Intent();
        i.setAction("com.ralvenex.unitecommonservicesapp.data_send");
        i.putExtra("data_send_data_extra", jsonData);
        // Setting an explicit component delivers the broadcast only to this one receiver class in
        // that package. If the package is not installed, nothing receives it and no error is
        // raised here.
        i.setComponent(new ComponentName("com.ralvenex.unitecommonservicesapp",
                "com.ralvenex.unitecommonservicesapp.receivers.DataSendBroadcastReceiver"));
        context.sendBroadcast(i);
    }

    /**
     * The method provides full URL for making/handling ContentProvider requests.
     * @param urlEnding - the last part of the request path
     * @return of fill Uri path in format String
     */
    public static String getContentUrl(String urlEnding) {
        // The result is a string, not a Uri; callers parse it, as with
        // getContentUrl("getAvailabilityStatus"). A null ending produces the literal text "null"
        // at the end of the path.
        return "content://com.ralvenex.unitecommonappservices.provider/" + urlEnding;
    }

    /**
     * The method provides full URL for making/handling ContentProvider requests belonging
     * to Personal Alarm.
     *
     * @param urlEnding the last part of the request path
     * @return full Uri path in format String
     */
    public static String getContentUrlForPersonalAlarm(String urlEnding) {
        return "content://com.ralvenex.personalalarm.provider/" + urlEnding;
    }

    /**
     * The methods checks if a specific application has the required feature.
     * @param context - the context
     * @param packageName - the package name.
     * @param minRequiredVersion - the minumum required version to support a feature.
     * @return True, if the application support the feature and false, if not.
     */
    public static boolean hasFeature(Context context, String packageName, int minRequiredVersion) {
        // Stays 0 when the package is missing or not visible to this app, so an unknown package
        // passes only when minRequiredVersion is 0 or less.
        int appVersionCode = 0;
        try {
            appVersionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionCode >= minRequiredVersion;
    }

    /**
     * Check if the activity is available to handle the intent.
     * @param context - the context
     * @param intent - the intent
     * @return True, if the activity can handle the intent and false, otherwise.
     */
    public static boolean isActivityAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the set an implicit
        // startActivity can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * The method notifies the observers of the ContentProvider dedicated to availability information.
     * @param context - the context.
     */
     public static void notifyAvailabilityContentProvider(Context context) {
        // Each call starts a new thread, so this method returns before observers are notified and
        // gives no ordering between calls.
        Thread thread = new Thread() {
            @Override
            public void run() {
                context.getContentResolver().notifyChange(Uri.parse(Utils.getContentUrl("getAvailabilityStatus")), null);
            }
        };
        thread.start();
     }

    /**
     * The method registers an observer, responsible for providing information about the user's availaibility.
     * @param context - the context
     * @param observer - observer for the availability data
     */
    public static void registerAvailabilityObserver(Context context, AvailabilityObserver observer) {
        if (context != null) {
            Uri uri = Uri.parse(getContentUrl("getAvailabilityStatus"));
            // notifyForDescendants is true, so changes on paths below getAvailabilityStatus also
            // reach the observer. A null context makes this method a no-op.
            context.getContentResolver().registerContentObserver(uri, true, observer);
            Log.d("RegisterAvailabilityObserver for ", context.getPackageName() );
        }
    }

    /**
     * The method shows an error notification/labels/ with a custom error message.
     *
     * @param context of the view.
     * @param customErrorMessage to be displayed.
     * @param popTypePreviousFragment whether the back stack is popped when the dialog is confirmed.
     */
    public static void showCustomMessageErrorsDialog(Context context, String customErrorMessage, boolean popTypePreviousFragment) {
        // Non-Activity contexts show nothing. When popTypePreviousFragment is true, the context
        // must also be a FragmentActivity, or the cast fails on the button click.
        if (context instanceof Activity) {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog);

            Button dialogButton = dialog.findViewById(R.id.confirm_button);
            TextView text = dialog.findViewById(R.id.text);
            text.setText(customErrorMessage);

            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (popTypePreviousFragment)
                        ((FragmentActivity) context).getSupportFragmentManager().popBackStack();
                }
            });

            // Show the dialog, but in a way, to prevent illegal state exception
            // is activity is finished already (the page finishes their work).
            if(!((Activity) context).isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * The method unregisters the AvailabilityObserver, responsible for sending the user's availability information.
     * @param context - the context
     * @param observer - AvailabilityObserver
     */
    public static void unregisterAvailabilityObserver(Context context, AvailabilityObserver observer) {
        if (context != null) {
            // A null context skips the call, leaving the observer registered.
            context.getContentResolver().unregisterContentObserver(observer);
            Log.d("UnregisterAvailabilityObserver for ", context.getPackageName() );
        }
    }
}
