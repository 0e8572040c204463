package com.ralvenex.myco.telephony;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * POJO to combine VoIP credential values.
 */
public final class VoipCredentials {

    private final String mEndpointId;
    private final String mPassword;
    private final String mAuthId;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // The exact class must match, so a null argument or any other type is never equal.
        if (obj == null || obj.getClass() != VoipCredentials.class) {
            return false;
        }

        VoipCredentials cred = (VoipCredentials)obj;
        // All three fields count, and nulls compare equal to nulls.
        return Objects.equals(mEndpointId, cred.mEndpointId) && Objects.equals(mPassword, cred.mPassword) && Objects.equals(mAuthId, cred.mAuthId);
    }

    /**
     * Get the authentication ID.
     * @return Authentication ID value, or <code>null</code> if not specified.
     */
    public @Nullable String getAuthId() {
        return mAuthId;
    }

    /**
     * Get the user's SIP Endpoint ID.
     * @return SIP Endpoint ID value, or <code>null</code> if not specified.
     */
    public @Nullable String getEndpointId() {
        return mEndpointId;
    }

    /**
     * Get the user's password.
     * @return Password value, or <code>null</code> if not specified.
     */
    public @Nullable String getPassword() {
        return mPassword;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals() compares, which keeps the equals and hashCode
        // contract.
        return Objects.hash(mEndpointId, mPassword, mAuthId);
    }

    /**
     * Create a VoipCredentials object from the builder values.
     * @param builder the builder holding the credential values.
     */
    private VoipCredentials(Builder builder) {
        // Values are copied from the builder when build() is called. Setter calls on the builder
        // afterwards do not change built objects.
        mEndpointId = builder.mEndpointId;
        mPassword = builder.mPassword;
        mAuthId = builder.mAuthId;
    }

    /**
     * Builder class to construct a VoipCredentials object.
     */
    public static class Builder {
        /**
         * The endpoint ID is fixed by the builder's constructor. Password and auth ID stay null
         * unless set.
         */
        private final String mEndpointId;
        private String mPassword;
        private String mAuthId;

        /**
         * @param endpointId Value to use for endpoint ID.
         */
        public Builder(@Nullable String endpointId) {
            mEndpointId = endpointId;
        }

        /**
         * Create a VoipCredentials object using this builder's values.
         * @return VoipCredentials object.
         */
        public VoipCredentials build() {
            // Every call returns a new instance, so one builder can produce several objects.
            return new VoipCredentials(this);
        }

        /**
         * Set the value to use for the authentication ID in the builder object.
         * @param authId Authentication ID value to use.
         * @return This builder object, to chain method calls.
         */
        public Builder setAuthId(@Nullable String authId) {
            mAuthId = authId;
            return this;
        }

        /**
         * Set the value to use for the password in the builder object.
         * @param password Password value to use.
         * @return This builder object, to chain method calls.
         */
        public Builder setPassword(@Nullable String password) {
            mPassword = password;
            return this;
        }
    }
}
