package com.ralvenex.myco.movement;

/**
 * Hears the state of the binding to the device's movement service.
 */
interface MovementConnectionListener {
    void onBindingDied();

    void onNullBinding();

    void onServiceConnected();

    void onServiceDisconnected();
}
