/*
 * Reads shared identity data (server URLs, the signed-in user, claims, availability, applications,
 * features, parameters, beacon locations and PIN) from another app's content provider, and reads
 * and writes a test-mode status in a second provider. Every reader runs the same sequence: it
 * builds a Uri from a path segment through Utils, acquires a ContentProviderClient, queries
 * without projection or selection, maps cursor rows into model objects, then closes the cursor and
 * closes or releases the client according to the API level. getServers, getUser and
 * getUserAndServers read only the first row and return null when there is none, while the other
 * readers walk every row. Most readers print and rethrow failures; hasPin, isApplicationLicensed
 * and the background update turn them into return values or log lines.
 */
package com.ralvenex.uniteidentityprovider;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;


import com.ralvenex.uniteidentityprovider.models.Application;
import com.ralvenex.uniteidentityprovider.models.ApplicationParameters;
import com.ralvenex.uniteidentityprovider.models.AvailabilityStatusInformation;
import com.ralvenex.uniteidentityprovider.models.AxessUserDataForContentProvider;
import com.ralvenex.uniteidentityprovider.models.Beacon;
import com.ralvenex.uniteidentityprovider.models.FeatureModel;
import com.ralvenex.uniteidentityprovider.models.Parameter;
import com.ralvenex.uniteidentityprovider.models.Servers;
import com.ralvenex.uniteidentityprovider.models.User;
import com.ralvenex.uniteidentityprovider.models.UserAndServers;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider helper for reading shared user, server and application data.
 */
public class ContentProviderHelper {
    /**
     * Built from Class.toString(), so the tag reads "class " followed by the full class name; only
     * the personal alarm methods use it, while getServers logs under the literal tag "Helper".
     */
    private final static String TAG = ContentProviderHelper.class.toString();

