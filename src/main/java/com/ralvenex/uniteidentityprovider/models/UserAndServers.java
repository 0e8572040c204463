/*
 * Carries in one object the same fields as Servers and User, plus an integer API version for the
 * Axess server. Values go in through the thirteen-argument constructor or through setters after
 * the empty constructor. Getters hand back exactly what was stored, with no checks or conversion.
 * The field types differ in how an unset value looks: the object fields read as null, while the
 * int version reads as 0 and the test flag reads as false. A caller that needs to tell "unset"
 * from a real zero or false must track that itself.
 */
package com.ralvenex.uniteidentityprovider.models;

public class UserAndServers {

    private String mUniteAM;
    private String mAxess;
    /**
     * Primitive, so an unset version reads as 0, not null, unlike the boxed id below.
     */
    private int mAxessApiVersion;
    private String mUserName;
    /**
     * Boxed like User's id; null when unset, and unboxing null throws NullPointerException.
     */
    private Integer mId;
    private String mSessionId;
    private String mSessionToken;
    private String mCallId;
    private String mFirstName;
    private String mLastName;
    /**
     * Nullable Boolean: null, true and false are three distinct states here.
     */
    private Boolean mShowNotificationContent;
    private String mMessagingCapability;
    /**
     * Primitive, so it defaults to false when never set.
     */
    private boolean mTestEnvironment;


    /**
     * Object fields start null; the API version starts at 0 and the test flag at false.
     */
    public UserAndServers()
    {

    }

    public String getAxess() {
        return mAxess;
    }

    public int getAxessApiVersion() {
        return mAxessApiVersion;
    }

    public String getCallId() {
        return mCallId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public Integer getId() {
        return mId;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getMessagingCapability() {
        return mMessagingCapability;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getSessionToken() {
        return mSessionToken;
    }

    public Boolean getShowNotificationContent() {
        return mShowNotificationContent;
    }

    public String getUniteAM() {
        return mUniteAM;
    }

    public String getUserName() {
        return mUserName;
    }

    public boolean ismTestEnvironment() {
        return mTestEnvironment;
    }

    public void setAxess(String axess) {
        this.mAxess = axess;
    }


    public void setAxessApiVersion(int axessApiVersion) {
        this.mAxessApiVersion = axessApiVersion;
    }

    public void setCallId(String callId) {
        this.mCallId = callId;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public void setId(Integer id) {
        this.mId = id;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public void setMessagingCapability(String messagingCapability) {
        this.mMessagingCapability = messagingCapability;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public void setSessionToken(String sessionToken) {
        this.mSessionToken = sessionToken;
    }

    public void setShowNotificationContent(Boolean showNotificationContent) {
        this.mShowNotificationContent = showNotificationContent;
    }

    public void setUniteAM(String uniteAM) {
        this.mUniteAM = uniteAM;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public void setmTestEnvironment(boolean testEnvironment) {
        this.mTestEnvironment = testEnvironment;
    }

    /**
     * Thirteen positional arguments: the two server strings, then the API version, then the user
     * fields in User's constructor order, and the test flag last. This differs from Servers, where
     * the flag comes straight after the server strings. Since many of the arguments are Strings, a
     * misordered call still compiles.
     */
    public UserAndServers(String mUniteAM, String mAxess, int mAxessApiVersion, String mUserName, Integer mId, String mSessionId, String mSessionToken, String mCallId, String mFirstName, String mLastName, Boolean mShowNotificationContent, String mMessagingCapability, boolean mTestEnvironment) {
        this.mUniteAM = mUniteAM;
        this.mAxess = mAxess;
        this.mAxessApiVersion = mAxessApiVersion;
        this.mUserName = mUserName;
        this.mId = mId;
        this.mSessionId = mSessionId;
        this.mSessionToken = mSessionToken;
        this.mCallId = mCallId;
        this.mFirstName = mFirstName;
        this.mLastName = mLastName;
        this.mShowNotificationContent = mShowNotificationContent;
        this.mMessagingCapability = mMessagingCapability;
        this.mTestEnvironment = mTestEnvironment;
    }



}
