package com.tellazo.mobile.pcBluetooth;

import java.util.prefs.Preferences;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;

/**
 * The licensing parameters of the application: the subject, the preferences
 * node where the license is installed, the public key store that verifies the
 * license signature and the cipher parameter.
 * The public key store is a class-path resource that only the maker has; it is
 * not shipped, so no license can be verified without it.
 */
final class LicenseParams extends DefaultLicenseParam {

    /**
     * Builds the parameters for this application.
     */
    LicenseParams() {
        super("JMM-BT-Server",
                Preferences.userNodeForPackage(LicenseVerifier.class),
                new DefaultKeyStoreParam(LicenseVerifier.class,
                        "/jmmBtSrvPublicCerts.store", "jmmbtsrvpublic",
                        "jmmbt1store", null),
                new DefaultCipherParam("jmmbt2cipher"));
    }
}
