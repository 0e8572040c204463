/*
 * Plain holder for one signed-in user's identity, session values and display preferences. It is
 * filled either through the nine-argument constructor or through the empty constructor and
 * setters. No method validates or copies anything. Any field that was never set stays null.
 */
package com.ralvenex.uniteidentityprovider.models;

public class User {
    private String mUserName;
    /**
     * Boxed, so an unset id is null; unboxing it into an int throws NullPointerException.
     */
    private Integer mId;
    private String mSessionId;
    private String mSessionToken;
    private String mCallId;
    private String mFirstName;
    private String mLastName;
    /**
     * A Boolean rather than a boolean, so null ("not known") is kept apart from false; callers
     * must check for null before testing it.
     */
    private Boolean mShowNotificationContent;
    private String mMessagingCapability;



    /**
     * Every field starts null, since all of them are object types.
     */
    public User(){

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

    public String getUserName() {
        return mUserName;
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

    public void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public void setSessionToken(String mSessionToken) {
        this.mSessionToken = mSessionToken;
    }

    public void setShowNotificationContent(Boolean showNotificationContent) {
        this.mShowNotificationContent = showNotificationContent;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    /**
     * Arguments are positional and most are Strings, so swapping two of them still compiles but
     * stores values in the wrong fields. The order is name, id, session id, session token, call
     * id, first name, last name, notification flag, messaging capability.
     */
    public User(String mUserName, Integer mId, String mSessionId, String mSessionToken, String mCallId, String mFirstName, String mLastName, Boolean mShowNotificationContent, String messagingCapability) {
        this.mUserName = mUserName;
        this.mId = mId;
        this.mSessionId = mSessionId;
        this.mSessionToken = mSessionToken;
        this.mCallId = mCallId;
        this.mFirstName = mFirstName;
        this.mLastName = mLastName;
        this.mShowNotificationContent = mShowNotificationContent;
        this.mMessagingCapability = messagingCapability;
    }
}
