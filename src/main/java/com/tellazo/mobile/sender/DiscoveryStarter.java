/*
 * Event-thread task that initialises discovery; on success it downloads the first service URL when
 * one is given and sets the ready status.
 */
package com.tellazo.mobile.sender;

final class DiscoveryStarter implements Runnable {

    private String[] services;
    private BluetoothSender tf;

    DiscoveryStarter(BluetoothSender o, String[] s) {
        this.tf = o;
        this.services = s;
    }

    @Override
    public final void run() {
        if (tf.initDiscovery()) {
            if (services != null && services.length != 0) {
                tf.downloadFile(services[0]);
            }
            tf.setStatusText("Bluetooth Discovery Ready");
        }
    }
}
