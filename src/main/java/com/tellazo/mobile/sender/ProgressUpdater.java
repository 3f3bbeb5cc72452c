/*
 * Event-thread task that copies the sender's current status text onto its progress bar.
 */
package com.tellazo.mobile.sender;

final class ProgressUpdater implements Runnable {

    private BluetoothSender tf;

    ProgressUpdater(BluetoothSender tf) {
        this.tf = tf;
    }

    @Override
    public final void run() {
        tf.progressBar.setString(tf.statusText);
    }
}
