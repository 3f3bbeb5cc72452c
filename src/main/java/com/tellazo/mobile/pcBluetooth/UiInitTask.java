package com.tellazo.mobile.pcBluetooth;

/**
 * Builds and shows the main window of the server on the event thread.
 */
final class UiInitTask implements Runnable {

    private final BluetoothPlugin plugin;

    private final BluetoothPlugin owner;

    /**
     * @param plugin the plugin that keeps the window
     * @param owner the plugin that the window works for
     */
    UiInitTask(final BluetoothPlugin plugin, final BluetoothPlugin owner) {
        this.plugin = plugin;
        this.owner = owner;
    }

    @Override
    public final void run() {
        plugin.frame = new BluetoothServerFrame(owner);
        plugin.frame.setVisible(true);
    }
}
