package com.tellazo.mobile.pcBluetooth;

/**
 * Build switches of the application.
 */
final class DebugFlags {

    /**
     * Starts the document server with the application.
     */
    static final boolean enabled = true;

    /**
     * Keeps the binding of non-trial licenses to the local Bluetooth address.
     */
    static final boolean debug = true;

    private DebugFlags() {
    }
}