    /**
     * Reads the first servers row into a Servers value holding the two server URLs and a
     * test-environment flag; any later rows are ignored, and a cursor with no rows is closed and
     * null is returned.
     */
    public static Servers getServers(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("servers"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            // Requests every column with no filter or arguments and an empty sort order; each
            // reader below issues its query the same way.
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            if (cursor.moveToFirst()) {
                Log.d("Helper", "urls uAM" + cursor.getString(cursor.getColumnIndex("uniteAm")) + " axess "
                        + cursor.getString(cursor.getColumnIndex("axess")));
                String uniteAM = cursor.getString(cursor.getColumnIndex("uniteAm"));
                String axess = cursor.getString(cursor.getColumnIndex("axess"));
                boolean testEnv = false;
                // testEnvironment is optional: when the provider lacks the column, getColumnIndex
                // gives -1 and the flag stays false; otherwise only the integer 1 counts as true,
                // so 0 or 2 both give false.
                if (cursor.getColumnIndex("testEnvironment") != -1) {
                    testEnv = cursor.getInt(cursor.getColumnIndex("testEnvironment")) == 1;
                }
                // The early return skips the cleanup after the if block, so the cursor and client
                // are closed here before the result leaves the method.
                closeCursorAndClient(cursor, contentProviderClient);
                return new Servers(uniteAM, axess, testEnv);
            }
            cursor.close();
            // API level 24 (N) and above call close(), while older levels call release()
            // directly. Every reader below repeats this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
        } catch (ContentProviderException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        // Reached only when the cursor had no rows, since a first row always returns and failures
        // are rethrown.
        return null;
    }

    /**
     * Builds one AxessUserDataForContentProvider from the axessUser rows; every row overwrites the
     * fields of the same object, so with several rows the last row's values win.
     */
    public static AxessUserDataForContentProvider getAxessUser(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("axessUser"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            // Created before the row check, so a cursor with no rows still yields an empty,
            // freshly constructed object instead of null.
            AxessUserDataForContentProvider axessUser = new AxessUserDataForContentProvider();
            if (cursor.moveToFirst()) {
                do {
                    axessUser.setmCallId(cursor.getString(cursor.getColumnIndex("callId")));
                    axessUser.setmFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
                    axessUser.setmId(cursor.getInt(cursor.getColumnIndex("id")));
                    axessUser.setmInitials(cursor.getString(cursor.getColumnIndex("initials")));
                    axessUser.setmLastName(cursor.getString(cursor.getColumnIndex("lastName")));
                    axessUser.setmProfilePictureUrl(cursor.getString(cursor.getColumnIndex("userProfilePicture")));
                    axessUser.setmExternalPrefix(cursor.getString(cursor.getColumnIndex("userExternalPrefix")));
                    axessUser.setmIsServicesEnabled(cursor.getString(cursor.getColumnIndex("userIsServiceEnable")));
                    // Remember-me is true only for a non-empty value equal to "true" ignoring
                    // case: "TRUE" gives true, while null, "" or "1" give false; the emptiness
                    // check keeps equalsIgnoreCase from running on null.
                    axessUser.setmRememberMe(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("userRememberMe"))) &&
                            cursor.getString(cursor.getColumnIndex("userRememberMe")).equalsIgnoreCase("true"));
                    axessUser.setmSessionId(cursor.getString(cursor.getColumnIndex("sessionId")));
                    axessUser.setmSessionValidTo(cursor.getLong(cursor.getColumnIndex("userSessionValidTo")));
                    axessUser.setmUserName(cursor.getString(cursor.getColumnIndex("userName")));
                    // Boolean.parseBoolean gives false for null or any text other than "true"
                    // ignoring case, so a null column value yields false.
                    axessUser.setShowNotificationContent(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("user_show_notification_content"))));
                    // Without a userMessagingCapabilities column the capability defaults to
                    // "Advanced"; if the column exists but holds null, null is stored.
                    axessUser.setMessagingCapability(cursor.getColumnIndex("userMessagingCapabilities") != -1 ? cursor.getString(cursor.getColumnIndex("userMessagingCapabilities")) : "Advanced");
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return axessUser;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Maps only the first user row, including its session token, into a User; returns null when
     * the table has no rows.
     */
    public static User getUser(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("user"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            if (cursor.moveToFirst()) {
                User user = new User();
                user.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
                user.setId(cursor.getInt(cursor.getColumnIndex("id")));
                user.setCallId(cursor.getString(cursor.getColumnIndex("callId")));
                user.setSessionId(cursor.getString(cursor.getColumnIndex("sessionId")));
                user.setSessionToken(cursor.getString(cursor.getColumnIndex("sessionToken")));
                user.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
                user.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
                user.setShowNotificationContent(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("user_show_notification_content"))));
                user.setMessagingCapability(cursor.getColumnIndex("userMessagingCapabilities") != -1 ? cursor.getString(cursor.getColumnIndex("userMessagingCapabilities")) : "Advanced");
                closeCursorAndClient(cursor, contentProviderClient);
                return user;
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return null;
    }

    /**
     * Combines server URLs and user identity from a single userServers row, filling absent
     * optional columns with defaults; returns null when there is no row.
     */
    public static UserAndServers getUserAndServers(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("userServers"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            if (cursor.moveToFirst()) {
                UserAndServers userAndServers = new UserAndServers();
                userAndServers.setUniteAM(cursor.getString(cursor.getColumnIndex("uniteAm")));
                userAndServers.setAxess(cursor.getString(cursor.getColumnIndex("axess")));
                // The API version falls back to 4 only when the axess_api_version column is
                // missing; a provider that has the column supplies its own integer, even 0.
                userAndServers.setAxessApiVersion(cursor.getColumnIndex("axess_api_version") != -1 ? cursor.getInt(cursor.getColumnIndex("axess_api_version")) : 4);
                userAndServers.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
                userAndServers.setId(cursor.getInt(cursor.getColumnIndex("id")));
                userAndServers.setCallId(cursor.getString(cursor.getColumnIndex("callId")));
                userAndServers.setSessionId(cursor.getString(cursor.getColumnIndex("sessionId")));
                userAndServers.setSessionToken(cursor.getString(cursor.getColumnIndex("sessionToken")));
                userAndServers.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
                userAndServers.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
                userAndServers.setShowNotificationContent(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("user_show_notification_content"))));
                userAndServers.setMessagingCapability(cursor.getColumnIndex("userMessagingCapabilities") != -1 ? cursor.getString(cursor.getColumnIndex("userMessagingCapabilities")) : "Advanced");
                boolean testEnv = false;
                if (cursor.getColumnIndex("testEnvironment") != -1) {
                    testEnv = cursor.getInt(cursor.getColumnIndex("testEnvironment")) == 1;
                }
                userAndServers.setmTestEnvironment(testEnv);
                closeCursorAndClient(cursor, contentProviderClient);
                return userAndServers;
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
        } catch (ContentProviderException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return null;
    }

    /**
     * Scans the checkClaim rows for a user_claim equal to the given claim, case-sensitive, and
     * returns true on the first match. A null user_claim stops the scan at once with false, even
     * if a later row would match, and a cursor with no rows also gives false.
     */
    public static boolean hasClaim(Context context, String claim) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("checkClaim"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            if (cursor.moveToFirst()) {
                do {
                    String strUserClaim = cursor.getString(cursor.getColumnIndex("user_claim"));
                    if (strUserClaim == null) {
                        closeCursorAndClient(cursor, contentProviderClient);
                        return false;
                    }
                    if (strUserClaim.equals(claim)) {
                        closeCursorAndClient(cursor, contentProviderClient);
                        return true;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Reads availability status, timestamp and allow-chats flag; later rows overwrite earlier
     * ones, and a cursor with no rows returns a default-constructed object.
     */
    public static AvailabilityStatusInformation getUserAvailabilityStatusInformation(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("getAvailabilityStatus"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            AvailabilityStatusInformation availability = new AvailabilityStatusInformation();
            if (cursor.moveToFirst()) {
                do {
                    availability.setAvailability(cursor.getInt(cursor.getColumnIndex("availabilityStatus")));
                    availability.setAvailabilityTime(cursor.getLong(cursor.getColumnIndex("availabilityTimestamp")));
                    // allowChats is true only when the stored integer is exactly 1.
                    availability.setAllowChats(cursor.getInt(cursor.getColumnIndex("availabilityAllowChats")) == 1);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return availability;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Queries the servers Uri only to see whether the query succeeds, reading no rows. An empty
     * string means it succeeded; otherwise the exception's message is returned, and that message
     * may itself be null, so callers should compare against the empty string rather than test for
     * null.
     */
    public static String isApplicationLicensed(Context context) {
        Uri uri = Uri.parse(Utils.getContentUrl("servers"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return "";
        } catch (ContentProviderException cpex) {
            cpex.printStackTrace();
            return cpex.getMessage();
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Returns one Application per row, built from the applications column; a cursor with no rows
     * gives an empty list, not null.
     */
    public static List<Application> getApplications(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("applications"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            ArrayList<Application> applications = new ArrayList<Application>();
            if (cursor.moveToFirst()) {
                do {
                    applications.add(new Application(cursor.getString(cursor.getColumnIndex("applications"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return applications;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Builds one FeatureModel per applicationFeatures row; featureLicensed is true only when its
     * text equals "true" ignoring case, so null or empty gives false.
     */
    public static List<FeatureModel> getApplicationFeatures(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("applicationFeatures"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            ArrayList<FeatureModel> features = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    FeatureModel feature = new FeatureModel();
                    feature.setmFeaturePrimaryKey(cursor.getString(cursor.getColumnIndex("featurePrimaryKey")));
                    feature.setmReceiver(cursor.getString(cursor.getColumnIndex("featureReceiver")));
                    feature.setmId(cursor.getString(cursor.getColumnIndex("featureId")));
                    feature.setmLicensed(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("featureLicensed"))) &&
                            cursor.getString(cursor.getColumnIndex("featureLicensed")).equalsIgnoreCase("true"));
                    features.add(feature);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return features;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns key/value pairs in cursor order, one per row, keeping duplicate keys as separate
     * entries.
     */
    public static List<ApplicationParameters> getApplicationCustomParameters(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("applicationParameters"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            ArrayList<ApplicationParameters> applicationParameters = new ArrayList<ApplicationParameters>();
            if (cursor.moveToFirst()) {
                do {
                    applicationParameters.add(new ApplicationParameters(
                            cursor.getString(cursor.getColumnIndex("appParameterKey")),
                            cursor.getString(cursor.getColumnIndex("appParameterValue"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return applicationParameters;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Follows the same per-row pattern as the application parameters, but each Parameter also
     * carries a type string.
     */
    public static List<Parameter> getAxessParameters(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("axessParameters"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            ArrayList<Parameter> axessParameters = new ArrayList<Parameter>();
            if (cursor.moveToFirst()) {
                do {
                    axessParameters.add(new Parameter(
                            cursor.getString(cursor.getColumnIndex("key")),
                            cursor.getString(cursor.getColumnIndex("value")),
                            cursor.getString(cursor.getColumnIndex("type"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return axessParameters;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Turns each row into a Beacon holding its UUID, id, age in whole seconds and a
     * special-location flag.
     */
    public static List<Beacon> getBleLocations(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("getBleLocations"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            ArrayList<Beacon> beacons = new ArrayList<Beacon>();
            if (cursor.moveToFirst()) {
                do {
                    beacons.add(new Beacon(
                            cursor.getString(cursor.getColumnIndex("bleBeaconUUID")),
                            cursor.getString(cursor.getColumnIndex("bleBeaconId")),
                            Long.valueOf((System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("bleBeaconTime"))) / 1000).intValue(),
                            cursor.getString(cursor.getColumnIndex("bleIsSpecialLocation")).equalsIgnoreCase("true")));
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return beacons;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns true as soon as any row holds a non-empty userPin; no rows, only empty values or any
     * exception all give false, so failures never reach the caller.
     */
    public static boolean hasPin(Context context) {
        Uri uri = Uri.parse(Utils.getContentUrl("userPin"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            if (cursor.moveToFirst()) {
                do {
                    String pin = cursor.getString(cursor.getColumnIndex("userPin"));
                    if (!TextUtils.isEmpty(pin)) {
                        closeCursorAndClient(cursor, contentProviderClient);
                        return true;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Compares the supplied PIN with each stored userPin by exact string equality and returns true
     * on the first match. pin must not be null, because equals is called on it.
     */
    public static boolean checkUserPin(Context context, String pin) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrl("userPin"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            if (cursor.moveToFirst()) {
                do {
                    String strPin = cursor.getString(cursor.getColumnIndex("userPin"));
                    if (pin.equals(strPin)) {
                        closeCursorAndClient(cursor, contentProviderClient);
                        return true;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Reads testModeStatus from the personal alarm app's provider, whose Uri comes from a separate
     * Utils builder. Each row overwrites alarmData, so the last row's value is returned, and a
     * cursor with no rows returns the empty string.
     */
    public static String getAlarmDataFromPersonalAlarmApp(Context context) throws Exception {
        Uri uri = Uri.parse(Utils.getContentUrlForPersonalAlarm("getTestModeStatus"));
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, "");
            String alarmData = "";
            if (cursor.moveToFirst()) {
                do {
                    alarmData = cursor.getString(cursor.getColumnIndex("testModeStatus"));
                    Log.d(TAG, "Personal Alarm app content provider returned getTestModeStatus: " + alarmData);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
            return alarmData;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Writes the test-mode status to the personal alarm provider on a new background thread, so
     * the call returns before the update runs and the caller receives no result or error; a null
     * status is stored as the empty string.
     */
    public static void updateAlarmDataInPersonalAlarmApp(Context context, final String alarmData){
        new Thread(){
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                if (alarmData != null) {
                    cv.put("testModeStatus", alarmData);
                } else {
                    cv.put("testModeStatus", "");
                }
                Uri uri = Uri.parse(Utils.getContentUrlForPersonalAlarm("updateTestModeStatus"));
                try {
                    // An IllegalArgumentException from the resolver is logged as a warning and not
                    // propagated; other exceptions are not caught in this block.
                    context.getContentResolver().update(uri, cv, null, null);
                    Log.d(TAG, "update test mode in personal alarm app with status: " + alarmData);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "exception: " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Cleanup shared by the early returns: it closes the cursor first, then closes the client on
     * API 24 and above or releases it on older levels.
     */
    private static void closeCursorAndClient(Cursor cursor, ContentProviderClient contentProviderClient) {
        cursor.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentProviderClient.close();
        } else {
            contentProviderClient.release();
        }
    }
}
