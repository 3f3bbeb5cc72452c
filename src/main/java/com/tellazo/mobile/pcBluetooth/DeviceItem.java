/*
 * Shows a device as a list row whose text combines its name, a sending marker and its last status,
 * and repaints the owning list after every change so the new text appears.
 */
package com.tellazo.mobile.pcBluetooth;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * One row of the device list: the name of the device and its last status.
 */
public final class DeviceItem extends JLabel {

    /**
     * The row's identity: the frame matches devices to rows by this address, not by name.
     */
    final String address;

    private final String name;

    private final JComponent list;

    private String status = "";

    private boolean sending;

    DeviceItem(final String address, final String name, final Icon icon, final JComponent list) {
        super(name, icon, LEADING);
        this.address = address;
        this.name = name;
        this.list = list;
    }

    public final void setStatus(final String status) {
        this.status = status;
        update();
    }

    public final void setSending(final boolean sending) {
        this.sending = sending;
        update();
    }

    private void update() {
        // For name "Phone", sending true and status "no OBEX push service" the text is "Phone
        // (sending) - no OBEX push service"; an empty status adds nothing.
        setText(name + (sending ? " (sending)" : "")
                + (status.length() > 0 ? " - " + status : ""));
        list.repaint();
    }
}
