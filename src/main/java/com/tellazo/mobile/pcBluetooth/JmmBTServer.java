package com.tellazo.mobile.pcBluetooth;

/**
 * This class is the start point of the Bluetooth Server.
 *
 */
public class JmmBTServer {
    /**
     * This method is the main entrance of the application.
     * @param args This parameter is not used.
     */
    public static void main(String[] args) {
        new BluetoothPlugin();
    }
}
