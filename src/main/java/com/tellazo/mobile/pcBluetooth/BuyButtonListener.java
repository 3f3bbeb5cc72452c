package com.tellazo.mobile.pcBluetooth;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the page for buying a license when the buy button is pressed.
 */
final class BuyButtonListener implements ActionListener {

    private final LicenseVerifier verifier;

    BuyButtonListener(final LicenseVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        verifier.openBuyPage();
    }
}
