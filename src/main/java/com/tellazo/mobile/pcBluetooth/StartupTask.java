package com.tellazo.mobile.pcBluetooth;

/**
 * Starts the document server of the plugin.
 */
final class StartupTask implements Runnable {

    private final BluetoothPlugin plugin;

    StartupTask(final BluetoothPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        plugin.startServer();
    }
}
