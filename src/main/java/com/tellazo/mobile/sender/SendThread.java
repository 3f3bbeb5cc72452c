/*
 * Sends the manual request to one device while the send button is disabled. When the entry needs a
 * refresh under one particular stack, it looks the service up again and updates the device table
 * first. After a successful send it starts downloading the next pending URL. It then restores the
 * button and icon, saves the table and closes the request.
 */
package com.tellazo.mobile.sender;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

/**
 * App Sending thread.
 */
final class SendThread extends Thread {

    private DeviceEntry entry;
    private ServiceRequest sq;
    private BluetoothSender tf;

    SendThread(BluetoothSender tf, DeviceEntry entry, ServiceRequest sq) {
        super();
        this.tf = tf;
        this.entry = entry;
        this.sq = sq;
    }

    @Override
    public final void run() {
        tf.sendButton.setEnabled(false);
        tf.statusIcon.setIcon(tf.sendIcon);

        String service = entry.service;

        if (entry.needsRefresh()) {
            // Applies only when the bluecove.stack property names this stack; otherwise the stored
            // service is used as it is.
            if ("bluesoleil".equals(LocalDevice.getProperty("bluecove.stack"))) {
                RemoteDevice dev = new RemoteDeviceStub(entry.address);

                service = tf.discovery.findService(dev.getBluetoothAddress());
                if (service != null) {
                    tf.updateDevice(dev.getBluetoothAddress(), DeviceDiscovery.nameOf(dev), service);
                }
            }
        }

        if (service != null) {
            if (sq.send(service)) {
                if (tf.pendingUrls.size() > 0) {
                    String url = (String) tf.pendingUrls.remove(0);
                    tf.downloadFile(url);
                }
            }
        } else {
            tf.setStatusText("Service not found");
        }

        tf.sendButton.setEnabled(true);
        tf.statusIcon.setIcon(tf.idleIcon);

        tf.updateDeviceList();

        sq.close();
    }
}
