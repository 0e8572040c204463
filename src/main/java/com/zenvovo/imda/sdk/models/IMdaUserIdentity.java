package com.zenvovo.imda.sdk.models;

/**
 * The user logged in to the Mobile Desktop Agent.
 */
public interface IMdaUserIdentity {
    String getUsername();

    String getDisplayName();

    String getDomain();
}
