package com.tellazo.mobile.pcBluetooth;

import javax.swing.JLabel;

/**
 * One document of the content folder, named by its file name less ".jmm".
 */
final class ContentItem extends JLabel {

    /**
     * True when the document is offered to the phones.
     */
    boolean shared;

    ContentItem(final String name, final boolean shared) {
        super(name);
        this.shared = shared;
    }
}
