package com.tellazo.mobile.pcBluetooth;

import javax.bluetooth.BluetoothStateException;

/**
 * The start-up report of the server.
 */
final class AppStartup {

    private AppStartup() {
    }

    /**
     * Reports the local Bluetooth adapter, or that there is none.
     */
    static void init() {
        try {
            System.out.print("Local Bluetooth address: ");
            BluetoothPlugin.getLocalAddress();
        } catch (BluetoothStateException ex) {
            System.out.println("no Bluetooth adapter available (" + ex.getMessage() + ")");
        }
    }
}
