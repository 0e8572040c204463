package com.zenvovo.onesignmobile.aidl;

import android.util.Log;

import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaSdkResult;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Legacy helpers for building and parsing the JSON payloads exchanged with the Mobile Desktop Agent service.
 * Deprecated: This is a legacy api for requesting credentials from the Mobile Desktop Agent.
 */
@Deprecated
public final class IMDAUtil {
    private static final String LOG_TAG = "IMDAUtil.Deprecated";
    /**
     * Desktop Agent service name
     */
    @Deprecated
    public static final String IMDAServiceName = "com.zenvovo.imda.IMDAService";
    /**
     * Mobile Desktop Agent package name
     */
    @Deprecated
    public static final String IMDAPkgName = "com.zenvovo.imda";


    /** Desktop Agent workflow values.
     * This is a legacy api for credential requests. **/
    @Deprecated
    public static final int Workflow_lowBound = 0;
    /**
     * Workflow values 1 through 5 lie between Workflow_lowBound and Workflow_highBound.
     */
    @Deprecated
    public static final int Workflow_initialLogin = 1;
    @Deprecated
    public static final int Workflow_reAuthenticate = 2;
    @Deprecated
    public static final int Workflow_witnessAuthenticate = 3;
    @Deprecated
    public static final int Workflow_highSecurity = 4;
    @Deprecated
    public static final int Workflow_changePassword = 5;
    @Deprecated
    public static final int Workflow_highBound = 6;


    /** Events "enums" which might be of interest to real app. **/
    @Deprecated
    public static final int Event_userLogout = MdaEvent.userLogout.getId();
    @Deprecated
    public static final int Event_deviceLocked = MdaEvent.deviceLock.getId();
    @Deprecated
    public static final int Event_userLogin = MdaEvent.userLogin.getId();
    @Deprecated
    public static final int Event_userDataReady = MdaEvent.userDataReady.getId();
    @Deprecated
    public static final int Event_enteredGuestMode = MdaEvent.enteredGuestMode.getId();


    /**
     * Operation results enums
     **/
    @Deprecated
    public static final int Success = (int) MdaSdkResult.success.getId();
    @Deprecated
    public static final int Failure = (int) MdaSdkResult.failure.getId();
    @Deprecated
    public static final int Wait = (int) MdaSdkResult.asyncHandling.getId();
    @Deprecated
    public static final int canceled_by_user = (int) MdaSdkResult.canceled.getId(); // meaning "user has canceled desktop agent workflow"

    /**
     * Static, so every caller in the process shares one sequence that starts at 1.
     */
    private static int requestID = 1;

    /**
     * just a private constructor since all the class methods are static
     */
    private IMDAUtil() {

    }

    /**
     * This method is to make JavaScript deal with JSON payload in responseFromMDA callback more intuitive.
     * It puts the credentials named in requestedFieldsNames[] into outCredentialMap and returns the result code.
     */
    public static int getCredentialFromResponse(String payload, String[] requestedFieldsNames,
                                                Map<String, String> outCredentialMap) {
        // Is -1 when the payload cannot be parsed or lacks a requested field. It is returned together with whatever
        // entries were already put into outCredentialMap.
        int result = -1;
        try {
            JSONObject json = new JSONObject(payload);
            // Only JSONException is caught. If "result" is stored as a Long or Double, the cast
            // throws ClassCastException to the caller.
            result = ((Integer) json.get("result")).intValue();
            // then the rest are "credential_ names/values"
            JSONObject credential_values = (JSONObject) json.get("credential_values");
            for (String name : requestedFieldsNames) {
                // getString throws for a missing name, which stops the loop. Names before it stay
                // in the map, and later names are never copied.
                String value = credential_values.getString(name);
                outCredentialMap.put(name, value);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            result = -1;
        }// end try
        return result;
    }

    /**
     * Just return next request id
     *
     * @return next request id
     */
    public static int getRequestID() {
        // Post-increment returns the current value first: the first call gives 1, the next gives
        // 2. After Integer.MAX_VALUE the counter wraps to a negative number.
        return requestID++;
    }// end getRequestID

    /**
     * This method create json payload that will be passed to Desktop Agent service to send ready for Service consumption json request
     */
    public static String getRequestParamWithCredentialFields(String[] names) {
        JSONObject json = new JSONObject();
        try {

            // For names {"user", "password"} the result is
            // {"credential_fields":["user","password"]}.
            JSONArray req_names = new JSONArray(names);
            json.put("credential_fields", req_names);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }//end try
        // return json payload
        return json.toString();
    }

    /**
     * This method make IMDA request json payload more javascript friendly - it pack credential name/value
     * pairs into corresponding JSON object
     */
    public static String getRequestParamWithCredentialMap(Map<String, String> reqCredential) {
        JSONObject json = new JSONObject();
        try {

            // For a map {user=alice} the result is {"credential_values":{"user":"alice"}}.
            JSONObject credential_values = new JSONObject(reqCredential);
            json.put("credential_values", credential_values);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }//end try
        // return json payload
        return json.toString();
    }

    /**
     * This method preparse Desktop Agent async call response payload. In particular it returns result code
     */
    public static int getResultFromResponse(String payload) {

        try {
            JSONObject json = new JSONObject(payload);
            // Same -1 failure value as getCredentialFromResponse when the payload is not valid
            // JSON.
            int result = ((Integer) json.get("result")).intValue();

            return result;
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        // some kind of failure
        return -1;
    }
}// end a class
