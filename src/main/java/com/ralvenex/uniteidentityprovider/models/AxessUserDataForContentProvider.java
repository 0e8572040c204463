/*
 * Carries in one flat object the six user fields that AxessUser holds, the session and settings
 * fields that AxessDataForLoggedInUser holds, and an extra messaging capability string. It has no
 * Parcel support and no logic: values go in through the full constructor or the setters and come
 * out unchanged through the getters. Two accessor pairs, for the notification flag and the
 * messaging capability, drop the m prefix that the others keep.
 */
package com.ralvenex.uniteidentityprovider.models;

public class AxessUserDataForContentProvider {

    /**
     * Call id
     */
    private String mCallId;

    /**
     * First name
     */
    private String mFirstName;

    /**
     * Id
     */
    private Integer mId;

    /**
     * Initials
     */
    private String mInitials;

    /**
     * Last name
     */
    private String mLastName;

    /**
     * Url of the logged in user profile picture
     */
    private String mProfilePictureUrl;

    /**
     * These session fields mirror the types in AxessDataForLoggedInUser, including the services
     * flag held as text.
     */
    private String mExternalPrefix;
    private String mIsServicesEnabled;
    private Boolean mRememberMe;
    private String mSessionId;
    private Long mSessionValidTo;
    private String mUserName;
    /**
     * Counterpart of mShowContentInNotification in AxessDataForLoggedInUser, under a different
     * name.
     */
    private Boolean mShowNotificationContent;
    /**
     * Has no counterpart in AxessUser or AxessDataForLoggedInUser.
     */
    private String mMessagingCapability;

    /**
     * Takes fourteen positional arguments, ten of them String, so swapping two neighbours such as
     * externalPrefix and isServicesEnabled still compiles; pass them in the declared order. The
     * user fields come first, then the session data, then the two settings.
     */
    public AxessUserDataForContentProvider(String mCallId, String mFirstName, Integer mId, String mInitials, String mLastName, String mProfilePictureUrl, String externalPrefix, String isServicesEnabled, Boolean rememberMe, String sessionID, Long sessionValidUntil, String userName, Boolean showNotificationContent, String messagingCapability) {
        this.mCallId = mCallId;
        this.mFirstName = mFirstName;
        this.mId = mId;
        this.mInitials = mInitials;
        this.mLastName = mLastName;
        this.mProfilePictureUrl = mProfilePictureUrl;
        this.mExternalPrefix = externalPrefix;
        this.mIsServicesEnabled = isServicesEnabled;
        this.mRememberMe = rememberMe;
        this.mSessionId = sessionID;
        this.mSessionValidTo = sessionValidUntil;
        this.mUserName = userName;
        this.mShowNotificationContent = showNotificationContent;
        this.mMessagingCapability = messagingCapability;
    }

    /**
     * Every field, the boxed ones included, starts null, and the getters return null until the
     * matching setter runs.
     */
    public AxessUserDataForContentProvider() {
    }

    /**
     * Returns exactly what was set, with no default when unset.
     */
    public String getMessagingCapability() {
        return mMessagingCapability;
    }

    public Boolean getShowNotificationContent() {
        return mShowNotificationContent;
    }

    public String getmCallId() {
        return mCallId;
    }

    public String getmExternalPrefix() {
        return mExternalPrefix;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public Integer getmId() {
        return mId;
    }

    public String getmInitials() {
        return mInitials;
    }

    public String getmIsServicesEnabled() {
        return mIsServicesEnabled;
    }

    public String getmLastName() {
        return mLastName;
    }

    public String getmProfilePictureUrl() {
        return mProfilePictureUrl;
    }

    public Boolean getmRememberMe() {
        return mRememberMe;
    }

    public String getmSessionId() {
        return mSessionId;
    }

    /**
     * Returned as stored, possibly null; the class attaches no unit to this value.
     */
    public Long getmSessionValidTo() {
        return mSessionValidTo;
    }

    public String getmUserName() {
        return mUserName;
    }

    public void setMessagingCapability(String messagingCapability) {
        this.mMessagingCapability = messagingCapability;
    }

    public void setShowNotificationContent(Boolean showNotificationContent) {
        this.mShowNotificationContent = showNotificationContent;
    }

    public void setmCallId(String mCallId) {
        this.mCallId = mCallId;
    }

    public void setmExternalPrefix(String mExternalPrefix) {
        this.mExternalPrefix = mExternalPrefix;
    }

    public void setmFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public void setmId(Integer mId) {
        this.mId = mId;
    }

    public void setmInitials(String mInitials) {
        this.mInitials = mInitials;
    }

    public void setmIsServicesEnabled(String mIsServicesEnabled) {
        this.mIsServicesEnabled = mIsServicesEnabled;
    }

    public void setmLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public void setmProfilePictureUrl(String mProfilePictureUrl) {
        this.mProfilePictureUrl = mProfilePictureUrl;
    }

    public void setmRememberMe(Boolean mRememberMe) {
        this.mRememberMe = mRememberMe;
    }

    public void setmSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public void setmSessionValidTo(Long mSessionValidTo) {
        this.mSessionValidTo = mSessionValidTo;
    }

    public void setmUserName(String mUserName) {
        this.mUserName = mUserName;
    }
}
