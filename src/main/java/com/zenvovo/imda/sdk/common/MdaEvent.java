package com.zenvovo.imda.sdk.common;

/**
 * Events the Mobile Desktop Agent reports to subscribed clients.
 */
public enum MdaEvent {
    userLogout(1),
    deviceLock(2),
    userLogin(3),
    userDataReady(4),
    enteredGuestMode(5);

    private final int id;

    MdaEvent(int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }
}
