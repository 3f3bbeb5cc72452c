package com.tellazo.mobile.sender;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Moves the 11-step inquiry progress once a tick.
 */
final class TimerListener implements ActionListener {

    /**
     * Ticks since the inquiry started.
     */
    int elapsed = 0;

    private BluetoothSender tf;

    TimerListener(BluetoothSender tf) {
        this.tf = tf;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (elapsed < 11) {
            elapsed++;
        }
        tf.setProgressValue(elapsed);
    }
}
